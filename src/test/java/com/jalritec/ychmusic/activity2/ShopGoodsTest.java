/*
 * Signs in user 1 before each test and walks through the shop's screens, taking each started
 * activity with AppHost.follow. One test buys a good from the store grid, reaching an unpaid
 * order, and tries Alipay with and without the client installed. Another goes from all orders to
 * goods orders, checks the tabs' rows and confirms receipt of a sent order. A third finds no
 * WeChat client for an unpaid order and then cancels it. The last lists market apps with and
 * without topics, and one category's goods. Order status comes from the item_trade API through
 * order, and dialog text through dialogText.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity2.market.PFCategoryActivity;
import com.zennerel.yinyueba.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The shop: the goods list, a good's detail, buying it, its order and paying for it. */
@RunWith(RobolectricTestRunner.class)
public class ShopGoodsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog yet this returns an empty string, so contains checks fail and a wait
        // keeps polling.
        if (dialog == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        // The text is gathered first but returned only while the dialog is still showing; a
        // dismissed dialog yields an empty string.
        return dialog.isShowing() ? text.toString() : "";
    }

    /**
     * Walks the view tree depth first and appends every TextView's text followed by a newline;
     * EditText and Button extend TextView, so their texts are included too.
     */
    static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Fetches an item trade by id with the signed-in account and returns its itemTrade object,
     * whose status the tests compare.
     */
    static JSONObject order(int id) throws Exception {
        return new JSONObject(AppHost.call("/service/item_trade?id=" + id, null, AccountInfoManager.sharedManager())).getJSONObject("itemTrade");
    }

    @Test
    public void buyingAGoodMakesAnUnpaidOrderThatAlipayLeavesUnpaid() throws Exception {
        Activity store = AppHost.launch(PFConvertActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(store).contains("车尔尼钢琴练习曲"), 10));
        AdapterView<?> grid = store.findViewById(R.id.gv_content);
        // Position 3 of the grid is clicked without a view; the detail that opens must be for the
        // etude collection.
        grid.performItemClick(null, 3, 0);

        PFGoodsDetailActivity detail = (PFGoodsDetailActivity) AppHost.follow(store).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("经典练习曲集"), 10));
        detail.onBuy();

        PFGoodsBuyActivity buy = (PFGoodsBuyActivity) AppHost.follow(detail).get();
        assertTrue(AppHost.screenText(buy).contains("库存: 50件"));
        ViewGroup form = buy.findViewById(R.id.express_layout);
        form.<EditText>findViewWithTag("addressee").setText("小明");
        // The submit button stays disabled while only the addressee is filled in, so the address
        // has to be entered before clicking.
        assertTrue(!buy.findViewById(R.id.button_login_activity_main).isEnabled());
        form.<EditText>findViewWithTag("address").setText("北京市海淀区学院路1号");
        buy.findViewById(R.id.button_login_activity_main).performClick();
        // A successful purchase finishes the buy screen and starts the pay screen for the new
        // order.
        assertTrue(AppHost.await(buy::isFinishing, 10));

        PFGoodsOrderPayActivity pay = (PFGoodsOrderPayActivity) AppHost.follow(buy).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(pay).contains("订单总价: 36.00元"), 10));
        // The new order gets id 5 and stays in ORDER status until it is paid.
        assertEquals("ORDER", order(5).getString("status"));

        AdapterView<?> payTypes = pay.findViewById(R.id.pay_type_list);
        // Pay type 0 is Alipay; without its package installed, a dialog reports that the client
        // was not found.
        payTypes.performItemClick(null, 0, 0);
        assertTrue(AppHost.await(() -> dialogText().contains("没有找到支付宝"), 5));

        // Registering a PackageInfo under Alipay's package name makes the package manager report
        // the client as installed.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        // The missing-client dialog is dismissed first, so dialogText stays empty until the next
        // dialog appears.
        ShadowDialog.getLatestDialog().dismiss();
        payTypes.performItemClick(null, 0, 0);
        // With the client present the payment ends cancelled: the order stays unpaid and the pay
        // screen stays open.
        assertTrue(AppHost.await(() -> dialogText().contains("支付已取消"), 10));
        assertEquals("ORDER", order(5).getString("status"));
        assertTrue(!pay.isFinishing());
    }

    /**
     * Presses the confirm button of the latest dialog; a dialog must have been shown before this
     * is called.
     */
    static void ensureDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ensure).performClick();
    }

    @Test
    public void allOrdersLeadToGoodsOrdersWhoseSentOrderIsReceived() throws Exception {
        Activity all = AppHost.launch(PFAllOrdersActivity.class, null).get();
        assertTrue(AppHost.screenText(all).contains("商品订单"));
        AdapterView<?> rows = all.findViewById(R.id.chatlist_listview);
        // Row 2 of the all-orders list opens the goods orders screen.
        rows.performItemClick(null, 2, 0);

        Activity orders = AppHost.follow(all).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(orders).contains("交易完成"), 10));
        String list = AppHost.screenText(orders);
        // The screen text follows pager order, so the all tab's rows come first; only the sent
        // order carries the confirm-receipt button.
        assertTrue(list.contains("已发货\n车尔尼钢琴练习曲\n购买数量: 1\n总价: 36.00\n确认收货\n"
                + "交易完成\n钢琴节拍器\n购买数量: 1\n总价: 128.50\n"
                + "已过期\n车尔尼钢琴练习曲\n购买数量: 1\n总价: 36.00\n"));
        // the unpaid tab holds the unpaid orders only, the expired one without its pay button
        assertTrue(list.contains("全部\n待付款\n已完成\n"));
        assertTrue(list.endsWith("未付款\n钢琴节拍器\n购买数量: 2\n总价: 257.00\n付款\n"
                + "已过期\n车尔尼钢琴练习曲\n购买数量: 1\n总价: 36.00\n正在加载…\n"));

        // Row 1 of the all tab, the pager's first child, opens the sent order, as the detail's
        // status confirms.
        ListView allTab = AppHost.first(((ViewGroup) orders.findViewById(R.id.pager)).getChildAt(0), ListView.class);
        allTab.performItemClick(null, 1, 0);
        PFGoodsOrderDetailActivity detail = (PFGoodsOrderDetailActivity) AppHost.follow(orders).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("已发货"), 10));
        assertTrue(AppHost.screenText(detail).contains("顺丰速运"));
        // On a sent order the right button asks to confirm receipt; confirming moves order 1 to
        // FINISHED.
        detail.onRightButton();
        assertTrue(dialogText().contains("确定收到商品了吗？"));
        ensureDialog();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("交易完成"), 10));
        assertEquals("FINISHED", order(1).getString("status"));
    }

    @Test
    public void unpaidOrderFindsNoWechatClientAndIsCancelled() throws Exception {
        Activity orders = AppHost.launch(PFGoodsOrderActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(orders).contains("未付款"), 10));
        // The first row of the first tab opens unpaid order 3.
        AppHost.first(((ViewGroup) orders.findViewById(R.id.pager)).getChildAt(0), ListView.class).performItemClick(null, 0, 0);
        PFGoodsOrderDetailActivity detail = (PFGoodsOrderDetailActivity) AppHost.follow(orders).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("取消订单"), 10));
        // On an unpaid order the right button opens payment, and the left button cancels.
        detail.onRightButton();
        PFGoodsOrderPayActivity pay = (PFGoodsOrderPayActivity) AppHost.follow(detail).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(pay).contains("微信支付"), 10));
        ((AdapterView<?>) pay.findViewById(R.id.pay_type_list)).performItemClick(null, 1, 0);
        // the order goes to WeChat, which isn't there: nothing is paid
        assertTrue(AppHost.await(() -> AppHost.store().list("payTrades").stream()
                .anyMatch(p -> p.has("item_trade_id") && p.get("item_trade_id").getAsString().equals("3") && p.get("channel").getAsString().equals("wxpay")), 10));
        assertTrue(!AppHost.screenText(pay).contains("支付成功") && !pay.isFinishing());
        assertEquals("ORDER", order(3).getString("status"));
        // Going back closes the pay screen, so the detail screen's cancel can be used next.
        pay.onBackPressed();
        assertTrue(pay.isFinishing());

        detail.onLeftButton();
        assertTrue(dialogText().contains("确定要取消吗？"));
        ensureDialog();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("已取消"), 10));
        // Once cancelled, the detail hides its pay footer and the order's status becomes CANCELED.
        assertEquals(View.GONE, detail.findViewById(R.id.pay_footer).getVisibility());
        assertEquals("CANCELED", order(3).getString("status"));
    }

    @Test
    public void marketListsAppsAndACategoryListsItsGoods() throws Exception {
        // without a topic banner above them the categories start at the list's first row
        List<JsonObject> topics = new ArrayList<>(AppHost.store().list("appTopics"));
        AppHost.store().remove("appTopics", topic -> true);
        Activity plain = AppHost.launch(PFLexuqinMarketActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(plain).contains("识谱大师"), 10));
        // Restoring the topics makes the second launch show them again above the apps.
        AppHost.store().list("appTopics").addAll(topics);

        Activity market = AppHost.launch(PFLexuqinMarketActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(market).contains("识谱大师"), 10));
        String apps = AppHost.screenText(market);
        // With the topics back, the recommendation heading appears above the app rows.
        assertTrue(apps.contains("应用推荐\n"));
        assertTrue(apps.contains("钢琴陪练\n跟着节拍练好每一首曲子\n音乐工具\n"));
        // Each app row reads name, description and button text, in that order.
        assertTrue(apps.contains("识谱大师\n五线谱识谱练习\n立即下载\n乐理课堂\n基础乐理在线学习\n马上进入"));

        Activity books = AppHost.launch(PFCategoryActivity.class, PFCategoryActivity.createIntent(market, 2)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(books).contains("车尔尼钢琴练习曲"), 10));
        // Category 2 lists the etude book but not the metronome.
        assertTrue(!AppHost.screenText(books).contains("钢琴节拍器"));
    }
}
