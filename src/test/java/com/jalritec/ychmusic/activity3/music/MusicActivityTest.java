/*
 * Robolectric tests for a work's detail screen, opened through its router screen with a musicId
 * extra. They cover audio download and playback, the tone choices above the stave, and the stave
 * page itself, which is run in Rhino against a small DOM shim. They also cover video works,
 * comments, login redirects for guests, and rewards paid in coins. Media info must be registered
 * with ShadowMediaPlayer before a work opens, because the shadow player only prepares sources it
 * knows. Coin amounts are checked both in the app's account manager and on the server.
 */
package com.jalritec.ychmusic.activity3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.player.FileDownloader;
import com.jalritec.util.jcplayer.JCMediaPlayerSimple;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.tencent.smtt.sdk.WebView;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A work's detail (CreationRouterActivity hosting MusicActivity): playback, comments and rewards. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {
    /** Opens the detail of a work and waits until its title shows. */
    private Activity openWork(int musicId, String title) throws Exception {
        // The router screen picks the work from the musicId extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationRouterActivity.class).putExtra("musicId", musicId);
        Activity screen = AppHost.launch(CreationRouterActivity.class, intent).get();
        // Returning only after the title shows means the work's details have loaded.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains(title), 10));
        return screen;
    }

    /** Whether the comment list, scrolled to its end, shows the text. */
    private static boolean commentShown(Activity screen, String text) {
        // R.id.rlist is the comment list on the detail screen.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // Scrolling to the last item makes the list lay out its final rows, so newly added
        // comments appear in the screen text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return AppHost.screenText(screen).contains(text);
    }

    @Test
    public void workAudioIsDownloadedAndPlayed() throws Exception {
        AppHost.appStarted();
        String url = AppSettings.baseUrl + "/gateway/attachment?id=21";
        // The downloader stores the audio under a file name derived from its URL, so the test can
        // register that path before the download exists.
        File cached = RuntimeEnvironment.getApplication().getFileStreamPath(FileDownloader.fileNameForUrl(url));
        // Gives the shadow player a 60000 ms duration and no preparation delay for the cached
        // file, so playback of it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity screen = openWork(1, "月光奏鸣曲 第一乐章");
        assertTrue(AppHost.screenText(screen).contains("王老师"));
        // The player is shared through the application, so its state is read there rather than
        // from the screen.
        assertTrue(AppHost.await(() -> MusicApplication.player.isPlaying(), 10));
        assertEquals(url, MusicApplication.player.getCurrentUrl());
        // The first four bytes being "RIFF" shows that the downloaded audio file, not something
        // else, was written to the cache.
        assertEquals("RIFF", new String(Files.readAllBytes(cached.toPath()), 0, 4, "US-ASCII"));
    }

    /** Opens the audio work 1, signed in, and waits until its audio plays; gives the screen's controller. */
    private ActivityController<CreationRouterActivity> playWork() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        // The same cached path and media info as the download test, so that playback can start.
        File cached = RuntimeEnvironment.getApplication().getFileStreamPath(FileDownloader.fileNameForUrl(AppSettings.baseUrl + "/gateway/attachment?id=21"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationRouterActivity.class).putExtra("musicId", 1);
        ActivityController<CreationRouterActivity> work = AppHost.launch(CreationRouterActivity.class, intent);
        assertTrue(AppHost.await(() -> MusicApplication.player.isPlaying(), 10));
        return work;
    }

    @Test
    public void audioKeepsPlayingWhileTheRewardScreenIsOpen() throws Exception {
        ActivityController<CreationRouterActivity> work = playWork();
        // On the detail screen this button opens the reward screen, as the next line checks.
        work.get().findViewById(R.id.comment_send_btn).performClick();
        assertTrue(AppHost.follow(work.get()).get() instanceof MusicDashangActivity);
        // Pausing the detail screen is what happens when the reward screen covers it, and playback
        // must survive that.
        work.pause();
        assertTrue(MusicApplication.player.isPlaying());
        // Finishing before stop and destroy closes the screen the way a user leaving it would.
        work.get().finish();
        work.stop().destroy();
    }

    @Test
    public void audioListenTimeIsReported() throws Exception {
        ActivityController<CreationRouterActivity> work = playWork();
        // The condition is never true, so this simply waits the full limit of 3 while playback
        // continues.
        AppHost.await(() -> false, 3);
        work.pause();
        // Pausing triggers the listen report. Exactly one "use" record of at least 2 must reach
        // the store.
        assertTrue(AppHost.await(() -> AppHost.store().where("musicAnalysis", r -> r.get("type").getAsString().equals("use")
                && r.get("amt").getAsInt() >= 2).size() == 1, 10));
    }

    /** The names of the tone buttons above a work's stave: the original sound, then the tones whose range covers the score. */
    private static String toneNames(MusicActivity work) {
        StringBuilder names = new StringBuilder();
        // The tone buttons are the children of the container inside the header view, in display
        // order.
        LinearLayout tones = (LinearLayout) work.tonesHeaderView.findViewById(R.id.container);
        for (int i = 0; i < tones.getChildCount(); i++) {
            // Joins each button's name label with commas and no leading comma.
            names.append(names.length() > 0 ? "," : "").append(((TextView) tones.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return names.toString();
    }

    @Test
    public void staveOffersTheTonesThatCoverTheScore() throws Exception {
        AppHost.appStarted();
        CreationRouterActivity screen = (CreationRouterActivity) openWork(1, "月光奏鸣曲 第一乐章");
        MusicActivity work = (MusicActivity) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NORMAL_CREATION");
        // Waits for the last expected tone, since the tones appear only once the score is known.
        assertTrue(AppHost.await(() -> toneNames(work).contains("长笛"), 10));
        assertEquals("原音,钢琴,长笛", toneNames(work));
        // The score spans MIDI notes 60 to 72, and only tones whose range covers that span are
        // listed after the original sound.
        assertEquals(60, work.getMusicPlayer().minMidiNote());
        assertEquals(72, work.getMusicPlayer().maxMidiNote());
    }

    @Test
    public void staveButtonShowsTheDownloadedScore() throws Exception {
        AppHost.appStarted();
        CreationRouterActivity screen = (CreationRouterActivity) openWork(1, "月光奏鸣曲 第一乐章");
        MusicActivity work = (MusicActivity) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NORMAL_CREATION");
        // The stave button opens a separate screen that loads the score into a web view.
        work.tonesHeaderView.findViewById(R.id.iv_stave).performClick();
        Activity stave = AppHost.follow(screen).get();
        String url = AppSettings.baseUrl + "/gateway/attachment?id=25";
        WebView web = (WebView) stave.findViewById(R.id.wv_stave);
        assertTrue(AppHost.await(() -> web.getUrl() != null, 10));
        // The page is loaded from the files directory, with the downloaded score's file name
        // passed as a query parameter.
        assertEquals("file://" + stave.getFilesDir() + "/octave.html?filename=" + FileDownloader.getFileName(url), web.getUrl());
        assertTrue(new String(Files.readAllBytes(stave.getFileStreamPath(FileDownloader.getFileName(url)).toPath()), "UTF-8").contains("<score-partwise"));
        // One bar of four notes, as the page renders the downloaded score.
        assertEquals("1 3 5 1", scoreShown(web.getUrl()));
    }

    /** The page elements that the stave page uses, and its requests read as files beside the page. */
    private static final String PAGE_HOST = "function el() { return { children: [], textContent: '',"
            + " appendChild: function (c) { this.children.push(c); } }; }\n"
            + "var ids = { info: el(), score: el() }, document = { getElementById: function (id) { return ids[id]; }, createElement: el };\n"
            + "var location = { search: String(new java.net.URI(PAGE).getRawQuery()).replace(/^/, '?') };\n"
            + "function node(n) { return { textContent: String(n.getTextContent()), getElementsByTagName: function (tag) {"
            + " var list = n.getElementsByTagName(tag), all = []; for (var i = 0; i < list.getLength(); i++) all.push(node(list.item(i))); return all; } }; }\n"
            + "function XMLHttpRequest() {}\n"
            + "XMLHttpRequest.prototype.open = function (method, url) { this.url = url; };\n"
            + "XMLHttpRequest.prototype.send = function () { try { this.responseXML = node(javax.xml.parsers.DocumentBuilderFactory.newInstance()"
            + ".newDocumentBuilder().parse(new java.net.URI(PAGE).resolve(this.url).toString())); } catch (e) { return this.onerror(); } this.onload(); };\n";

    /** Runs the stave page's script as the web view loaded it; gives the notes shown, or the page's message. */
    private static String scoreShown(String pageUrl) throws Exception {
        // Drops the query, turns the file URI into a path and reads the page's HTML.
        String page = new String(Files.readAllBytes(Paths.get(URI.create(pageUrl.replaceAll("\\?.*", "")))), "UTF-8");
        // Rhino binds the context to this thread, so the finally block must exit it even if the
        // script throws.
        Context context = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of compiling it to classes.
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            // PAGE is the global through which the shim builds location.search and resolves the
            // page's requests to files beside it.
            scope.put("PAGE", scope, pageUrl);
            // Runs only the text between the first script tags, offset by the 8 characters of the
            // opening tag, after the shim that supplies document, location and a synchronous
            // XMLHttpRequest.
            context.evaluateString(scope, PAGE_HOST + page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>")), "octave.html", 1, null);
            // Joins each bar's notes with spaces and the bars with "|", after stripping span
            // elements from each note. If no notes were rendered, the page's info text is returned
            // instead.
            return String.valueOf(context.evaluateString(scope, "ids.score.children.map(function (bar) { return bar.children.map("
                    + "function (n) { return n.innerHTML.replace(/<[^>]*>[^<]*<\\/span>/g, ''); }).join(' '); }).join('|') || ids.info.textContent", "check", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void videoWorkIsSetUpInTheVideoPlayer() throws Exception {
        AppHost.appStarted();
        Activity screen = openWork(3, "渔舟唱晚");
        // Work 3 is a video, so it plays in this player rather than the shared audio player.
        JCMediaPlayerSimple video = (JCMediaPlayerSimple) screen.findViewById(R.id.mp_content);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(AppSettings.baseUrl + "/gateway/attachment?id=23", video.url);
        assertEquals(View.GONE, screen.findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void commentsAreListedAndPosted() throws Exception {
        AppHost.appStarted();
        // The commenter's name is expected next to the posted comment.
        AppHost.signIn("13800000003", "123456");
        Activity screen = openWork(1, "月光奏鸣曲 第一乐章");
        // The existing comment shows that the list loaded before posting.
        assertTrue(AppHost.await(() -> commentShown(screen, "弹得真好听！"), 10));
        ((EditText) screen.findViewById(R.id.comment_message)).setText("节奏很稳，学习了");
        screen.findViewById(R.id.comment_send).performClick();
        assertTrue(AppHost.await(() -> commentShown(screen, "节奏很稳，学习了"), 10));
        // Reads the comments straight from the server to show that the post was stored, not only
        // displayed.
        String held = AppHost.call("/service/music/comments?id=1&page=1&size=20&time=0", null, null);
        assertTrue(held.contains("节奏很稳，学习了") && held.contains("李同学"));
    }

    @Test
    public void guestsAreSentToLoginToCommentOrReward() throws Exception {
        AppHost.appStarted();
        Activity screen = openWork(1, "月光奏鸣曲 第一乐章");
        ((EditText) screen.findViewById(R.id.comment_message)).setText("路过");
        // A guest tapping send is sent to phone login, and so is a guest tapping reward.
        screen.findViewById(R.id.comment_send).performClick();
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.comment_send_btn).performClick();
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Waits a moment so that any post the tap might have made would have reached the server.
        AppHost.await(() -> false, 1);
        // Still two comments, so the guest's text was never posted.
        assertEquals(2, new JSONObject(AppHost.call("/service/music/comments?id=1&page=1&size=20&time=0", null, null)).getJSONArray("comments").length());
    }

    /** The coins the server holds for a user. */
    private static int heldCoins(int userId) throws Exception {
        // Reads the server's record directly, independent of the app's account manager.
        return new JSONObject(AppHost.call("/api/user?userId=" + userId, null, null)).getJSONObject("user").getInt("coin");
    }

    @Test
    public void rewardsSpendTheSendersCoins() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        Activity work = openWork(1, "月光奏鸣曲 第一乐章");
        work.findViewById(R.id.comment_send_btn).performClick();
        Activity reward = AppHost.follow(work).get();
        assertTrue(reward instanceof MusicDashangActivity);
        // The gift grid has to hold its three gifts before one can be picked.
        AppHost.await(() -> ((GridView) reward.findViewById(R.id.chatlist_listview)).getCount() == 3, 10);
        ((EditText) reward.findViewById(R.id.reward_num)).setText("10");
        reward.findViewById(R.id.reward_btn).performClick();
        // Typing 10 and sending takes the sender's balance to 110.
        assertTrue(AppHost.await(() -> AccountInfoManager.sharedManager().userPropertyCoin() == 110, 10));
        assertEquals("110", ((TextView) reward.findViewById(R.id.left_coin)).getText().toString());
        GridView gifts = (GridView) reward.findViewById(R.id.chatlist_listview);
        // Picking the gift at position 2 then costs 50: 110 becomes 60.
        gifts.performItemClick(gifts.getChildAt(2), 2, 0);
        assertTrue(AppHost.await(() -> AccountInfoManager.sharedManager().userPropertyCoin() == 60, 10));
        assertEquals(60, heldCoins(1));
        // The receiver, user 2, is expected to hold 860 after both rewards.
        assertEquals(860, heldCoins(2));
        String received = AppHost.call("/service/reward/top?userId=2&page=1&size=20&time=0", null, null);
        // User 2's ranking is expected to show user 1 with 65 in all, the 5 ranked before plus 10
        // and 50.
        assertTrue(received.contains("\"coin\":\"65\""));
    }

    @Test
    public void rewardsBeyondTheCoinsAreRefused() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
        // Opens the reward screen directly for work 1, signed in as user 3, who holds 20 coins.
        Activity reward = AppHost.launch(MusicDashangActivity.class, MusicDashangActivity.createIntent(RuntimeEnvironment.getApplication(), null, 1)).get();
        GridView gifts = (GridView) reward.findViewById(R.id.chatlist_listview);
        AppHost.await(() -> gifts.getCount() == 3, 10);
        // The 50-coin gift exceeds the 20 coins, so the app refuses locally with an
        // insufficient-balance toast and opens the top-up screen.
        gifts.performItemClick(gifts.getChildAt(2), 2, 0);
        assertEquals("约豆余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals(PFInsertCoinActivity.class.getName(), shadowOf(reward).getNextStartedActivity().getComponent().getClassName());
        ((EditText) reward.findViewById(R.id.reward_num)).setText("30");
        // Typing 30, more than the 20 held, goes to the server and ends in the reward-failed
        // toast.
        reward.findViewById(R.id.reward_btn).performClick();
        assertTrue(AppHost.await(() -> reward.getString(R.string.reward_failed).equals(ShadowToast.getTextOfLatestToast()), 10));
        // After both refusals the balance is unchanged on the server and in the app.
        assertEquals(20, heldCoins(3));
        assertEquals(20, AccountInfoManager.sharedManager().userPropertyCoin());
    }
}
