/*
 * Robolectric tests walk the micro-lesson screens (class detail, order, order detail, comments,
 * supporters, the student's and the teacher's order lists, the success page and the teacher's
 * class view) under different accounts. They check both the rendered text and what the server
 * stored. The shared helpers come from ConcertsTest: stored reads the server's lists, dialogText
 * and texts collect visible text, and wechatCancels ends a WeChat pay trade. setUp only starts the
 * app, so each test signs in as the account it needs. The tall screen qualifier gives lists room
 * to lay out their rows as child views, which getChildAt relies on.
 */
package com.jalritec.ychmusic.activity2.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalritec.ychmusic.activity2.concert.ConcertsTest.dialogText;
import static com.jalritec.ychmusic.activity2.concert.ConcertsTest.stored;
import static com.jalritec.ychmusic.activity2.concert.ConcertsTest.texts;
import static com.jalritec.ychmusic.activity2.concert.ConcertsTest.wechatCancels;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.common.PFStyleTitle;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Micro-lessons (weike): the class detail, taking part, orders, comments, supporters and the teacher's view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-xxhdpi")
public class WeikeTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * The detail is launched through its intent factory, and the start-time label is awaited as
     * the sign that the class has loaded; callers then read a filled screen.
     */
    static PFClassDetailActivity detail(int id) throws InterruptedException {
        PFClassDetailActivity detail = AppHost.launch(PFClassDetailActivity.class, PFClassDetailActivity.intentForId(RuntimeEnvironment.getApplication(), id)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("开课时间"), 10));
        return detail;
    }

    /**
     * user_id is compared as a string, so an id stored as a JSON number still matches "1".
     */
    static List<JsonObject> ordersOf(String userId) {
        return stored("weikeTrades").stream().filter(t -> t.get("user_id").getAsString().equals(userId)).collect(Collectors.toList());
    }

    /** The class detail leads to the order screen; the order is made and stays unpaid whichever app would pay. */
    @Test
    public void detailTakesPartAndTheOrderStaysUnpaid() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PFClassDetailActivity detail = detail(1);
        String text = AppHost.screenText(detail);
        // The whole screen text is the failure message, so a failed check shows what was rendered.
        assertTrue(text, text.contains("29.90元\n立即报名\n乐理入门微课\n"));
        assertTrue(text, text.contains("参与人数:1") && text.contains("讲得很清楚") && text.contains("王老师"));
        assertTrue(detail.findViewById(R.id.buyButton).isEnabled());

        // onBuy is called directly with a null view, and follow picks up the order screen it
        // starts.
        detail.onBuy(null);
        PFParticpationActivity order = (PFParticpationActivity) AppHost.follow(detail).get();
        assertTrue(AppHost.screenText(order), AppHost.screenText(order).contains("乐理入门微课\n单价\n29.9元"));
        // The quantity widget's btn2 raises the count to 2, so the total doubles: 29.90 × 2 =
        // 59.80.
        order.findViewById(R.id.goods_num).findViewById(R.id.btn2).performClick();
        assertEquals("59.80", ((TextView) order.findViewById(R.id.total_fee)).getText().toString());
        // Submitting with the default first channel creates the order on the server before the
        // missing-Alipay dialog appears: one order, unpaid, at the doubled total.
        order.findViewById(R.id.button_login_activity_main).performClick();
        // Alipay (the first pay option) asks for its app
        assertTrue(AppHost.await(() -> dialogText().contains("在你的设备中没有找到支付宝"), 10));
        assertEquals(1, ordersOf("1").size());
        assertEquals("ORDER", ordersOf("1").get(0).get("status").getAsString());
        assertEquals("59.80", ordersOf("1").get(0).get("total_fee").getAsString());

        ListView channels = (ListView) order.findViewById(R.id.pay_type_list);
        // Choosing the second channel and submitting again creates a WeChat pay trade for the
        // order, while every order of user 1 stays ORDER and the screen stays open.
        channels.performItemClick(channels.getChildAt(1), 1, 0);
        order.findViewById(R.id.button_login_activity_main).performClick();
        assertTrue(AppHost.await(() -> stored("payTrades").stream().anyMatch(p -> p.has("weike_trade_id")), 10));
        JsonObject pay = stored("payTrades").stream().filter(p -> p.has("weike_trade_id")).findFirst().get();
        assertEquals("wxpay", pay.get("channel").getAsString());
        assertEquals("ORDER", pay.get("status").getAsString());
        assertTrue(ordersOf("1").stream().allMatch(t -> t.get("status").getAsString().equals("ORDER")));
        assertFalse(order.isFinishing());
        // WeChat's cancel callback is played for the order's pay route, and the pay trade ends up
        // CANCELED.
        wechatCancels(pay, "/service/wxpay/weiketradepay", "{\"weikeTradeId\":" + pay.get("weike_trade_id").getAsString() + "}");
    }

    /** A full class can't be joined; a paid member enters the class group from the detail and from the order. */
    @Test
    public void fullClassAndThePaidMembersGroup() throws Exception {
        AppHost.signIn("13800000001", "123456");
        // Class 2 is full, so the buy button carries the full label and is disabled.
        PFClassDetailActivity full = detail(2);
        assertEquals("名额已满", ((Button) full.findViewById(R.id.buyButton)).getText().toString());
        assertFalse(full.findViewById(R.id.buyButton).isEnabled());

        // The session switches to an account that has paid for class 1, so its detail offers
        // entering the class instead of signing up.
        AppHost.signIn("13800000003", "123456");
        PFClassDetailActivity joined = detail(1);
        assertTrue(AppHost.screenText(joined), AppHost.screenText(joined).contains("已报名\n进入班级"));

        PFWeikeTradeDetailsActivity trade = AppHost.launch(PFWeikeTradeDetailsActivity.class,
                PFWeikeTradeDetailsActivity.openByOrderId(RuntimeEnvironment.getApplication(), 1)).get();
        // The group button only becomes visible once the order has loaded; clicking it starts an
        // activity carrying the group id.
        assertTrue(AppHost.await(() -> trade.findViewById(R.id.btn2group).getVisibility() == View.VISIBLE, 10));
        String text = AppHost.screenText(trade);
        assertTrue(text, text.contains("实际付款:29.90元") && text.contains("20240306100000001"));
        trade.findViewById(R.id.btn2group).performClick();
        assertEquals("g800100000001", shadowOf(trade).getNextStartedActivity().getStringExtra("groupId"));

        // another's order is not shown
        PFWeikeTradeDetailsActivity other = AppHost.launch(PFWeikeTradeDetailsActivity.class,
                PFWeikeTradeDetailsActivity.openByOrderId(RuntimeEnvironment.getApplication(), 3)).get();
        // Every shown dialog is searched, not only the latest, for the order-missing message,
        // because order 3 belongs to another user and is not served to this one.
        assertTrue(AppHost.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).contains("订单不存在")), 10));
        assertFalse(AppHost.screenText(other).contains("钢琴即兴伴奏"));
    }

    /** From the detail: all comments (a reply is posted and stored) and all supporters. */
    @Test
    public void commentsAndSupporters() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PFClassDetailActivity detail = detail(1);
        ((PFStyleTitle) detail.findViewById(R.id.support_title)).performClick();
        Activity supporters = AppHost.follow(detail).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(supporters).contains("李同学"), 10));

        ((PFStyleTitle) detail.findViewById(R.id.support_title2)).performClick();
        Activity comments = AppHost.follow(detail).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(comments).contains("讲得很清楚"), 10));
        ListView list = AppHost.first(comments.findViewById(R.id.lv_content), ListView.class);
        // Clicking the first comment makes it the reply target, so the text sent next is posted as
        // a reply and shown with the reply prefix.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((EditText) comments.findViewById(R.id.comment_message)).setText("同感");
        comments.findViewById(R.id.comment_send_btn).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(comments).contains("回复 李同学 : 同感"), 10));
        // The list is fetched with no account; the newest comment comes first, so index 0 is the
        // reply just sent, with parent_id 1.
        JSONObject listed = new JSONObject(AppHost.call("/service/weike/comments?id=1&page=1&size=20&time=0", null, null));
        assertEquals("1", listed.getJSONArray("comments").getJSONObject(0).getString("parent_id"));
    }

    /** Orders: the student's list leads to an order; the teacher's classes lead to who signed up. */
    @Test
    public void studentAndTeacherOrders() throws Exception {
        AppHost.signIn("13800000003", "123456");
        // The student's list shows both classes, one of them with a 99.00 total marked paid.
        PFWeikeTradesActivity trades = AppHost.launch(PFWeikeTradesActivity.class, PFWeikeTradesActivity.createIntent(RuntimeEnvironment.getApplication())).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(trades).contains("钢琴即兴伴奏"), 10));
        assertTrue(AppHost.screenText(trades).contains("乐理入门微课"));
        assertTrue(AppHost.screenText(trades).contains("总价: 99.00元\n已付款"));

        // As the teacher, the classes sit in a list under the pager; row 1 opens that class's
        // sign-ups, where one person is listed.
        AppHost.signIn("13800000002", "123456");
        PFWeikeTradesActivity teacher = AppHost.launch(PFWeikeTradesActivity.class, PFWeikeTradesActivity.createIntent(RuntimeEnvironment.getApplication())).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(teacher).contains("乐理入门微课"), 10));
        ListView classes = AppHost.first(teacher.findViewById(R.id.pager), ListView.class);
        classes.performItemClick(classes.getChildAt(1), 1, 0);
        Activity signUps = AppHost.follow(teacher).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(signUps).contains("李同学"), 10));
        assertTrue(AppHost.screenText(signUps).contains("报名的人(1)"));
    }

    /** The page shown once a class is paid for (never reached here: payment stand-ins answer unpaid) opens the class group and the order. */
    @Test
    public void successPageEntersTheClassAndShowsTheOrder() throws Exception {
        AppHost.signIn("13800000003", "123456");
        // The extras for the success page are built from the server's class JSON: Gson decodes the
        // class into its Bean and the options into the concert detail's OptionsBean.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JSONObject weike = new JSONObject(AppHost.call("/service/weike?id=1", null, null));
        PFClassDetailActivity.Bean bean = gson.fromJson(weike.getJSONObject("weike").toString(), PFClassDetailActivity.Bean.class);
        com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity.OptionsBean options = gson.fromJson(
                weike.getJSONObject("options").toString(), com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity.OptionsBean.class);
        PFParticpationSuccessActivity success = AppHost.launch(PFParticpationSuccessActivity.class,
                PFParticpationSuccessActivity.getStartIntent(RuntimeEnvironment.getApplication(), bean, options, 1)).get();
        assertTrue(AppHost.screenText(success).contains("你已成功报名了《乐理入门微课》"));
        Button back = (Button) success.findViewById(R.id.back_button);
        // The back button's label changes to entering the class only after loading, so the test
        // waits for it before clicking, and the click starts the group screen with its group id.
        assertTrue(AppHost.await(() -> back.getText().toString().equals("进入班级"), 10));
        back.performClick();
        assertEquals("g800100000001", shadowOf(success).getNextStartedActivity().getStringExtra("groupId"));

        // A second launch exercises the text button, which opens the order detail showing the
        // order number.
        PFParticpationSuccessActivity again = AppHost.launch(PFParticpationSuccessActivity.class,
                PFParticpationSuccessActivity.getStartIntent(RuntimeEnvironment.getApplication(), bean, options, 1)).get();
        again.findViewById(R.id.text_button).performClick();
        Activity order = AppHost.follow(again).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(order).contains("20240306100000001"), 10));
    }

    /** The teacher's view of a class that is gone: its header does nothing. */
    @Test
    public void teacherViewOfAGoneClassStaysOpenWhenItsHeaderIsTapped() throws Exception {
        // Class 999 doesn't exist on the server.
        PFWeikeTeacherDetailActivity screen = AppHost.launch(PFWeikeTeacherDetailActivity.class,
                PFWeikeTeacherDetailActivity.createIntentForId(RuntimeEnvironment.getApplication(), 999)).get();
        // The condition never holds, so this wait runs to its full limit and only gives the failed
        // load time to settle.
        AppHost.await(() -> false, 2);
        ListView list = AppHost.first(screen.getWindow().getDecorView(), ListView.class);
        // Tapping the header row of the missing class neither finishes the screen nor starts
        // another activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(screen.isFinishing());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
