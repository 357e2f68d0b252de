package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.fragment.LessonFragment;
import com.jalritec.ychmusic.fragment.MineFragment;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The splash, the main screen's four tabs, the dynamics feed and the mine tab against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As AppHost.appStarted, keeping the server so a test can set up its data.
     */
    public static Server started() throws Exception {
        return AppHost.appStarted();
    }

    static ActivityController<MainActivity> mainOnTab(int tab) {
        return AppHost.launch(MainActivity.class, new Intent().putExtra("fragment", tab));
    }

    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !fragment.isHidden()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The feed list of one page of the dynamics tab (0 recommended, 1 followed). */
    static RecyclerView feed(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.pager_dynamics);
        for (Fragment fragment : shown(main, DynamicsFragment.class).getChildFragmentManager().getFragments()) {
            if (fragment instanceof MusicHotFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("type") == (page == 0 ? 1 : 3)) {
                return fragment.getView().findViewById(R.id.rlist);
            }
        }
        return null;
    }

    /** The ids of the first rows of a feed list, as the adapter holds them. */
    static String ids(RecyclerView list, int count) {
        StringBuilder ids = new StringBuilder();
        for (Object row : ((RecyclerHeaderFooterAdapter<?>) list.getAdapter()).getData().subList(0, count)) {
            ids.append(ids.length() > 0 ? "," : "").append(((DynamicTopicBean) row).id);
        }
        return ids.toString();
    }

    static int rows(RecyclerView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount() - 1;
    }

    @Test
    public void splashLeadsToMainScreenWhoseFourTabsShowTheServersContent() throws Exception {
        started();
        AppHost.signIn("13800000001", "123456");
        ActivityController<PFLoadingActivity> splash = AppHost.launch(PFLoadingActivity.class, null);
        assertTrue(AppHost.await(() -> splash.get().isFinishing(), 10));
        MainActivity main = (MainActivity) AppHost.follow(splash.get()).get();
        assertTrue(AppHost.await(() -> shown(main, LessonFragment.class) != null && main.currentIndex == 0, 5));
        assertTrue(main.findViewById(R.id.iv_study).isSelected());
        // the system configuration came from the server: its pay model and open cities are kept
        assertTrue(AppHost.await(() -> AccountInfoManager.sharedManager().getPayMode() == 1, 5));
        assertTrue(AccountInfoManager.sharedManager().getOpenLocationWithCities().contains("杭州"));
        // each tab opens on what the server holds: lessons, discovery sections, the feed, the signed-in user
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("钢琴入门第一课"), 10));
        main.findViewById(R.id.iv_discovery).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("热门话题"), 10));
        main.findViewById(R.id.iv_dynamic).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("月光奏鸣曲 第一乐章"), 10));
        main.findViewById(R.id.iv_mine).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("小明"), 10));
    }

    @Test
    public void tabsSwitchAndKeepTheirState() throws Exception {
        started();
        ActivityController<MainActivity> controller = mainOnTab(0);
        MainActivity main = controller.get();
        main.findViewById(R.id.iv_dynamic).performClick();
        AppHost.await(() -> shown(main, DynamicsFragment.class) != null, 5);
        DynamicsFragment dynamics = shown(main, DynamicsFragment.class);
        main.findViewById(R.id.button_two).performClick();
        ViewPager pager = main.findViewById(R.id.pager_dynamics);
        assertEquals(1, pager.getCurrentItem());

        main.findViewById(R.id.iv_mine).performClick();
        assertTrue(AppHost.await(() -> shown(main, MineFragment.class) != null, 5));
        assertTrue(dynamics.isHidden());
        assertTrue(main.findViewById(R.id.iv_mine).isSelected());
        assertFalse(main.findViewById(R.id.iv_dynamic).isSelected());

        // back on the dynamics tab: the same fragment, still on the followed page
        main.findViewById(R.id.iv_dynamic).performClick();
        AppHost.await(() -> !dynamics.isHidden(), 5);
        assertSame(dynamics, shown(main, DynamicsFragment.class));
        assertEquals(1, pager.getCurrentItem());

        // a recreated main screen reopens the tab it showed
        controller.recreate();
        assertEquals(2, controller.get().currentIndex);
        assertNotNull(shown(controller.get(), DynamicsFragment.class));
    }

    @Test
    public void dynamicsFeedListsAndPages() throws Exception {
        Server server = started();
        for (int i = 0; i < 21; i++) {
            JsonObject talk = JsonParser.parseString("{\"origin\":\"talk\",\"user_id\":3,\"data\":{\"content\":\"练琴打卡第"
                    + (i + 1) + "天\",\"view_num\":\"1\",\"create_time\":\"2024-03-01 08:00:00\"}}").getAsJsonObject();
            server.store.add("dynamics", talk);
        }
        AppHost.signIn("13800000001", "123456");
        MainActivity main = mainOnTab(2).get();
        RecyclerView hot = AppHost.await(() -> rows(feed(main, 0)) >= 20, 10) ? feed(main, 0) : null;
        assertEquals(20, rows(hot));
        // hottest first (views and likes): the played work of 王老师, his album, his talk, then the others
        assertEquals("1,3,4,2", ids(hot, 4));
        assertTrue(AppHost.screenText(main).contains("# 练琴打卡"));

        // scrolling to the end loads the second page, cut at the first page's time: a talk posted
        // since then waits for the next refresh
        server.store.add("dynamics", JsonParser.parseString("{\"origin\":\"talk\",\"user_id\":3,\"data\":{\"content\":\"刚刚发布\",\"view_num\":\"0\",\"create_time\":\""
                + java.time.LocalDateTime.now(java.time.ZoneId.of("Asia/Shanghai")).plusMinutes(1).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\"}}").getAsJsonObject());
        assertTrue(AppHost.await(() -> {
            hot.scrollBy(0, 3000);
            return rows(hot) >= 25;
        }, 10));
        AppHost.await(() -> false, 1);
        assertEquals(25, rows(hot));

        // the followed page lists only the users 小明 follows (王老师), newest first
        main.findViewById(R.id.button_two).performClick();
        assertTrue(AppHost.await(() -> rows(feed(main, 1)) == 3, 10));
        assertEquals("4,1,3", ids(feed(main, 1), 3));
    }

    @Test
    public void followedFeedNeedsALogin() throws Exception {
        started();
        MainActivity main = mainOnTab(2).get();
        AppHost.await(() -> rows(feed(main, 0)) > 0, 10);
        main.findViewById(R.id.button_two).performClick();
        assertTrue(AppHost.await(() -> "加载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(0, rows(feed(main, 1)));
    }

    @Test
    public void mineTabShowsTheSignedInUserFromTheServer() throws Exception {
        Server server = started();
        AppHost.signIn("13800000002", "123456");
        // changed on the server since the sign-in: the tab's first load brings it
        server.store.find("users", "id", 2).addProperty("nickname", "王老师（钢琴）");
        MainActivity main = mainOnTab(3).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("王老师（钢琴）"), 10));
        String text = AppHost.screenText(main);
        assertTrue(text.contains("编辑个人资料"));
        assertTrue(text.contains("您已是尊享会员"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_verified).getVisibility());
        assertTrue(AccountInfoManager.sharedManager().isTeacher());
        // the profile row opens the edit screen with the teacher's subjects
        main.findViewById(R.id.rl_user_info).performClick();
        com.jalritec.model.UserBean edited = shadowOf(main).getNextStartedActivity().getParcelableExtra("data");
        assertEquals("钢琴,乐理", edited.teacher.teach_tags);
    }

    @Test
    public void mineTabAsksAGuestToLogIn() throws Exception {
        started();
        MainActivity main = mainOnTab(3).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("请登录"), 5));
        main.findViewById(R.id.rl_order).performClick();
        assertEquals(PFPhoneLoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
