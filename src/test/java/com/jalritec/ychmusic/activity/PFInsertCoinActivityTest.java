/*
 * Checks buying coins by WeChat and how the app handles WeChat's answers. payStatus asks the
 * server for the status of trade 1 and returns the exception's text on failure, so it can be
 * polled inside await without throwing. The main test lists the packages, picks one and the second
 * payment channel, which creates an order. It then gives WXPayEntryActivity a success answer and a
 * cancel answer and checks the server status after each. The second test creates a trade through
 * the API and checks that choosing to handle it later closes the result screen.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static com.zennerel.yinyueba.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.GridView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.zennerel.yinyueba.AppHost;
import com.zennerel.yinyueba.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying coins: the WeChat stand-in finds no client, and WeChat's answers leave the coins unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PFInsertCoinActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    static String payStatus() {
        try {
            return new JSONObject(AppHost.call("/service/pay_trade/status?id=1", null, AccountInfoManager.sharedManager())).getString("status");
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void coinPackageBoughtByWechatStaysUnpaidWhateverWechatAnswers() throws Exception {
        PFInsertCoinActivity coins = AppHost.launch(PFInsertCoinActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(coins).contains("300约豆"), 10));
        // The current balance appears as its own line, and the packages appear with their prices,
        // in this order.
        assertTrue(AppHost.screenText(coins).contains("120\n"));
        assertTrue(AppHost.screenText(coins).contains("60约豆\n￥6.00\n300约豆\n￥30.00\n"));

        ((AdapterView<?>) coins.findViewById(R.id.lv_content)).performItemClick(null, 2, 0);
        GridView channels = first(coins.getWindow().getDecorView(), GridView.class);
        // Channel index 1 is the route this purchase pays by; choosing it creates the trade that
        // payStatus reads.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        assertTrue(AppHost.await(() -> "ORDER".equals(payStatus()), 10));

        // WeChat says it was paid: the app asks the server, which has no payment, and says so
        WXPayEntryActivity entry = AppHost.launch(WXPayEntryActivity.class, null).get();
        PayResp paid = new PayResp();
        paid.errCode = 0;
        // extData carries the trade id back to the app, which asks the server about it; a success
        // answer from WeChat alone does not mark the trade paid.
        paid.extData = "{\"tradeId\":\"1\",\"itemId\":\"5\"}";
        entry.onResp(paid);
        assertTrue(AppHost.await(() -> dialogText().contains("如果您已经支付"), 10));
        // Asking the server left the order unchanged.
        assertEquals("ORDER", payStatus());

        // WeChat says the user cancelled: the purchase is cancelled on the server too
        PayResp cancelled = new PayResp();
        // An errCode of -2 is WeChat's user-cancel answer; the same extData points at the same
        // trade.
        cancelled.errCode = -2;
        cancelled.extData = paid.extData;
        entry.onResp(cancelled);
        assertTrue(AppHost.await(() -> dialogText().contains("取消支付") && "CANCELED".equals(payStatus()), 10));
        // The coin balance is still 120, the figure listed before buying, so the cancelled trade
        // added nothing.
        assertEquals(120, new JSONObject(AppHost.call("/api/user?userId=1", null, AccountInfoManager.sharedManager())).getJSONObject("userProperty").getInt("coin"));
    }

    /** WeChat says paid, the server not yet: "稍后处理" closes the result screen, as the dialog says. */
    @Test
    public void payingLaterClosesTheWechatResult() throws Exception {
        String pay = new JSONObject(AppHost.call("/service/wxpay/itemtrade2", "{\"itemId\":202}", AccountInfoManager.sharedManager())).getString("payTradeId");
        WXPayEntryActivity entry = AppHost.launch(WXPayEntryActivity.class, null).get();
        PayResp paid = new PayResp();
        paid.errCode = 0;
        // The trade id is embedded as a JSON string, as the app reads it from extData.
        paid.extData = "{\"tradeId\":\"" + pay + "\"}";
        entry.onResp(paid);
        assertTrue(AppHost.await(() -> dialogText().contains("稍后处理"), 10));
        // Here dialog_cancel is the later-handling button, and pressing it finishes the entry
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertTrue(entry.isFinishing());
    }
}
