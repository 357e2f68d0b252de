/*
 * Robolectric tests for the work lists. The newest list is reached through the discovery screen's
 * works tab or hosted directly, and the followed list is hosted on a plain screen. They check item
 * counts, the order of authors, opening a work, cover URLs with escaped names, and paging and
 * refresh. Data comes from the AppHost store, which some tests change before the list loads.
 */
package com.jalritec.ychmusic.activity3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryFragment;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The work lists: newest (the works tab of the discovery screen) and the followed users' works. */
@RunWith(RobolectricTestRunner.class)
public class MusicListsTest {
    /** Shows a fragment on a plain screen, as the screens that hold it do. */
    static FragmentActivity host(Fragment fragment) {
        // A plain FragmentActivity hosts the fragment with no behaviour of its own.
        FragmentActivity host = AppHost.launch(FragmentActivity.class, null).get();
        // commitNow attaches the fragment synchronously, so its views exist when the host is
        // returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void newestWorksAreListedAndOpen() throws Exception {
        AppHost.appStarted();
        PFDiscoveryFragment screen = AppHost.launch(PFDiscoveryFragment.class, null).get();
        // Selecting the second tab directly, with no group, switches to the works tab.
        screen.onCheckedChanged(null, R.id.button_two);
        AppHost.await(() -> false, 1);
        // The works list is the first MusicFragment the screen's fragment manager holds.
        Fragment works = screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MusicFragment).findFirst().get();
        RecyclerView list = (RecyclerView) works.getView().findViewById(R.id.rlist);
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12, 10));
        // Authors are expected in this order and repeat across works.
        assertTrue(AppHost.screenText(screen).contains("王老师\n李同学\n小明\n王老师"));
        // The item at position 1 is expected to open work 602 through its musicId extra.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(602, opened.getIntExtra("musicId", 0));
    }

    @Test
    public void aCoverAddressWithAnEscapedNameIsListed() throws Exception {
        AppHost.appStarted();
        for (JsonObject work : AppHost.store().list("musics")) {
            // Rewrites every work's cover to a local address with a percent-escaped file name and
            // a per-work query.
            work.addProperty("img_url", "http://127.0.0.1/%E5%B0%81%E9%9D%A2.jpg?id=" + work.get("id"));
        }
        // An empty argument gives the newest list.
        FragmentActivity screen = host(MusicFragment.newInstance(""));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 12, 10));
        assertTrue(AppHost.screenText(screen).contains("王老师\n李同学"));
    }

    @Test
    public void followedUsersWorksOrRecommendations() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        FragmentActivity screen = host(new MusicAttentionFragment());
        // Waits for one of the expected works, so the whole list has loaded before it is checked.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("乐理入门：音阶"), 10));
        String shown = AppHost.screenText(screen);
        assertTrue(shown.contains("月光奏鸣曲 第一乐章"));
        // Works of users who are not followed must not appear.
        assertFalse(shown.contains("小星星变奏曲") || shown.contains("渔舟唱晚"));
    }

    @Test
    public void newestWorksComePageByPageAndARefreshStartsOver() throws Exception {
        AppHost.appStarted();
        // 102 works: a full first page of 90, then the 12 oldest
        for (int i = 0; i < 91; i++) {
            // deepCopy leaves work 1 in the store unchanged while the copy takes a new id.
            JsonObject work = AppHost.store().find("musics", "id", 1).deepCopy();
            work.addProperty("id", 100 + i);
            work.addProperty("title", "旧作 " + i);
            // Minutes count down from 59, so for i from 0 to 59 the copies run from 00:59 to
            // 00:00, and from i = 60 the values repeat from 59.
            work.addProperty("create_time", String.format("2023-01-01 00:%02d:00", 59 - i % 60));
            AppHost.store().add("musics", work);
        }
        FragmentActivity screen = host(MusicFragment.newInstance(""));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // the recommendations head the list
        assertTrue(AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + 90, 10));
        // Scrolling far past the end triggers the load of the second page, which brings the 12
        // remaining works.
        list.scrollBy(0, 1000000);
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 1 + 102, 10));
        ((AutoSwipeRefreshLayout) screen.findViewById(R.id.swipRefresh)).autoRefresh();
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 1 + 90, 10));
    }
}
