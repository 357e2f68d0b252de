/*
 * Robolectric tests drive the personal page through AppHost: each test starts the app, usually
 * signs in, launches the page for a user id, then polls with AppHost.await until the screen text
 * or a view's visibility settles, because the page loads its data asynchronously. The static
 * helpers find, tap, shows and row are also used by other test classes. tap searches the
 * activity's views first and then the latest shown dialog, and row climbs from a matched text to
 * its RecyclerView row. Every follow or black change is checked on screen and again through direct
 * service calls, so the test fails if the UI changes without the server.
 */
package com.jalritec.ychmusic.activity3.personal;

import static com.jalritec.ychmusic.activity2.ShopGoodsTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.StaticGridView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFBlackListActivity;
import com.jalritec.ychmusic.activity2.PFFollowedActivity;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A user's personal page: profile, dynamics by kind, info and photos, follow, black and pinning. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    @Before
    public void setUp() throws Exception {
        // Only the app start is shared; each test signs in, or stays a visitor, as its case needs.
        AppHost.appStarted();
    }

    static PersonalInfoActivity open(int userId, String nickname) {
        // The intent comes from the activity's own buildIntent, so the extras match what the page
        // reads; get() returns the activity before its data arrives.
        return AppHost.launch(PersonalInfoActivity.class, PersonalInfoActivity.buildIntent(RuntimeEnvironment.getApplication(), userId, nickname)).get();
    }

    public static boolean shows(Activity screen, String text) throws InterruptedException {
        // Returns the wait's outcome instead of asserting, so callers decide; false means the text
        // never appeared within the limit of 10 given to AppHost.await.
        return AppHost.await(() -> AppHost.screenText(screen).contains(text), 10);
    }

    /** The shown view under the given one whose text is the given text, or null. */
    public static View find(View view, String text) {
        // A view that is not VISIBLE is skipped with its whole subtree, so text in hidden tabs or
        // gone rows is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact, not a substring, and contentEquals compares the CharSequence
        // directly, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first in child order and the first hit wins, so when two shown views
        // carry the same text, the one earlier in the tree is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps what shows the text, once it shows: on the screen, else in the dialog shown last. */
    public static void tap(Activity screen, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the matched view out, since a lambda may only
        // capture effectively final locals.
        View[] found = new View[1];
        assertTrue(text, AppHost.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            found[0] = find(screen.getWindow().getDecorView(), text);
            // The dialog is searched only when nothing on the screen matched and the dialog still
            // shows, so a screen label beats a dialog button with the same text.
            if (found[0] == null && dialog != null && dialog.isShowing()) {
                found[0] = find(dialog.getWindow().getDecorView(), text);
            }
            return found[0] != null;
        }, 10));
        // The click runs after the assertion, so a text that never shows fails with the text as
        // the message rather than on a null view.
        found[0].performClick();
    }

    static JSONObject friendship(int userId, int toUserId) throws Exception {
        // The call is signed with the shared account manager, and the returned friendship object
        // holds flags such as user_follow and user_blacklist, which the tests compare as the
        // strings "1" and "0".
        return new JSONObject(AppHost.call("/service/call/permission?userId=" + userId + "&toUserId=" + toUserId, null,
                AccountInfoManager.sharedManager())).getJSONObject("friendship");
    }

    @Test
    public void teacherPageShowsProfileDynamicsByKindAndInfo() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PersonalInfoActivity page = open(2, "王老师");
        // The header is matched as one newline-joined block, so its field order and exact
        // formatting are part of the check.
        assertTrue(shows(page, "王老师\n关注 1\n粉丝 1\n4.5\n￥80~150/课时\n"));
        assertTrue(shows(page, "周末公开课：如何练好音阶"));
        // The followed mark must show at once, so the signed-in account already follows this user
        // in the service's data.
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_followed).getVisibility());

        page.findViewById(R.id.rb_work).performClick();
        // Waiting for the first tab's item to vanish ensures the next check reads the works list
        // rather than a stale mix of both tabs.
        assertTrue(AppHost.await(() -> !AppHost.screenText(page).contains("周末公开课"), 10));
        assertTrue(shows(page, "月光奏鸣曲 第一乐章"));
        page.findViewById(R.id.rb_lesson).performClick();
        assertTrue(shows(page, "钢琴基础二十讲"));
        assertFalse(AppHost.screenText(page).contains("月光奏鸣曲"));
        page.findViewById(R.id.rb_question).performClick();
        // This user has no items of the question kind, so the list's empty text is expected.
        assertTrue(shows(page, "还没有动态"));

        page.findViewById(R.id.rb_info).performClick();
        assertTrue(shows(page, "钢琴教师，教龄十年"));
        String info = AppHost.screenText(page);
        // The whole screen text is the assertion message, so a failure shows what the info tab
        // actually rendered.
        assertTrue(info, info.contains("上海") && info.contains("好友") && info.contains("个人简介") && info.contains("50约豆/分钟"));
    }

    @Test
    public void photosOfAProfileShowOnItsInfoTab() throws Exception {
        // No sign-in here, so the profile and its photos must load for a visitor.
        PersonalInfoActivity page = open(4, "赵同学");
        assertTrue(shows(page, "赵同学"));
        page.findViewById(R.id.rb_info).performClick();
        assertTrue(shows(page, "个性签名"));
        StaticGridView photos = page.findViewById(R.id.gv_photo);
        // The grid adapter's items are compared as strings; exactly one is expected, equal to
        // "104".
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals("104", photos.getAdapter().getItem(0));
    }

    @Test
    public void followAndUnfollowFromThePageShowInTheListsAndFriends() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PersonalInfoActivity page = open(3, "李同学");
        View follow = page.findViewById(R.id.iv_follow);
        // Before the follow, only the follow button shows; the follow and followed views replace
        // each other.
        assertTrue(AppHost.await(() -> follow.getVisibility() == View.VISIBLE && page.findViewById(R.id.iv_followed).getVisibility() == View.GONE, 10));
        follow.performClick();
        assertTrue(AppHost.await(() -> page.findViewById(R.id.iv_followed).getVisibility() == View.VISIBLE, 10));
        assertEquals(View.GONE, follow.getVisibility());
        // The follow must reach the server, not just flip the buttons.
        assertEquals("1", friendship(1, 3).getString("user_follow"));
        JSONObject friends = new JSONObject(AppHost.call("/service/friendship/friends?userId=1&page=1&size=20", null, null));
        assertEquals(2, friends.getInt("friendsNum"));

        // The followed list opens while the page stays alive, so the later unfollow on the page
        // must update this already open list without a relaunch.
        PFFollowedActivity followed = AppHost.launch(PFFollowedActivity.class, null).get();
        assertTrue(shows(followed, "李同学"));

        page.findViewById(R.id.iv_followed).performClick();
        assertTrue(AppHost.await(() -> follow.getVisibility() == View.VISIBLE, 10));
        assertEquals("0", friendship(1, 3).getString("user_follow"));
        // The list drops the unfollowed user on its own and keeps the other followed user.
        assertTrue(AppHost.await(() -> !AppHost.screenText(followed).contains("李同学"), 10));
        assertTrue(AppHost.screenText(followed).contains("王老师"));
    }

    @Test
    public void blackAndUnblackFromThePageAndTheBlackList() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PersonalInfoActivity page = open(3, "李同学");
        assertTrue(shows(page, "李同学"));
        // tv_right opens the page's action menu; tap then finds the menu item and the confirm
        // button wherever they show.
        page.findViewById(R.id.tv_right).performClick();
        tap(page, "拉黑");
        tap(page, "确定");
        // A blacked user's page hides its whole follow area rl_follow, buttons included.
        assertTrue(AppHost.await(() -> page.findViewById(R.id.rl_follow).getVisibility() == View.GONE, 10));
        assertEquals("1", friendship(1, 3).getString("user_blacklist"));

        // The black list stays open while the page unblacks, so it must refresh by itself.
        PFBlackListActivity blacks = AppHost.launch(PFBlackListActivity.class, null).get();
        assertTrue(shows(blacks, "李同学"));
        page.findViewById(R.id.tv_right).performClick();
        // Unblacking needs no confirm step, unlike blacking.
        tap(page, "取消拉黑");
        assertTrue(AppHost.await(() -> page.findViewById(R.id.rl_follow).getVisibility() == View.VISIBLE, 10));
        assertTrue(AppHost.await(() -> !AppHost.screenText(blacks).contains("李同学"), 10));
        assertEquals("0", friendship(1, 3).getString("user_blacklist"));

        page.findViewById(R.id.tv_right).performClick();
        tap(page, "拉黑");
        tap(page, "确定");
        assertTrue(shows(blacks, "李同学"));
        // A long press on the list row is the black list's own remove path, confirmed with a
        // different button text than the page menu uses.
        row(blacks, "李同学").performLongClick();
        tap(blacks, "确认");
        assertTrue(AppHost.await(() -> !AppHost.screenText(blacks).contains("李同学"), 10));
        assertEquals("0", friendship(1, 3).getString("user_blacklist"));
    }

    /** The row of a list that shows the text. */
    public static View row(Activity screen, String text) {
        // The text must show inside a RecyclerView row: the loop ends only at a direct child of a
        // RecyclerView, and that child is returned.
        View view = find(screen.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aVisitorMustSignInToFollowAndABlackedUserCantFollow() throws Exception {
        PersonalInfoActivity page = open(3, "李同学");
        assertTrue(shows(page, "李同学"));
        // As a visitor, tapping follow starts the phone login screen instead of calling the follow
        // service.
        page.findViewById(R.id.iv_follow).performClick();
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The other account blacks the first one from its own page; the first account then signs
        // back in and tries to follow.
        AppHost.signIn("13800000003", "123456");
        PersonalInfoActivity mine = open(1, "小明");
        assertTrue(shows(mine, "小明"));
        mine.findViewById(R.id.tv_right).performClick();
        tap(mine, "拉黑");
        tap(mine, "确定");
        assertTrue(AppHost.await(() -> mine.findViewById(R.id.rl_follow).getVisibility() == View.GONE, 10));

        AppHost.signIn("13800000001", "123456");
        PersonalInfoActivity blacked = open(3, "李同学");
        View follow = blacked.findViewById(R.id.iv_follow);
        assertTrue(AppHost.await(() -> follow.getVisibility() == View.VISIBLE, 10));
        follow.performClick();
        // The service refuses the follow and its message shows in a dialog, while user_follow
        // stays "0".
        assertTrue(AppHost.await(() -> dialogText().contains("对方已将你拉黑，无法关注"), 10));
        assertEquals("0", friendship(1, 3).getString("user_follow"));
    }

    @Test
    public void theOwnerPinsADynamicToTheTopOfTheirPage() throws Exception {
        AppHost.signIn("13800000002", "123456");
        PersonalInfoActivity page = open(2, "王老师");
        assertTrue(shows(page, "月光奏鸣曲 第一乐章"));
        // On one's own page, the follow area and the ask-question entry are both hidden.
        assertEquals(View.GONE, page.findViewById(R.id.rl_follow).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_question).getVisibility());
        // tv_option is looked up inside the matched row, so the menu opens for that item and not
        // for the first row in the list.
        row(page, "月光奏鸣曲 第一乐章").findViewById(R.id.tv_option).performClick();
        tap(page, "置顶推荐");
        assertTrue(AppHost.await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 10));

        ((AutoSwipeRefreshLayout) page.findViewById(R.id.srl_content)).autoRefresh();
        assertTrue(shows(page, "置顶推荐\n# 练琴打卡\n月光奏鸣曲 第一乐章\n"));
        row(page, "月光奏鸣曲 第一乐章").findViewById(R.id.tv_option).performClick();
        tap(page, "取消置顶");
        // Both toasts have the same text, so only the count of 2 tells the unpin's toast from the
        // pin's.
        assertTrue(AppHost.await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 2, 10));
        JSONObject first = new JSONObject(AppHost.call("/service/personal/topic?id=2&page=1&size=20&time=0", null, null))
                .getJSONArray("datas").getJSONObject(0);
        // Joining the two fields into one string lets one assert report both: the first item of
        // the owner's list must now be unpinned, with top_user "0" and data id "4".
        assertEquals("0 4", first.getString("top_user") + " " + first.getJSONObject("data").getString("id"));
    }
}
