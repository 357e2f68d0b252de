/*
 * Robolectric tests of the sheet-music screens against the server at AppSettings.soupuUrl. The
 * WebView does not render here, so display fetches the page the view last loaded over real HTTP,
 * parses it with Jsoup and fires the chrome and load callbacks the screen waits for. sheet reads
 * the same search page and builds a QupuBean from an entry's data-qupu JSON; the download tests
 * pass that bean to QupuActivity. downloadState reads the sheet's is_downloaded column through the
 * content provider, so tests check what is stored and not only what is shown. Downloads finish
 * asynchronously, so toasts and list texts are awaited.
 */
package com.jalritec.ychmusic.activity3.soupu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.common.PFHeader;
import com.jalritec.dao.PFQupu;
import com.jalritec.model.QupuBean;
import com.jalritec.player.FileDownloader;
import com.jalritec.util.PFQupuDownloadUtil;
import com.jalritec.util.JsBridge;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Sheet music: the score site's search page, a sheet opened from it, its download and the downloaded list. */
@RunWith(RobolectricTestRunner.class)
public class SheetMusicTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * A plain GET that returns the whole body; any headers given are copied onto the request so it
     * matches what the view was asked to send. A 4xx or 5xx status makes getInputStream throw,
     * which fails the test.
     */
    private static byte[] fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Plays the web engine, which does not render here: fetches the page the view was asked for and reports its title and end. */
    private static Document display(WebView view) throws Exception {
        ShadowWebView engine = shadowOf(view);
        // Uses the URL and extra headers the screen last passed to loadUrl, and decodes the body
        // as UTF-8 whatever the page declares.
        Document page = Jsoup.parse(new String(fetch(engine.getLastLoadedUrl(), engine.getLastAdditionalHttpHeaders()), StandardCharsets.UTF_8));
        // Progress 100, then the page's title, then the successful-load client callbacks, so a
        // screen that sets its header or ends its progress in these callbacks sees them.
        engine.getWebChromeClient().onProgressChanged(view, 100);
        engine.getWebChromeClient().onReceivedTitle(view, page.title());
        engine.performSuccessfulPageLoadClientCallbacks();
        return page;
    }

    /**
     * Text of every a.qupu link in document order; empty when the page lists none.
     */
    private static List<String> names(Document page) {
        List<String> names = new ArrayList<>();
        for (Element entry : page.select("a.qupu")) {
            names.add(entry.text());
        }
        return names;
    }

    /** A sheet as the search page hands it to the app. */
    private static QupuBean sheet(String name) throws Exception {
        // The search page without a keyword lists every sheet. The entry whose text equals name
        // exactly is returned, its data-qupu JSON mapped by Gson; no match fails with the name as
        // message.
        Document page = Jsoup.parse(new String(fetch(AppSettings.soupuUrl + "/Pu/search", null), StandardCharsets.UTF_8));
        for (Element entry : page.select("a.qupu")) {
            if (entry.text().equals(name)) {
                return new Gson().fromJson(entry.attr("data-qupu"), QupuBean.class);
            }
        }
        throw new AssertionError(name);
    }

    private static int downloadState(int id) {
        // Returns is_downloaded for the row with this _id, or -1 when no row exists. The tests
        // read 1 as downloaded, 0 as stored but not downloaded, and -1 as removed. The cursor is
        // closed by the try block.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(PFQupu.Qupu.CONTENT_URI,
                new String[] {"is_downloaded"}, "_id=?", new String[] {String.valueOf(id)}, null)) {
            return row.moveToNext() ? row.getInt(0) : -1;
        }
    }

    @Test
    public void searchPageOpensASheetThroughTheBridge() throws Exception {
        WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
        // The option turns the menu off; createIntent carries it to the screen together with the
        // search URL.
        option.setMenuAble(false);
        SoupuActivity search = AppHost.launch(SoupuActivity.class,
                SoupuActivity.createIntent(RuntimeEnvironment.getApplication(), AppSettings.soupuUrl + "/Pu/search", option)).get();
        // The WebView is the first child of the webview container, not the container itself.
        WebView view = (WebView) ((ViewGroup) search.findViewById(R.id.webview)).getChildAt(0);
        // Without a keyword all three sheets are listed.
        assertEquals(Arrays.asList("小星星", "欢乐颂", "茉莉花"), names(display(view)));
        assertEquals("已下载", ((PFHeader) search.findViewById(R.id.chat_header)).getmRightBtn().getText().toString());

        // the page's search form
        view.loadUrl(AppSettings.soupuUrl + "/Pu/search?keyword=" + java.net.URLEncoder.encode("贝多芬", "UTF-8"));
        // display must run after each loadUrl, since only it delivers the page and the load
        // callbacks.
        Document found = display(view);
        assertEquals(Arrays.asList("欢乐颂"), names(found));

        // tapping the entry: the page hands the sheet to the app's bridge
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("JSBridge");
        // Calls the object the screen registered as JSBridge the way the page's script would, with
        // the entry's data-qupu JSON as the argument.
        bridge.invoke("jumpToQupuDetail", found.selectFirst("a.qupu").attr("data-qupu"));
        // The bridge replies by evaluating script in the view, and the reply must carry errorCode
        // 0.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("\"errorCode\":0"));
        // AppHost.follow yields the activity the search screen started.
        Activity opened = AppHost.follow(search).get();
        assertTrue(opened instanceof QupuActivity);
        assertEquals("欢乐颂", ((TextView) opened.findViewById(R.id.header_stv_title)).getText().toString());
        // This sheet's pager has one page, against three for the sheet in the download test.
        assertEquals(1, ((ViewPager) opened.findViewById(R.id.view_pager)).getAdapter().getCount());

        ((QupuActivity) opened).onRightClicked();
        assertEquals(QupuListActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }

    /** Every page file of the sheet is saved, the sheet is marked downloaded, listed, and can be deleted. */
    @Test
    public void downloadedSheetIsKeptListedAndDeleted() throws Exception {
        // The bean comes from the live search page, so its id and file URLs are the ones the
        // server serves.
        QupuBean bean = sheet("茉莉花");
        QupuActivity screen = AppHost.launch(QupuActivity.class, QupuActivity.createIntentWithBean(RuntimeEnvironment.getApplication(), bean)).get();
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.view_pager)).getAdapter().getCount());
        // download takes a View; null is passed because no button is pressed.
        screen.download(null);
        // Completion is reported only by this toast, so storage is checked after it.
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("曲谱茉莉花已完成下载"), 10));
        assertEquals(1, downloadState(bean.getId()));
        for (String url : bean.getPu_files()) {
            // Each saved file must match, byte for byte, what the server serves at its URL;
            // FileDownloader.getFilePath maps the URL to its local file.
            assertArrayEquals(fetch(url, null), Files.readAllBytes(new File(FileDownloader.getFilePath(url)).toPath()));
        }

        QupuListActivity list = AppHost.launch(QupuListActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("茉莉花"), 5));
        assertTrue(AppHost.screenText(list).contains("曲：江苏民歌"));
        ListView rows = list.findViewById(R.id.lv_content);
        View row = rows.getChildAt(0);
        // A downloaded row shows btn2display.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn2display).getVisibility());
        // The long-click listener is called directly with position 0 and id 0; the touch path is
        // covered by the next test.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        // btnSingle confirms the deletion in the dialog the long click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
        assertTrue(AppHost.await(() -> !AppHost.screenText(list).contains("茉莉花"), 5));
        // -1 means the row is gone from the provider, not merely marked undownloaded.
        assertEquals(-1, downloadState(bean.getId()));
    }

    /** Pressing a listed sheet long asks to delete it and opens nothing. */
    @Test
    public void longPressOnAListedSheetOnlyAsksToDelete() throws Exception {
        // A downloaded sheet with one page file is written straight through the provider, so the
        // list has a row without running any download.
        ContentValues values = new ContentValues();
        values.put("_id", 21);
        values.put("name", "小步舞曲");
        values.put("pu_files", "a.png");
        values.put("is_downloaded", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PFQupu.Qupu.CONTENT_URI, values);
        QupuListActivity list = AppHost.launch(QupuListActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("小步舞曲"), 5));
        ListView rows = list.findViewById(R.id.lv_content);
        // Both events share one down time. The up time is read after the clock has advanced a full
        // second, longer than the default long-press timeout, so the list sees a long press and
        // not a tap; (1,1) falls on the first row.
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // idleFor advances the clock and runs the long-press callback the down event posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the work the up event posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing was started: the long press did not turn into an item click.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** A download stopped while it runs, as deleting the sheet from the list does, can be started again. */
    @Test
    public void stoppedDownloadStartsAgain() throws Exception {
        QupuBean bean = sheet("欢乐颂");
        // The util is used directly, and the download is cancelled at once so a stopped download
        // exists for this sheet before the screen downloads it again.
        PFQupuDownloadUtil.startDownload(RuntimeEnvironment.getApplication(), bean.getId(), bean.getPu_files(), null);
        PFQupuDownloadUtil.cancelDownload(bean.getId());
        QupuActivity screen = AppHost.launch(QupuActivity.class, QupuActivity.createIntentWithBean(RuntimeEnvironment.getApplication(), bean)).get();
        // The restarted download must run to the end and be reported like a fresh one.
        screen.download(null);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("曲谱欢乐颂已完成下载"), 10));
        assertEquals(1, downloadState(bean.getId()));
    }

    /** A sheet whose page the server doesn't have stays undownloaded and offers a retry. */
    @Test
    public void failedDownloadIsOfferedAgain() throws Exception {
        // The bean is built by hand with id 9 and one page URL, so no row exists for it until the
        // screen acts.
        QupuBean bean = new Gson().fromJson("{\"id\": 9, \"name\": \"缺页的曲谱\", \"pu_files\": [\"" + AppSettings.gatewayUrl + "/attachment?id=999\"]}", QupuBean.class);
        QupuActivity screen = AppHost.launch(QupuActivity.class, QupuActivity.createIntentWithBean(RuntimeEnvironment.getApplication(), bean)).get();
        screen.download(null);
        // the page's own image fails too and says so: the two messages come in either order
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("曲谱下载失败，请稍后重试"), 10));
        // 0 means the row was stored but never marked downloaded.
        assertEquals(0, downloadState(9));

        QupuListActivity list = AppHost.launch(QupuListActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("重新下载"), 5));
        // A failed sheet offers a retry and is not shown as still downloading.
        assertFalse(AppHost.screenText(list).contains("下载中"));
    }
}
