/*
 * Exercises the course-order flow with two seeded accounts, switching between them with signIn
 * inside a test, and checks each screen action by reading the order back through order() as
 * whoever is signed in. The seeded orders are used by id: 1 waits for the teacher, 2 is accepted,
 * 3 is paid, 4 is expired. Two tests expect a new booking to be id 5, so each relies on the seeded
 * orders starting afresh. detail() opens the order screen and returns once a status text shows;
 * button(), rate() and cancelButton() then reach the status row's action button, its stars and the
 * header's right button.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Course orders: a student books a teacher's course, the teacher accepts it, either side remarks,
 * the teacher grades the lesson, the student grades and pays it from the balance, and books again.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseOrdersTest {
    static final String STUDENT = "13800000001";
    static final String TEACHER = "13800000002";

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * Returns the order's courseTrade object as read by the signed-in account; for someone outside
     * the order the server answers with an error instead, which is why the last rule check goes
     * through post().
     */
    static JSONObject order(int id) throws Exception {
        return new JSONObject(AppHost.call("/service/course_trade?id=" + id, null, AccountInfoManager.sharedManager())).getJSONObject("courseTrade");
    }

    /**
     * Returns the raw response text; reads pass a null body, and the rule checks match on the
     * error text inside it.
     */
    static String post(String path, String body) throws Exception {
        return AppHost.call(path, body, AccountInfoManager.sharedManager());
    }

    /** The order's detail screen, once its status row is shown. */
    static PFOrderDetailActivity detail(int id, String shown) throws Exception {
        // The status text awaited doubles as a check of the state reached, such as 完成上课 for an
        // accepted order seen by the teacher.
        PFOrderDetailActivity detail = AppHost.launch(PFOrderDetailActivity.class,
                PFOrderDetailActivity.newIntentForOrderId(RuntimeEnvironment.getApplication(), id)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains(shown), 10));
        return detail;
    }

    /**
     * The single action button of the status row: depending on status and side, it accepts,
     * finishes with a grade, pays, grades or books again in the tests below.
     */
    static Button button(Activity screen) {
        return screen.findViewById(R.id.button_sure);
    }

    /** Sets the stars of the status row (the user cell above it has a rating bar of its own). */
    static void rate(Activity screen, int stars) {
        ((RatingBar) ((View) button(screen).getParent()).findViewById(R.id.room_ratingbar)).setRating(stars);
    }

    /**
     * The header's right button cancels; it is hidden for the teacher on an open order and once an
     * order is cancelled.
     */
    static Button cancelButton(Activity screen) {
        return ((PFHeader) screen.findViewById(R.id.chatlist_header)).getmRightBtn();
    }

    @Test
    public void aStudentBooksACourseAndCancelsIt() throws Exception {
        AppHost.signIn(STUDENT, "123456");
        PFLessonDetailActivity lesson = AppHost.launch(PFLessonDetailActivity.class,
                PFLessonDetailActivity.createIntentByIds(RuntimeEnvironment.getApplication(), 2, 2)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(lesson).contains("乐理小班课"), 10));
        lesson.onMeet();
        lesson.onMeet();
        assertTrue(AppHost.await(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast()), 10));

        Activity detail = AppHost.follow(lesson).get();
        // A new order shows a countdown under 24 hours, so during its first minute it reads 23:59
        // followed by seconds; matching up to the colon leaves the seconds free.
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("剩余时间 23:59:"), 10));
        String shown = AppHost.screenText(detail);
        assertTrue(shown, shown.contains("乐理小班课\n80\n查看资料\n王老师\n"));
        assertTrue(shown.contains("等待老师接单"));
        // A booking starts at ORDER; the student's cancel below turns it to CANCELED, unlike the
        // teacher's cancel in the rule test, which gives REJECTED.
        assertEquals("ORDER", order(5).getString("status"));

        cancelButton(detail).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("订单已取消"), 10));
        // the button goes once the order is read again
        assertTrue(AppHost.await(() -> cancelButton(detail).getVisibility() == View.GONE, 10));
        assertEquals("CANCELED", order(5).getString("status"));
    }

    @Test
    public void theTeacherAcceptsAnOrderAndReadsTheStudentsRemark() throws Exception {
        AppHost.signIn(TEACHER, "123456");
        PFOrderDetailActivity detail = detail(1, "学生已下单，请确认");
        String shown = AppHost.screenText(detail);
        assertTrue(shown, shown.contains("小明\n"));
        assertTrue(shown.contains("学生留言\n希望周末上课\n"));
        // only the student may cancel
        assertEquals(View.GONE, cancelButton(detail).getVisibility());

        // On an order waiting for the teacher, the button accepts it.
        button(detail).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("完成上课"), 10));
        assertEquals("ACCEPTED", order(1).getString("status"));

        // the teacher answers with a remark of their own, which the student then reads
        EditText remark = detail.findViewById(R.id.remark2).findViewById(R.id.item_content);
        // The spaces around the remark are sent as typed; the student's screen later shows it
        // without them.
        remark.setText("  周六上午九点  ");
        detail.findViewById(R.id.remark2).findViewById(R.id.left_button).performClick();
        assertTrue(AppHost.await(() -> "发送留言成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        // Switching to the student and reopening order 1 shows the teacher's remark under its own
        // heading.
        AppHost.signIn(STUDENT, "123456");
        assertTrue(AppHost.screenText(detail(1, "老师留言")).contains("老师留言\n周六上午九点\n"));
    }

    @Test
    public void afterTheLessonBothGradeAndTheStudentPaysFromTheBalance() throws Exception {
        // the teacher finishes the accepted lesson with a grade
        AppHost.signIn(TEACHER, "123456");
        PFOrderDetailActivity taught = detail(2, "完成上课");
        // The button stays disabled until stars are set; after rate() the click goes through.
        assertFalse(button(taught).isEnabled());
        rate(taught, 4);
        button(taught).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(taught).contains("对方未评星"), 10));
        assertEquals("4", order(2).getString("teacher_grade"));
        // The teacher's grade is stored, but the order stays ACCEPTED while the student has not
        // yet graded and paid.
        assertEquals("ACCEPTED", order(2).getString("status"));

        // the student's balance (35.5) doesn't cover the price (80): nothing is paid
        AppHost.signIn(STUDENT, "123456");
        PFOrderDetailActivity learnt = detail(2, "确认支付");
        rate(learnt, 5);
        // Paying carries the student's grade, as the pay request bodies in the rule test show, so
        // the refused payment leaves user_grade at 0 along with the status and the balance.
        button(learnt).performClick();
        assertTrue(AppHost.await(() -> ShopGoodsTest.dialogText().contains("余额不足，请先充值"), 10));
        assertEquals("ACCEPTED", order(2).getString("status"));
        assertEquals("0", order(2).getString("user_grade"));
        assertEquals(35.5, new JSONObject(post("/api/user?userId=1", null)).getJSONObject("userProperty").getDouble("rmb"), 0.001);

        // a lesson the student has paid and graded: the teacher grades it too, and it is finished
        AppHost.signIn(TEACHER, "123456");
        PFOrderDetailActivity paid = detail(3, "评分");
        rate(paid, 3);
        button(paid).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(paid).contains("对方评星"), 10));
        // With both grades in, order 3 becomes FINISHED.
        assertEquals("FINISHED", order(3).getString("status"));
    }

    @Test
    public void aStudentBooksAPaidLessonAgain() throws Exception {
        AppHost.signIn(STUDENT, "123456");
        PFOrderDetailActivity paid = detail(3, "再次预约");
        // In this test's data the teacher has not graded order 3, so the status row shows no stars
        // from the other side.
        assertTrue(AppHost.screenText(paid).contains("对方未评星"));
        button(paid).performClick();
        assertTrue(AppHost.await(() -> "新订单已生成".equals(ShadowToast.getTextOfLatestToast()), 10));
        Activity renewal = AppHost.follow(paid).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(renewal).contains("等待老师接单"), 10));
        // The renewal is read as a new order, id 5, back at ORDER for course 1 at price 150.
        JSONObject order = order(5);
        assertEquals("ORDER", order.getString("status"));
        assertEquals("150", order.getString("price"));
        assertEquals("1", order.getString("course_id"));
    }

    @Test
    public void theOrderListsShowEachSidesOrdersAndOpenTheirDetail() throws Exception {
        AppHost.signIn(STUDENT, "123456");
        // false asks for the student's side of the list; the teacher's list below passes true.
        Activity mine = AppHost.launch(PFOrderActivity.class, PFOrderActivity.createIntent(RuntimeEnvironment.getApplication(), false, null)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(mine).contains("已过期"), 10));
        String list = AppHost.screenText(mine);
        assertTrue(list, list.contains("上课评星\n2024年3月12日 \n钢琴一对一\n需要确认\n价格：\n150\n"));
        assertTrue(list.contains("乐理小班课\n进行中\n"));
        assertTrue(list.contains("钢琴一对一\n已支付\n价格：\n14.5\n"));
        assertTrue(list.contains("钢琴一对一\n已过期\n"));
        ListView rows = AppHost.first(mine.findViewById(R.id.container), ListView.class);
        // Position 2 of the list is an order awaiting payment, whose detail shows the pay button.
        rows.performItemClick(null, 2, 0);
        Activity detail = AppHost.follow(mine).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("确认支付"), 10));

        // the teacher's list: the tabs of both sides; the teacher's side shows the stars given
        AppHost.signIn(TEACHER, "123456");
        Activity teaching = AppHost.launch(PFOrderActivity.class, PFOrderActivity.createIntent(RuntimeEnvironment.getApplication(), true, null)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(teaching).contains("需要确认"), 10));
        View tab = ((ViewGroup) teaching.findViewById(R.id.pager)).getChildAt(0);
        assertTrue(AppHost.screenText(teaching).contains("教学评星"));
        // The first tab's rating bar shows the 5 stars given.
        assertEquals(5f, ((RatingBar) tab.findViewById(R.id.room_ratingbar)).getRating(), 0.01);
    }

    @Test
    public void theServerKeepsTheOrderRules() throws Exception {
        // the student can't accept, nor see another's list; the teacher declines
        AppHost.signIn(STUDENT, "123456");
        // Each rule is checked by the error text in the response to a direct request, bypassing
        // the screens.
        assertTrue(post("/service/course_trade/accept", "{\"id\":1}").contains("只有老师可以接单"));
        assertTrue(post("/service/course_trade/records?teacherId=2&page=1&size=20", null).contains("只能查看自己的订单"));
        assertTrue(post("/service/course_trade/grade", "{\"id\":2,\"userGrade\":5}").contains("现在还不能评星"));
        AppHost.signIn(TEACHER, "123456");
        assertTrue(post("/service/course_trade/accept", "{\"id\":4}").contains("订单已过期"));
        assertTrue(post("/service/course_trade/pay", "{\"id\":2,\"userGrade\":5}").contains("只有学生可以付款"));
        assertTrue(post("/service/course_trade/grade", "{\"id\":2,\"teacherGrade\":0}").contains("请先评星"));
        // The teacher's cancel of a waiting order succeeds with errorCode 0 and leaves the order
        // REJECTED.
        assertTrue(post("/service/course_trade/cancel", "{\"id\":1}").contains("\"errorCode\":0"));
        assertEquals("REJECTED", order(1).getString("status"));
        // a closed order takes no remark, can't be cancelled again, nor booked again
        assertTrue(post("/service/course_trade/remark", "{\"id\":1,\"teacherRemark\":\"抱歉\"}").contains("订单已结束，不能再留言"));
        assertTrue(post("/service/course_trade/cancel", "{\"id\":1}").contains("不能取消"));
        AppHost.signIn(STUDENT, "123456");
        assertTrue(post("/service/course_trade/renewal", "{\"id\":1}").contains("该订单不能再次预约"));
        // someone outside the order doesn't see it
        AppHost.signIn("13800000003", "123456");
        // A third account reading order 1 gets the same answer as for a missing order.
        assertTrue(post("/service/course_trade?id=1", null).contains("订单不存在"));
    }
}
