/*
 * Sends GET requests through RoboSpiceManager to the server AppHost runs and records each listener
 * callback as a string in events, so a test can tell answers from the cache apart from answers
 * from the server. rename changes a user on the server between requests, so a cached answer and a
 * fresh one differ by nickname.
 */
package com.jalritec.robospice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/** Requests reach the server stand-in, and the cache flags decide where an answer comes from. */
@RunWith(RobolectricTestRunner.class)
public class RoboSpiceInstanceTest {
    private Server server;
    /**
     * Listener callbacks arrive on other threads while the test thread reads and clears the list,
     * hence a thread-safe list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        AppHost.bindServices();
        RoboSpiceManager.spiceManager.start(RuntimeEnvironment.getApplication());
    }

    /** Sends a GET as the screens do and records what the listener hears: "pre:" (cached first) or "ok:" and the nickname, or "failed". */
    private void get(String url, int cacheFlag) {
        RoboSpiceManager.getInstance().startGetRequest(null, url, cacheFlag, "tag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
                // When the body has no nickname field the pattern doesn't match, replaceAll
                // returns the body unchanged, and the whole body is recorded; for {"nickname":"A"}
                // only A is.
                String name = result.replaceAll(".*\"nickname\":\"([^\"]*)\".*", "$1");
                events.add((request.isPreCache() ? "pre:" : "ok:") + (name.equals(result) ? result : name));
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String url) {
                events.add("failed");
            }
        });
    }

    private void rename(String nickname) {
        server.store.find("users", "id", 3).addProperty("nickname", nickname);
    }

    @Test
    public void cachedAnswerFirstThenTheServers() throws Exception {
        String url = AppSettings.apiBaseUrl + "/user?userId=3";
        get(url, 0x4A);
        // With nothing cached yet, flag 0x4A gives a single answer, from the server.
        assertTrue(AppHost.await(() -> events.size() == 1, 10));
        assertEquals("ok:李同学", events.get(0));

        rename("小李");
        events.clear();
        get(url, 0x4A);
        assertTrue(AppHost.await(() -> events.size() == 2, 10));
        // After the rename the same flag gives two answers: the cached old name marked pre:, then
        // the server's new one.
        assertEquals("pre:李同学", events.get(0));
        assertEquals("ok:小李", events.get(1));
    }

    @Test
    public void cacheOnlyNeverAsksTheServer() throws Exception {
        String url = AppSettings.apiBaseUrl + "/user?userId=3";
        get(url, 0x48);
        assertTrue(AppHost.await(() -> events.size() == 1, 10));
        rename("小李");
        events.clear();
        get(url, 0x80);
        assertTrue(AppHost.await(() -> events.size() == 1, 10));
        assertEquals("ok:李同学", events.get(0));

        // nothing cached under another address: the listener hears a failure
        events.clear();
        get(AppSettings.apiBaseUrl + "/user?userId=2", 0x80);
        assertTrue(AppHost.await(() -> events.size() == 1, 10));
        assertEquals("failed", events.get(0));
    }

    @Test
    public void failedRequestFallsBackToTheCacheOnlyWhenAsked() throws Exception {
        String url = AppSettings.serviceBaseUrl + "/sys/config?bid=cache";
        get(url, 0x48);
        assertTrue(AppHost.await(() -> events.size() == 1, 10));
        assertTrue(events.get(0), events.get(0).startsWith("ok:") && events.get(0).contains("musicPricing"));

        // the server fails from now on (its configuration is gone)
        server.store.list("config").clear();
        events.clear();
        get(url, 0x08);
        assertTrue(AppHost.await(() -> events.contains("failed"), 10));
        // A condition that never holds makes await wait out its whole timeout, giving a late
        // answer time to arrive before checking that none succeeded.
        AppHost.await(() -> false, 1);
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("ok:")));

        events.clear();
        get(url, 0x48);
        // The server still fails, so with 0x48 the configuration can only come from the cache
        // filled by the first request; a failure may be heard too, hence anyMatch.
        assertTrue(AppHost.await(() -> events.stream().anyMatch(e -> e.contains("musicPricing")), 10));
    }
}
