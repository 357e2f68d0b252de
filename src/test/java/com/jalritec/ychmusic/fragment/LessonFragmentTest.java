/*
 * Robolectric tests of the study tab on the main screen, run at 360dp by 2400dp so more of the
 * list is laid out and its texts can be found. setUp launches the main activity and waits for a
 * first lesson, so each test starts from the loaded list. text and click walk the view tree and
 * are public so the schedule tests can reuse them. click climbs from the matching text view to the
 * nearest list row or clickable ancestor, which lets tests tap tags, lessons and dialog options by
 * their visible text.
 */
package com.jalritec.ychmusic.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalritec.ychmusic.activity.LessonActivityActivity;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.view.SrlRecyclerView;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The study tab: lessons from the server, narrowed by tag and by the filter dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LessonFragmentTest {
    /**
     * Set anew in setUp; every test works on this screen.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        main = AppHost.launch(MainActivity.class, null).get();
        // This lesson appears only after the server's lessons have loaded.
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("钢琴入门第一课"), 10));
    }

    /** The visible texts under a view, one a line. */
    public static String text(View view) {
        // A view that is not VISIBLE adds nothing, and neither do its children; INVISIBLE counts
        // as hidden too.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Each TextView's text gets its own line; other views start empty. For example, a visible
        // layout holding visible TextViews a and b yields "a\nb\n".
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Clicks the item that shows the text (the first one found from the root). */
    public static boolean click(View view, String text) {
        // Hidden views and everything under them are skipped, so a hidden copy of the text is
        // never clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is exact on the whole text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Walks up from the matching view. At each level, a parent that is an AdapterView
            // means a list row, which is clicked as an item so the list's item listener runs;
            // otherwise the first view with an OnClickListener gets performClick. If neither is
            // found up to the root, the search goes on with the following views.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    // The position comes from the row view, and the id is read from the adapter at
                    // that position, so the listener gets the values a tap would give.
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        // Children are tried in order and the first click that succeeds ends the search: the
        // result is the first clickable match in depth-first order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void studyTabListsTheServersLessonsAndTagsNarrowThem() throws Exception {
        String shown = AppHost.screenText(main);
        assertTrue(shown, shown.contains("车尔尼599精讲"));
        assertTrue(shown.contains("乐理十讲"));
        assertTrue(shown.contains("精选推荐"));
        // Tags are tapped by their visible text through click.
        assertTrue(click(main.getWindow().getDecorView(), "古筝"));
        // the list may empty before the tag's lessons come: wait for them
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("古筝基本指法") && !AppHost.screenText(main).contains("钢琴入门第一课"), 10));
        // A lesson of another tag has left the list.
        assertFalse(AppHost.screenText(main).contains("乐理十讲"));
    }

    @Test
    public void filterDialogKeepsOnlyTheChosenLessons() throws Exception {
        // The tag is chosen first because the filter dialog's groups depend on it.
        assertTrue(click(main.getWindow().getDecorView(), "钢琴"));
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("钢琴入门第一课") && !AppHost.screenText(main).contains("乐理十讲"), 10));
        // iv_filter opens the dialog, which is then the latest one shown.
        main.findViewById(com.jalritec.ychmusic.R.id.iv_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // the piano tag brings its own filter group (级别) besides the general one (价格)
        assertTrue(AppHost.await(() -> click(dialog.getWindow().getDecorView(), "付费"), 5));
        assertTrue(click(dialog.getWindow().getDecorView(), "进阶"));
        // The done button applies both choices.
        assertTrue(click(dialog.getWindow().getDecorView(), "完成"));
        // Only lessons that match both choices remain.
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("车尔尼599精讲") && !AppHost.screenText(main).contains("钢琴入门第一课"), 10));
    }

    @Test
    public void aLessonOfTheListOpensItsDetail() throws Exception {
        assertTrue(click(main.getWindow().getDecorView(), "车尔尼599精讲"));
        // AppHost.follow yields the activity the main screen started.
        Activity detail = AppHost.follow(main).get();
        assertTrue(detail instanceof CreationRouterActivity);
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("逐条讲解599练习曲的要点"), 10));
        // a guest sees the locked album with its welfare activity, whose button opens the activity's page
        assertTrue(AppHost.await(() -> text(detail.getWindow().getDecorView()).contains("领取福利"), 10));
        assertTrue(click(detail.getWindow().getDecorView(), "领取福利"));
        Activity page = AppHost.follow(detail).get();
        assertTrue(page instanceof LessonActivityActivity);
        // The WebView is the first child of wv_content.
        View web = ((ViewGroup) page.findViewById(com.jalritec.ychmusic.R.id.wv_content)).getChildAt(0);
        String url = shadowOf((android.webkit.WebView) web).getLastLoadedUrl();
        // The URL must be absolute and end with the activity page's path and the lesson's id; the
        // URL itself is the failure message.
        assertTrue(url, url.startsWith("http") && url.endsWith("/www/lesson/activity?id=102"));
        // the page shows the lesson's welfare
        assertTrue(AppHost.call(url.substring(com.zennerel.appconfig.AppSettings.baseUrl.length()), null, null).contains("免费领取"));
        // a share cancelled in WeChat reaches the page as a cancel (2)
        page.sendBroadcast(new android.content.Intent("NOTIFICATION_WX_SHARE_CANCEL"));
        // String.valueOf turns a null, meaning no script evaluated yet, into "null", so contains
        // does not throw while waiting.
        assertTrue(AppHost.await(() -> String.valueOf(shadowOf((android.webkit.WebView) web).getLastEvaluatedJavascript()).contains("\"errorCode\":2"), 5));
    }

    @Test
    public void aRefreshAfterTheChosenTagIsGoneShowsTheFirstTagsLessons() throws Exception {
        assertTrue(click(main.getWindow().getDecorView(), "古筝"));
        assertTrue(AppHost.await(() -> !AppHost.screenText(main).contains("钢琴入门第一课"), 10));
        // the server no longer has the tag; the list is pulled down
        AppHost.store().remove("lessonTags", tag -> "3".equals(tag.get("id").getAsString()));
        // The study fragment is found by its tag FRAGMENT_STUDY; its view holds the refreshable
        // list.
        View study = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("FRAGMENT_STUDY").getView();
        // AppHost.first finds the first SrlRecyclerView under that view, and autoRefresh starts
        // the pull-down reload.
        AppHost.first(study, SrlRecyclerView.class).autoRefresh();
        // After the refresh the list falls back to the first remaining tag's lessons.
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("钢琴入门第一课"), 10));

        // with no tags at all, a fresh start lists every lesson
        AppHost.store().remove("lessonTags", tag -> true);
        // A new main screen is launched, not a refresh, to check how a start with no tags lists
        // lessons.
        Activity fresh = AppHost.launch(MainActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(fresh).contains("乐理十讲"), 10));
    }
}
