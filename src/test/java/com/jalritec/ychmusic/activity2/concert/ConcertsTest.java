/*
 * Robolectric tests cover the concert list, the web and native detail screens, the ticket order
 * screen with its server-side rules, comments, order lists, sign-ups, the success page and
 * receiver picking. The class also offers public static helpers used by the other test classes:
 * stored reads a kind's items from AppHost's store, dialogText and texts collect visible text, and
 * wechatCancels plays WeChat's cancel callback for an order. participate opens the order screen
 * the way the web detail does and waits until its ticket rows are drawn, and addTicket bumps one
 * row. setUp starts the app and signs in as user 1, and two tests switch accounts or log out
 * later.
 */
package com.jalritec.ychmusic.activity2.concert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.PriceBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderPayActivity;
import com.jalritec.ychmusic.activity2.classroom.PFClassDetailActivity;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.zennerel.yinyueba.AppHost;
import com.zennerel.yinyueba.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Concerts: the activities list, a concert's detail, taking part, its orders, comments and supporters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-xxhdpi")
public class ConcertsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    /** The server's stored items of a kind (to check what a job left there). */
    public static List<JsonObject> stored(String kind) {
        // This returns the store's current items of one kind; tests index into them by position,
        // for example the last trade or the third comment, so their order matters.
        return AppHost.store().list(kind);
    }

    /** The texts of the dialog shown last, while it shows. */
    public static String dialogText() {
        // Only the latest dialog counts, and a dismissed one yields an empty string, so a dialog
        // that has been closed can't satisfy a later contains check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * A depth-first walk appends each TextView's text and a newline, in child order. Buttons and
     * EditTexts are TextViews, so their labels and contents are included, and an empty view adds a
     * bare newline. For example, a ticket row yields its name, price, the minus sign, the count
     * and the plus sign, once repeated newlines are collapsed.
     */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // The instanceof test in the loop condition makes a leaf view run zero iterations, so no
        // separate branch is needed.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** WeChat answers that the user cancelled, with the ids its pay route hands the app for the order: the order's pay trade is cancelled. */
    public static void wechatCancels(JsonObject pay, String route, String order) throws Exception {
        // The pay route is called with the order body as the signed-in account; its reply carries
        // the payTradeId and itemTradeId that the app would hand to WeChat.
        JSONObject answer = new JSONObject(AppHost.call(route, order, AccountInfoManager.sharedManager()));
        PayResp cancelled = new PayResp();
        // -2 is the WeChat SDK's user-cancel error code.
        cancelled.errCode = -2;
        // extData carries the tradeId and itemId as a JSON string, built from the ids the route
        // returned.
        cancelled.extData = new JSONObject().put("tradeId", answer.getString("payTradeId")).put("itemId", answer.getString("itemTradeId")).toString();
        // The response is delivered to a freshly launched WXPayEntryActivity, the way WeChat's
        // callback would deliver it.
        AppHost.launch(WXPayEntryActivity.class, null).get().onResp(cancelled);
        // The passed pay object is polled until its status reads CANCELED, within the time limit.
        assertTrue(AppHost.await(() -> "CANCELED".equals(pay.get("status").getAsString()), 10));
    }

    /**
     * This returns the activity that the given screen started last.
     */
    static Activity next(Activity from) throws Exception {
        return AppHost.follow(from).get();
    }

    @Test
    public void listShowsConcertsAndWeikesAndOpensEach() throws Exception {
        // The list screen is launched with an empty intent.
        PFConcertsActivity screen = AppHost.launch(PFConcertsActivity.class, new Intent()).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("夏日小提琴之夜"), 10));
        String text = AppHost.screenText(screen);
        // The topic header comes first, followed by the section's title.
        assertTrue(text, text.contains("音乐活动\n春季音乐季"));
        assertTrue(text, text.contains("古筝雅集") && text.contains("免费") && text.contains("筹资中"));
        assertTrue(text, text.contains("新春钢琴音乐会") && text.contains("¥80") && text.contains("报名中"));
        assertTrue(text, text.contains("夏日小提琴之夜") && text.contains("已结束"));
        assertTrue(text, text.contains("钢琴即兴伴奏") && text.contains("开课时间:2049-05-10"));

        // rows under the topic header: weike 2, weike 1, concert 2, concert 1, concert 3
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // With the header at position 0, position 4 is concert 1 and position 1 is weike 2,
        // following the row order above.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        // A concert opens the web detail with its parsed Bean under CONCERT_DATA, and a weike
        // opens the class detail with its Bean under WEIKE_DATA.
        assertEquals(PFConcertDetailWebActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("新春钢琴音乐会", ((PFConcertDetailActivity.Bean) detail.getParcelableExtra("CONCERT_DATA")).title);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent weike = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFClassDetailActivity.class.getName(), weike.getComponent().getClassName());
        assertEquals("钢琴即兴伴奏", ((PFClassDetailActivity.Bean) weike.getParcelableExtra("WEIKE_DATA")).title);
    }

    /** The web detail loads the concert and its page; taking part orders tickets, which stay unpaid. */
    @Test
    public void webDetailTakesPartAndTheOrderStaysUnpaid() throws Exception {
        PFConcertDetailWebActivity detail = AppHost.launch(PFConcertDetailWebActivity.class,
                PFConcertDetailWebActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("新春钢琴音乐会"), 10));
        // The WebView is the first child of the webview container, and it loads the concert page
        // for id 1.
        WebView page = (WebView) ((ViewGroup) detail.findViewById(R.id.webview)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/www/concert?id=1"));
        // the page finishes loading: the bottom bar offers taking part
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_layout).getVisibility());

        detail.findViewById(R.id.btn_attend).performClick();
        PFParticpationActivity order = (PFParticpationActivity) next(detail);
        ListView prices = (ListView) order.findViewById(R.id.pay_reciever_list);
        // Two price rows, adult and child, are drawn asynchronously; the test waits until both
        // exist as children.
        assertTrue(AppHost.await(() -> prices.getChildCount() == 2, 5));
        // Repeated newlines are collapsed because empty text views add bare newlines; the row
        // starts at a count of 0.
        assertEquals("成人票\n80\n-\n0\n+\n", texts(prices.getChildAt(0)).replaceAll("\n+", "\n"));
        order.findViewById(R.id.button_login_activity_main).performClick();
        // Submitting with no tickets chosen only shows the no-ticket-type toast.
        assertEquals("你还未选择票种", ShadowToast.getTextOfLatestToast());

        // Two adult tickets and one child ticket give 200.00, so the child ticket costs 200 − 2 ×
        // 80 = 40.
        prices.getChildAt(0).findViewById(R.id.btn2).performClick();
        prices.getChildAt(0).findViewById(R.id.btn2).performClick();
        prices.getChildAt(1).findViewById(R.id.btn2).performClick();
        assertEquals("￥200.00", ((TextView) order.findViewById(R.id.total_price)).getText().toString());
        order.findViewById(R.id.button_login_activity_main).performClick();
        // Submitting creates the concert trade and shows the pay dialog; the trade is the newest
        // one stored.
        assertTrue(AppHost.await(() -> dialogText().contains("微信支付"), 10));
        JsonObject trade = stored("concertTrades").get(stored("concertTrades").size() - 1);
        assertEquals("1", trade.get("user_id").getAsString());
        assertEquals("200.00", trade.get("total_fee").getAsString());
        // quantity counts every ticket, the child ticket included (3), while quantity_child counts
        // only child tickets (1).
        assertEquals("3", trade.get("quantity").getAsString());
        assertEquals("1", trade.get("quantity_child").getAsString());

        // WeChat pay: the pay trade is made and handed to WeChat, which isn't here; nothing is paid
        ListView channels = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pay_list);
        // Position 1 in the dialog's pay list is WeChat, and choosing it stores a pay trade that
        // references this concert trade.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        assertTrue(AppHost.await(() -> stored("payTrades").stream().anyMatch(p -> p.has("concert_trade_id")
                && p.get("concert_trade_id").getAsString().equals(trade.get("id").getAsString())), 10));
        assertEquals("ORDER", trade.get("status").getAsString());
        assertFalse(order.isFinishing());
        // Alipay asks for its app
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertTrue(dialogText(), dialogText().contains("在你的设备中没有找到支付宝"));
        JSONObject shown = new JSONObject(AppHost.call("/service/concert_trade?id=" + trade.get("id").getAsString(), null, AccountInfoManager.sharedManager()));
        assertEquals("ORDER", shown.getJSONObject("concertTrade").getString("status"));

        // the goods order of the same number goes to WeChat too; WeChat's cancel of the tickets' pay leaves its pay trade be
        String id = trade.get("id").getAsString();
        // The goods pay screen is opened with the concert trade's id as its order id.
        Activity goods = AppHost.launch(PFGoodsOrderPayActivity.class, PFGoodsOrderPayActivity.createIntent(RuntimeEnvironment.getApplication(), id, false)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(goods).contains("微信支付"), 10));
        ((AdapterView<?>) goods.findViewById(R.id.pay_type_list)).performItemClick(null, 1, 0);
        assertTrue(AppHost.await(() -> stored("payTrades").stream().anyMatch(p -> p.has("item_trade_id") && p.get("item_trade_id").getAsString().equals(id)), 10));
        JsonObject pay = stored("payTrades").stream().filter(p -> p.has("concert_trade_id") && p.get("concert_trade_id").getAsString().equals(id)).findFirst().get();
        // After the concert pay trade is cancelled through WeChat, every goods pay trade is still
        // ORDER, so the cancel reached only the trade that the concert route returned.
        wechatCancels(pay, "/service/wxpay/concerttradepay", "{\"concertTradeId\":" + id + "}");
        assertTrue(stored("payTrades").stream().filter(p -> p.has("item_trade_id")).allMatch(p -> p.get("status").getAsString().equals("ORDER")));
    }

    static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The native detail: status, sign-ups, price, comments and supporters; buying opens the order screen. */
    @Test
    public void detailShowsConcertSupportersAndBuys() throws Exception {
        // The native detail reads the concert id from the CONCERT_ID extra.
        PFConcertDetailActivity detail = AppHost.launch(PFConcertDetailActivity.class, intent(PFConcertDetailActivity.class).putExtra("CONCERT_ID", 1)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("新春钢琴音乐会"), 10));
        String text = AppHost.screenText(detail);
        assertTrue(text, text.contains("80.00元\n立即报名\n新春钢琴音乐会\n成功"));
        // The concert has 2 sign-ups against a minimum of 10.
        assertTrue(text, text.contains("当前报名2人\n最低人数10人"));
        assertTrue(text, text.contains("回复 李同学 : 欢迎来听～") && text.contains("期待王老师的演出！"));
        assertTrue(detail.findViewById(R.id.buyButton).isEnabled());

        ((com.jalritec.common.PFStyleTitle) detail.findViewById(R.id.support_title)).subTitleText.performClick();
        Activity supporters = next(detail);
        assertTrue(AppHost.await(() -> AppHost.screenText(supporters).contains("李同学"), 10));
        // The list shows only supporters, so user 1's name is absent.
        assertFalse(AppHost.screenText(supporters).contains("小明"));

        // onBuy is called directly, and the order screen it starts shows the submit label and the
        // concert title.
        detail.onBuy(null);
        Activity order = next(detail);
        assertTrue(AppHost.screenText(order).contains("提交订单\n新春钢琴音乐会"));

        // Concert 3 has ended, so its buy button is GONE and the status reads ended.
        PFConcertDetailActivity ended = AppHost.launch(PFConcertDetailActivity.class, intent(PFConcertDetailActivity.class).putExtra("CONCERT_ID", 3)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(ended).contains("夏日小提琴之夜"), 10));
        assertEquals(View.GONE, ended.findViewById(R.id.buyButton).getVisibility());
        assertTrue(AppHost.screenText(ended).contains("已结束"));

        // with no sign-up yet, the 0% label still has its room
        PFConcertDetailActivity none = AppHost.launch(PFConcertDetailActivity.class, intent(PFConcertDetailActivity.class).putExtra("CONCERT_ID", 2)).get();
        // Concert 2 has no sign-ups, yet the percent label must still be laid out with a width
        // above 0 while it shows 0%.
        assertTrue(AppHost.await(() -> AppHost.screenText(none).contains("当前报名0人"), 10));
        assertTrue(AppHost.await(() -> none.findViewById(R.id.option_percent_value).getWidth() > 0, 5));
    }

    /** Comments: listed newest first; a reply to another's comment is posted, listed and stored. */
    @Test
    public void commentsListAndReply() throws Exception {
        // The comment screen is opened for concert 1 with a null third argument.
        PFConcertCommentActivity screen = AppHost.launch(PFConcertCommentActivity.class, PFConcertCommentActivity.createIntent(
                RuntimeEnvironment.getApplication(), 1, null)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("期待王老师的演出！"), 10));
        assertTrue(AppHost.screenText(screen).contains("回复 李同学 : 欢迎来听～\n"));
        android.widget.EditText input = (android.widget.EditText) screen.findViewById(R.id.comment_message);
        // Sending empty input shows the empty-comment toast and posts nothing.
        screen.findViewById(R.id.comment_send_btn).performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

        ListView list = AppHost.first(screen.findViewById(R.id.lv_content), ListView.class);
        // Row 1 is the other user's comment, since the newest comment is at row 0; clicking it
        // sets the reply hint to that name.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("回复 李同学: ", input.getHint().toString());
        input.setText("我也去");
        screen.findViewById(R.id.comment_send_btn).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("回复 李同学 : 我也去"), 10));
        // Index 2 is the comment just posted, stored after the two existing ones, with user 1 as
        // its author and comment 1 as its parent.
        JsonObject stored = stored("concertComments").get(2);
        assertEquals("1", stored.get("user_id").getAsString());
        assertEquals("1", stored.get("parent_id").getAsString());
        JSONObject listed = new JSONObject(AppHost.call("/service/concert/comments?id=1&page=1&size=20&time=0", null, null));
        // Comments are listed newest first, so index 0 is the reply.
        assertEquals("我也去", listed.getJSONArray("comments").getJSONObject(0).getString("content"));
        // The screen sets a result with comment=1 for its caller.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("comment", 0));
    }

    /** The student's orders and one order's detail with its ticket code. */
    @Test
    public void joinedOrdersAndTheirDetail() throws Exception {
        PFConcertTradesActivity trades = AppHost.launch(PFConcertTradesActivity.class, PFConcertTradesActivity.newIntent(RuntimeEnvironment.getApplication())).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(trades).contains("夏日小提琴之夜"), 10));
        String text = AppHost.screenText(trades);
        // The paid order lists 1 ticket at 60.00.
        assertTrue(text, text.contains("购买数量: 1\n总价: 60.00\n已付款"));
        RecyclerView list = AppHost.first(trades.findViewById(R.id.container), RecyclerView.class);
        // Clicking row 0 opens that order's detail, which shows the ticket's identification code
        // and a visible QR layout.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity detail = next(trades);
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("识别码: 5C81E0"), 10));
        text = AppHost.screenText(detail);
        assertTrue(text, text.contains("实际付款:60.00元") && text.contains("20230701100000002") && text.contains("1张"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.qr_layout).getVisibility());
    }

    /** A teacher's launched concerts, and who signed up for one. */
    @Test
    public void launchedConcertsShowTheirSignUps() throws Exception {
        // As the teacher, the list shows the concerts this account launched.
        AppHost.signIn("13800000002", "123456");
        PFConcertTradesActivity trades = AppHost.launch(PFConcertTradesActivity.class, PFConcertTradesActivity.newIntent(RuntimeEnvironment.getApplication())).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(trades).contains("古筝雅集"), 10));
        String text = AppHost.screenText(trades);
        assertTrue(text, text.contains("新春钢琴音乐会") && text.contains("夏日小提琴之夜"));
        RecyclerView list = AppHost.first(trades.findViewById(R.id.pager), RecyclerView.class);
        // Row 1 under the pager opens that concert's sign-ups: 2 people, one of them holding 2
        // tickets and not yet checked in.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity signUps = next(trades);
        assertTrue(AppHost.await(() -> AppHost.screenText(signUps).contains("李同学"), 10));
        text = AppHost.screenText(signUps);
        assertTrue(text, text.contains("报名的人(2)") && text.contains("李同学\n门票: 2\n未签到"));
    }

    /** The page shown once an order is paid (never reached here: payment stand-ins answer unpaid) leads to the order. */
    @Test
    public void successPageLeadsToTheOrder() throws Exception {
        // The ended concert is fetched and decoded into the Bean that the success page takes
        // directly, together with the 2 passed to createIntent.
        JSONObject concert = new JSONObject(AppHost.call("/service/concert?id=3", null, null)).getJSONObject("concert");
        PFConcertDetailActivity.Bean bean = new Gson().fromJson(concert.toString(), PFConcertDetailActivity.Bean.class);
        PFParticpationSuccessActivity success = AppHost.launch(PFParticpationSuccessActivity.class,
                PFParticpationSuccessActivity.createIntent(RuntimeEnvironment.getApplication(), bean, null, 2)).get();
        assertTrue(AppHost.screenText(success).contains("你已成功报名了《夏日小提琴之夜》"));
        success.findViewById(R.id.text_button).performClick();
        // The text button finishes the success page and starts the order detail.
        assertTrue(success.isFinishing());
        Activity order = next(success);
        assertTrue(AppHost.await(() -> AppHost.screenText(order).contains("识别码: 5C81E0"), 10));
    }

    /** Picking a receiver hands back the name and phone entered, and nothing when one is missing. */
    @Test
    public void pickReceiverReturnsNameAndPhone() {
        PFPickRecieverActivity pick = AppHost.launch(PFPickRecieverActivity.class, intent(PFPickRecieverActivity.class)).get();
        ((TextView) pick.findViewById(R.id.input_nickname)).setText(" 李同学 ");
        // With a name but no phone, a back press leaves the result cancelled.
        pick.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());

        pick = AppHost.launch(PFPickRecieverActivity.class, intent(PFPickRecieverActivity.class)).get();
        ((TextView) pick.findViewById(R.id.input_nickname)).setText(" 李同学 ");
        ((TextView) pick.findViewById(R.id.input_phone)).setText("13800000003");
        // With both fields filled, confirming returns RESULT_OK with a Reciever whose name has
        // been trimmed of the surrounding spaces.
        pick.onLeftClicked();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        com.jalritec.ychmusic.activity2.classroom.PFParticpationActivity.Reciever reciever = shadowOf(pick).getResultIntent().getParcelableExtra("RECIEVER");
        assertEquals("李同学", reciever.getName());
        assertEquals("13800000003", reciever.getPhone());
        assertTrue(pick.isFinishing());
    }

    /** The order screen of a concert, as its web detail opens it, with its ticket rows drawn. */
    static PFParticpationActivity participate(int concertId) throws Exception {
        // The simple route supplies the concert, its prices and its options; the price list is
        // decoded through a TypeToken because it is a generic ArrayList.
        JSONObject simple = new JSONObject(AppHost.call("/service/concert/simple?id=" + concertId, null, null));
        Gson gson = new Gson();
        PFConcertDetailActivity.Bean concert = gson.fromJson(simple.getJSONObject("concert").toString(), PFConcertDetailActivity.Bean.class);
        ArrayList<PriceBean> prices = gson.fromJson(simple.getJSONArray("prices").toString(),
                new TypeToken<ArrayList<PriceBean>>() {}.getType());
        PFGoodsBuyActivity.Options options = gson.fromJson(simple.getJSONObject("options").toString(),
                PFGoodsBuyActivity.Options.class);
        PFParticpationActivity order = AppHost.launch(PFParticpationActivity.class,
                PFParticpationActivity.createIntentWithPrices(RuntimeEnvironment.getApplication(), concert, options, prices)).get();
        ListView rows = (ListView) order.findViewById(R.id.pay_reciever_list);
        // The test waits until one row is drawn for each price before returning, so addTicket can
        // reach its row.
        assertTrue(AppHost.await(() -> rows.getChildCount() == prices.size(), 5));
        return order;
    }

    /**
     * btn2 in a row raises that row's ticket count by one.
     */
    static void addTicket(PFParticpationActivity order, int row) {
        ((ListView) order.findViewById(R.id.pay_reciever_list)).getChildAt(row).findViewById(R.id.btn2).performClick();
    }

    /** The server's rules for an order: tickets per person, an ended concert; signed out, taking part asks to log in. */
    @Test
    public void orderRulesAndSignedOut() throws Exception {
        // The stored trade count is taken first, to show that refused orders add nothing.
        int before = stored("concertTrades").size();
        PFParticpationActivity order = participate(1);
        // Five adult tickets exceed the server's limit of 4 per person, so the order is refused
        // with that message.
        for (int i = 0; i < 5; i++) {
            addTicket(order, 0);
        }
        order.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(AppHost.await(() -> dialogText().contains("成人票每人最多4张"), 10));

        // Concert 3 has ended, so even a single ticket is refused.
        PFParticpationActivity ended = participate(3);
        addTicket(ended, 0);
        ended.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(AppHost.await(() -> dialogText().contains("活动已结束"), 10));
        assertEquals(before, stored("concertTrades").size());

        // After logging out, taking part from the web detail starts the phone login screen instead
        // of an order; the order activity only serves as the intent's context.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        PFConcertDetailWebActivity detail = AppHost.launch(PFConcertDetailWebActivity.class, PFConcertDetailWebActivity.createIntent(order, 1)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("新春钢琴音乐会"), 10));
        detail.findViewById(R.id.btn_attend).performClick();
        assertEquals(com.jalritec.ychmusic.activity.PFPhoneLoginActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
