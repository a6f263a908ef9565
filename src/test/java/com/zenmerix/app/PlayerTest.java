/*
 * Tests for NativePlayer's play and setList calls, sent as JSON lines through the Harness bridge
 * against a local HTTP server that gives one MPEG-TS clip for every path except /missing. Each
 * test plays a list from items, then sends key presses and host commands and checks the
 * PlayerActivity in front, the paths and User-Agent the server saw, and the reply data printed for
 * each callback id. A fresh server and harness are made before each test, and the server is
 * stopped after it. textOff checks subtitleParams' track selection directly, with no player.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/** NativePlayer.play through the bridge: PlayerActivity, setList and its events. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;
    /**
     * Filled by the server's thread while the test thread reads it, so it needs a concurrent set;
     * it holds both request paths and "ua <agent>" entries, so one containsAll can check both.
     */
    private final Set<String> fetched = new ConcurrentSkipListSet<>();
    private Harness h;

    @Before
    public void serve() throws Exception {
        // A 5 s MPEG-TS video; /missing answers 404.
        byte[] ts = TimeshiftTest.channel(6);
        // Port 0 lets the system pick a free port, which items reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            fetched.add(ex.getRequestURI().getPath());
            fetched.add("ua " + ex.getRequestHeaders().getFirst("User-Agent"));
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            // For HttpServer a length of -1 means no body, so the 404 is headers only; a 200
            // declares the exact clip length before writing it.
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : ts.length);
            if (!missing) ex.getResponseBody().write(ts);
            ex.close();
        });
        server.start();
        h = Harness.start(null, false);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private JSONArray items(String... keys) throws Exception {
        JSONArray a = new JSONArray();
        for (String k : keys) {
            a.put(new JSONObject().put("key", k).put("name", k.toUpperCase())
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + k));
        }
        return a;
    }

    /**
     * Options are pasted in unquoted and rely on org.json's lenient parsing; the lines the bridge
     * printed come back so tests can search them for toasts and replies.
     */
    private List<String> call(String method, String options) throws Exception {
        return h.line("{plugin:NativePlayer,method:" + method + ",options:{" + options + "}}");
    }

    /**
     * Gathers every key's printed lines, so an event fired by any key in the run can still be
     * found.
     */
    private List<String> keys(String... keys) throws Exception {
        List<String> printed = new ArrayList<>();
        for (String k : keys) printed.addAll(h.line("{host:key,key:" + k + "}"));
        return printed;
    }

    private PlayerActivity player() {
        return (PlayerActivity) h.front();
    }

    /**
     * Back closes the player, and the play call's reply to that callback id carries the closing
     * result.
     */
    private JSONObject back(String id) throws Exception {
        return data(h.line("{host:back}"), id);
    }

    /**
     * Picks out the reply for that callback id among the printed lines; getJSONObject throws when
     * the reply has no data.
     */
    private JSONObject data(List<String> printed, String id) throws Exception {
        return Harness.reply(printed, id).getJSONObject("data");
    }

    private static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    @Test
    public void playZapsFlipsTheFavouriteAndClosesWithTheIndex() throws Exception {
        // index:1 starts on b; previous:5 is beyond the three items, so LAST_CHANNEL below has
        // nowhere to go.
        call("play", "index:1,previous:5,userAgent:'NipoTest/1',items:" + items("a", "b", "c"));
        String id = h.lastCallbackId();
        assertEquals(Player.STATE_READY, player().player.getPlaybackState());
        assertTrue(fetched.containsAll(List.of("/b", "ua NipoTest/1")));
        // The caller's previous index is checked; zaps wrap round at both ends.
        List<String> printed = keys("LAST_CHANNEL", "DPAD_UP", "DPAD_UP");
        assertTrue(printed.contains("toast " + str(R.string.no_previous)));
        assertTrue(fetched.contains("/c"));
        keys("CHANNEL_DOWN");
        assertEquals(2, player().index);
        // Back to 0, whose favourite BOOKMARK flips, telling listener 1.
        printed = keys("LAST_CHANNEL", "BOOKMARK");
        // Callback id 1 is the listener that receives the favourite flip with the channel's index.
        assertEquals(0, data(printed, "1").getInt("index"));
        assertTrue(data(printed, "1").getBoolean("fav"));
        // A second press flips the same favourite back off.
        assertFalse(data(keys("BOOKMARK"), "1").getBoolean("fav"));
        JSONObject result = back(id);
        assertEquals(0, result.getInt("index"));
        // A plain close reports duration 0 here and leaves out the error key.
        assertEquals(0, result.getDouble("duration"), 0);
        assertFalse(result.has("error"));
    }

    @Test
    public void videoStartsAtStartAtAndA404ReportsTheError() throws Exception {
        // The play call runs 3 s, so only a start at 4 s puts the 5 s video at 4 s or later.
        call("play", "live:false,startAt:4,items:" + items("v"));
        JSONObject result = back(h.lastCallbackId());
        assertTrue(result.getDouble("position") >= 4);
        // Allows half a second either way around the clip's 5 s length.
        assertEquals(5, result.getDouble("duration"), 0.5);
        List<String> printed = call("play", "items:" + items("missing"));
        String id = h.lastCallbackId();
        // ExoPlayer retries a failed load a few times, a second apart, before it gives up.
        printed.addAll(h.line("{host:wait,ms:4000}"));
        String code = "ERROR_CODE_IO_BAD_HTTP_STATUS";
        assertTrue(printed.contains("toast " + str(R.string.playback_error, code)));
        // The same Media3 error code name is shown in the toast and returned in the close result.
        assertEquals(code, back(id).getString("error"));
    }

    @Test
    public void aCategoryPickAsksForItsListAndTheOptionsStepAndClose() throws Exception {
        call("play", "index:1,category:all,multiview:grid,items:" + items("a", "b")
                + ",categories:[{key:all,name:All},{key:news,name:News}]");
        String id = h.lastCallbackId();
        // The list opens on the playing channel B; up past A and the header to News.
        List<String> printed = keys("DPAD_CENTER", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");
        // Both listeners, ids 2 and 3, are given the picked category's key.
        assertEquals("news", data(printed, "2").getString("key"));
        assertEquals("news", data(printed, "3").getString("key"));
        // Only the list asked for is taken.
        call("setList", "key:sport,items:" + items("e"));
        // The player still waits for news, so the sport list's E is not shown and the loading text
        // stays.
        printed = h.line("{host:screen}");
        assertFalse(printed.contains("screen E"));
        assertTrue(printed.contains("screen " + str(R.string.loading)));
        call("setList", "key:news,items:" + items("d", "f"));
        // The news list is D then F; one step down and a pick plays F, so /f is fetched.
        keys("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(fetched.contains("/f"));
        // The options: audio delay up two steps, subtitle delay down one.
        keys("MENU", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_LEFT");
        // Each step is 50 ms: two steps right give 100 000 µs of audio delay, and one step left on
        // the next row gives -50 000 µs of subtitle delay.
        assertEquals(100_000, player().factory.audioDelayUs);
        assertEquals(-50_000, player().factory.subtitleDelayUs);
        // The row below the delays toggles the favourite and tells listener 1.
        assertTrue(data(keys("DPAD_DOWN", "DPAD_CENTER"), "1").getBoolean("fav"));
        // The row after it closes the player; the play reply says multiview was asked for and
        // gives index 1, F's place in the news list.
        JSONObject result = data(keys("DPAD_DOWN", "DPAD_CENTER"), id);
        assertTrue(result.getBoolean("multiview"));
        assertEquals(1, result.getInt("index"));
    }

    // Whether subMode turns text off; langs always become the preferred languages.
    private static boolean textOff(String subMode, String audioLang) {
        // Starts from the default parameters with the language list tr, en and sets only the text
        // and language choices.
        TrackSelectionParameters p = PlayerActivity.subtitleParams(
                TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT, new String[] {"tr", "en"},
                subMode, audioLang);
        assertEquals(List.of("tr", "en"), p.preferredAudioLanguages);
        assertEquals(List.of("tr", "en"), p.preferredTextLanguages);
        return p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    }

    @Test
    public void subModeSetsTheTextTrackSelection() {
        // "always" keeps text on for any audio, and "foreign" keeps it on when the audio, here
        // "de", is not in the list.
        assertFalse(textOff("always", "tur") || textOff("foreign", "de"));
        // "foreign" hides them while the audio is in a preferred language ("tur" is "tr").
        assertTrue(textOff("off", "de") && textOff("foreign", "tur"));
        // "en-US" matches "en" by its base language; with no audio language "foreign" keeps text
        // on.
        assertTrue(textOff("foreign", "en-US") && !textOff("foreign", null));
    }
}
