/*
 * A Robolectric test of the VIP screen, signed in before each test so the plans load for an
 * account. It waits for the plans text, scrolls the RecyclerView to its end and back so each part
 * is laid out before its text or list is read, then taps the first plan and the first pay channel
 * to reach the missing-Alipay message.
 */
package com.jalritec.ychmusic.activity3.personal;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static com.zennerel.yinyueba.AppHost.first;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VIP information: the plans and prerogatives from the server; buying a plan needs a pay client. */
@RunWith(RobolectricTestRunner.class)
public class VipPlansTest {

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    @Test
    public void plansAndPrerogativesShowAndAPlanCantBePaidWithoutAlipay() throws Exception {
        VIPInfoActivity vip = AppHost.launch(VIPInfoActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(vip).contains("月度会员"), 10));
        String plans = AppHost.screenText(vip);
        assertTrue(plans.contains("您还不是会员\n开通会员，享受专属特权"));
        assertTrue(plans.contains("月度会员    ¥18\n年度会员    ¥168\n"));
        RecyclerView services = vip.findViewById(R.id.rv_content);
        // Scrolling to the last position binds the prerogative rows, which are missing from the
        // screen text until they are laid out.
        services.scrollToPosition(services.getAdapter().getItemCount() - 1);
        assertTrue(AppHost.await(() -> AppHost.screenText(vip).contains("商品折扣\n专属课程\n免费乐谱"), 5));
        services.scrollToPosition(0);
        // The plan list is looked up again after scrolling back and must be shown before it is
        // clicked, since it may have been rebound.
        assertTrue(AppHost.await(() -> vip.findViewById(R.id.lv_vip_info) != null && vip.findViewById(R.id.lv_vip_info).isShown(), 5));

        ((AdapterView<?>) vip.findViewById(R.id.lv_vip_info)).performItemClick(null, 0, 0);
        GridView channels = first(vip.getWindow().getDecorView(), GridView.class);
        // The pay grid is found as the first GridView in the window; its first channel leads to
        // the missing Alipay dialog.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertTrue(AppHost.await(() -> dialogText().contains("没有找到支付宝"), 5));
    }
}
