/*
 * Opens the VIP screen for a signed-in user, builds a lesson VIP entity from the plan the server
 * lists, and buys it through CommonUtils2.purchaseLesson. buyWith waits for the pay window, picks
 * a channel and waits for the PayListener to report into outcomes; each test then checks, through
 * the server's API, what became of the order.
 */
package com.jalritec.util;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static com.zennerel.yinyueba.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.LessonVipEntity;
import com.jalritec.ychmusic.activity3.personal.VIPInfoActivity;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The common pay window: a VIP plan bought from a lesson is ordered, offered to the pay channels and left unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PrepayUtilsTest {
    /**
     * One entry per PayListener callback, prefixed by the callback's kind, so a whole run compares
     * as one string.
     */
    final List<String> outcomes = new ArrayList<>();
    VIPInfoActivity screen;
    LessonVipEntity vip;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        screen = AppHost.launch(VIPInfoActivity.class, null).get();
        JSONObject plan = new JSONObject(call("/service/personal/vip?id=1")).getJSONArray("vips").getJSONObject(0);
        // The plan goes under item, next to a button label, in the shape LessonVipEntity is read
        // from.
        vip = new Gson().fromJson(new JSONObject().put("btn", "开通会员").put("item", plan).toString(), LessonVipEntity.class);
    }

    static String call(String path) {
        try {
            return AppHost.call(path, null, AccountInfoManager.sharedManager());
        } catch (Exception e) {
            // Checked failures are rethrown unchecked so call can be used inside the lambdas that
            // await takes.
            throw new IllegalStateException(e);
        }
    }

    /** Buys the plan as a lesson does and picks a channel in the pay window; true once the listener has answered. */
    boolean buyWith(String channel) throws Exception {
        CommonUtils2.purchaseLesson(screen, vip, new PrepayUtils.PayListener() {
            public void onSuccess(String message) { outcomes.add("paid: " + message); }
            public void onCancel(String message) { outcomes.add("cancelled: " + message); }
            public void onOther(String message) { outcomes.add("other: " + message); }
            public void onFail(String message) { outcomes.add("failed: " + message); }
        });
        assertTrue(AppHost.await(() -> dialogText().contains("支付宝\n") && dialogText().contains("微信支付\n"), 10));
        assertTrue(dialogText().contains("请在30分钟内完成支付"));
        ListView channels = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Alipay is the first row of the channel list and any other channel the second.
        channels.performItemClick(null, channel.equals("alipay") ? 0 : 1, 0);
        // False if no listener callback came within the wait.
        return AppHost.await(() -> !outcomes.isEmpty(), 10);
    }

    @Test
    public void alipayCancelsThePaymentAndTheOrderIsClosedUnpaid() throws Exception {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registering the Alipay package makes the app see Alipay as installed, so the channel
        // goes on to a payment that here ends cancelled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        assertTrue(buyWith("alipay"));
        assertEquals("[cancelled: 取消支付]", outcomes.toString());
        assertTrue(AppHost.await(() -> call("/service/pay_trade/status?id=1").contains("CANCELED"), 10));
        JSONObject order = new JSONObject(call("/service/item_trade?id=5")).getJSONObject("itemTrade");
        assertEquals("401", order.getString("item_id"));
        assertEquals("CANCELED", order.getString("status"));
        // The buyer's vip_expire stays 0 after the cancelled payment.
        assertEquals(0, new JSONObject(call("/api/user?userId=1")).getJSONObject("userProperty").getLong("vip_expire"));
        // a closed order can't be paid any more
        assertTrue(AppHost.call("/service/prepay/options", "{\"prepay\":{\"origin\":\"item_trade\",\"originId\":5}}",
                AccountInfoManager.sharedManager()).contains("订单已失效，无法支付"));
    }

    @Test
    public void withoutWechatThePlanStaysOrderedAndUnpaid() throws Exception {
        assertTrue(buyWith("wxpay"));
        // No WeChat package is installed in this test, so the WeChat channel fails at once and the
        // order stays in the ORDER state.
        assertEquals("[failed: 您还没有安装微信]", outcomes.toString());
        assertEquals("ORDER", new JSONObject(call("/service/item_trade?id=5")).getJSONObject("itemTrade").getString("status"));
        // another user's order isn't theirs to pay
        AppHost.signIn("13800000003", "123456");
        // Signed in as a different user, the same order is reported as not existing.
        assertTrue(AppHost.call("/service/prepay/alipay", "{\"prepay\":{\"origin\":\"item_trade\",\"originId\":5}}",
                AccountInfoManager.sharedManager()).contains("订单不存在"));
    }
}
