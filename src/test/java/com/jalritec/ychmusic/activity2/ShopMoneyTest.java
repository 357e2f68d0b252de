/*
 * Robolectric tests drive the balance, cash and coin trade lists, and withdrawal screens of a
 * signed-in user, then query the server through AppHost.call to confirm what each screen left
 * behind. setUp starts the app and signs in before every test, so every test acts as user 1.
 * server() calls a route as that session and parses the JSON reply. Asynchronous loads are waited
 * on with AppHost.await, and dialogs are read through ShopGoodsTest.dialogText, which sees only
 * the latest showing dialog.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static com.zennerel.yinyueba.AppHost.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The money screens: balance and recharging, cash and coin trades, withdrawing and its history. */
@RunWith(RobolectricTestRunner.class)
public class ShopMoneyTest {
    @Before
    public void setUp() throws Exception {
        // The app is started before signing in, so each test begins signed in on a started app.
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    /**
     * A route is called with no body as the signed-in account and the reply is parsed as a JSON
     * object; a reply that isn't an object throws and fails the test.
     */
    static JSONObject server(String path) throws Exception {
        return new JSONObject(AppHost.call(path, null, AccountInfoManager.sharedManager()));
    }

    @Test
    public void rechargeOfTheBalanceIsCancelledByAlipayAndLeavesItAsItWas() throws Exception {
        // A package under Alipay's package name is registered with the shadow package manager, so
        // the app finds Alipay installed and goes on to pay instead of showing the not-found
        // dialog seen in the other tests.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        PFMoneyActivity money = (PFMoneyActivity) AppHost.launch(PFMoneyActivity.class, null).get();
        // The recharge options load asynchronously, so the test waits for one of them before
        // reading the balance line.
        assertTrue(AppHost.await(() -> AppHost.screenText(money).contains("100元"), 10));
        // The balance is shown with two decimals, so 35.5 on the server reads as 35.50.
        assertTrue(AppHost.screenText(money).contains(" 35.50\n"));

        // an amount past int range is refused, not a crash
        ((EditText) money.findViewById(R.id.money_edit)).setText("99999999999");
        // An amount beyond int range gets the invalid-amount dialog, which must be dismissed so
        // that later dialog reads see the next one.
        money.findViewById(R.id.money_confirm_button).performClick();
        assertTrue(dialogText().contains("请输入正确的金额"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) money.findViewById(R.id.money_edit)).setText("20");
        money.findViewById(R.id.money_confirm_button).performClick();
        // The pay channel grid is found under the activity window, and its first item is clicked
        // to start the payment.
        GridView channels = first(money.getWindow().getDecorView(), GridView.class);
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertTrue(AppHost.await(() -> dialogText().contains("支付已取消"), 10));
        assertTrue(dialogText().contains("充值结果"));
        // Pay trade 1 is this recharge; the cancelled payment leaves it CANCELED and the balance
        // unchanged at 35.5, compared within 0.001 as doubles.
        assertEquals("CANCELED", server("/service/pay_trade/status?id=1").getString("status"));
        assertEquals(35.5, server("/api/user?userId=1").getJSONObject("userProperty").getDouble("rmb"), 0.001);
    }

    @Test
    public void cashAndCoinTradesListTheUsersOwn() throws Exception {
        Activity cash = AppHost.launch(PFChashTradesActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(cash).contains("课程费用"), 10));
        String cashText = AppHost.screenText(cash);
        assertTrue(cashText.contains("-14.50\n课程费用\n钢琴一对一\n2024-02-25 18:30:00\n50.00\n余额充值\n"));
        assertTrue(!cashText.contains("课程收入"));

        Activity coins = AppHost.launch(PFCoinTradesActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(coins).contains("打赏作品"), 10));
        String coinText = AppHost.screenText(coins);
        assertTrue(coinText.contains("-20\n打赏作品\n打赏给王老师\n2024-03-03 20:15:00\n+100\n充值约豆\n"));
        assertTrue(!coinText.contains("收到打赏"));
    }

    @Test
    public void withdrawRequestWaitsForReviewAndCantExceedTheBalance() throws Exception {
        PFEnchashmentActivity withdraw = (PFEnchashmentActivity) AppHost.launch(PFEnchashmentActivity.class, null).get();
        // The test waits for the review notice so the balance hint is already filled when it is
        // read.
        assertTrue(AppHost.await(() -> AppHost.screenText(withdraw).contains("3个工作日内审核"), 10));
        assertEquals("当前余额35.50元", ((EditText) withdraw.findViewById(R.id.input_verify)).getHint().toString());
        ((EditText) withdraw.findViewById(R.id.input_name)).setText("小明");
        ((EditText) withdraw.findViewById(R.id.input_email)).setText("xiaoming@example.com");
        ((EditText) withdraw.findViewById(R.id.input_verify)).setText("1.5");
        // Both 1.5 and 99999999999 are refused with the same wrong-amount dialog, and neither
        // creates a record, as the final count shows.
        withdraw.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(dialogText().contains("金额不正确"));
        ((EditText) withdraw.findViewById(R.id.input_verify)).setText("99999999999");
        withdraw.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(dialogText().contains("金额不正确"));

        ((EditText) withdraw.findViewById(R.id.input_verify)).setText("30");
        withdraw.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(AppHost.await(() -> dialogText().contains("申请提现成功"), 10));
        // The single button of the success dialog opens the withdrawal history, which follow
        // returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        Activity history = AppHost.follow(withdraw).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(history).contains("申请中"), 10));
        String records = AppHost.screenText(history);
        assertTrue(records.contains("支付宝 xiaoming@example.com") && records.contains("30.00元"));
        // A request that is still pending deducts nothing, so the balance stays 35.5.
        assertEquals(35.5, server("/api/user?userId=1").getJSONObject("userProperty").getDouble("rmb"), 0.001);

        // The second request is refused for an insufficient balance although 10 is under 35.50,
        // because 35.50 minus the pending 30 leaves only 5.50.
        PFEnchashmentActivity again = (PFEnchashmentActivity) AppHost.launch(PFEnchashmentActivity.class, null).get();
        ((EditText) again.findViewById(R.id.input_name)).setText("小明");
        ((EditText) again.findViewById(R.id.input_email)).setText("xiaoming@example.com");
        ((EditText) again.findViewById(R.id.input_verify)).setText("10");
        again.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(AppHost.await(() -> dialogText().contains("余额不足"), 10));
        // Only the first request was recorded: one cash record on page 1.
        assertEquals(1, server("/service/cash/records?userId=1&page=1&size=20").getJSONArray("cashRecords").length());
    }
}
