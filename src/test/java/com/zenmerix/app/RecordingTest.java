package com.zenmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenmerix.app.host.DocumentsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recorder through the bridge: a local server plays the live HLS and raw TS sources. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AtomicInteger playlistHits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Harness h;

    @Before
    public void serve() throws Exception {
        // The store caches its file per process; each test has a new files folder.
        Field cache = RecordStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        // The device lists its documents provider; ContentResolver creates it on first use.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(DocumentsStandIn.providerInfo());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A live window of three segments grows by one, then the stream ends.
        server.createContext("/live.m3u8", x -> {
            int n = playlistHits.incrementAndGet() == 1 ? 3 : 4;
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n");
            for (int i = 0; i < n; i++) b.append("#EXTINF:1,\ns").append(i).append(".ts\n");
            send(x, (n == 4 ? b.append("#EXT-X-ENDLIST\n") : b).toString().getBytes());
        });
        server.createContext("/s", x -> send(x, segment(x.getRequestURI().getPath().charAt(2))));
        // A raw TS stream that keeps coming until the client hangs up.
        server.createContext("/raw.ts", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 600; i++, Thread.sleep(50)) out.write(segment('r'));
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        h = Harness.start(null, false);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static byte[] segment(char name) {
        byte[] b = new byte[376];
        Arrays.fill(b, (byte) name);
        return b;
    }

    private static void send(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    private JSONObject call(String method, Object options) throws Exception {
        List<String> printed = h.line("{\"plugin\":\"Recorder\",\"method\":\"" + method
                + "\",\"options\":" + options + "}");
        JSONObject reply = Harness.reply(printed, h.lastCallbackId());
        assertTrue(method + " -> " + printed, reply != null);
        return reply;
    }

    private JSONObject schedule(String path, long startIn, long stopIn) throws Exception {
        long now = System.currentTimeMillis();
        return call("schedule", new JSONObject().put("urls", new JSONArray().put(base + path))
                .put("startAt", now + startIn).put("stopAt", now + stopIn).put("channel", "News"));
    }

    private String scheduled(String path, long startIn) throws Exception {
        return schedule(path, startIn, 60_000).getJSONObject("data").getString("id");
    }

    /** Waits until the entry has that status (null: is gone) and returns its list view. */
    private JSONObject await(String id, String status) throws Exception {
        for (int i = 0; i < 40; i++) {
            JSONArray all = call("list", "{}").getJSONObject("data").getJSONArray("recordings");
            JSONObject found = null;
            for (int j = 0; j < all.length(); j++) {
                if (id.equals(all.getJSONObject(j).getString("id"))) found = all.getJSONObject(j);
            }
            if (found == null ? status == null : found.getString("status").equals(status)) {
                return found;
            }
            h.line("{\"host\":\"wait\",\"ms\":250}");
        }
        fail(id + " never " + status);
        return null;
    }

    private byte[] hlsBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (char c = '0'; c <= '3'; c++) all.writeBytes(segment(c));
        return all.toByteArray();
    }

    @Test
    public void recordsLiveHlsIntoDefaultFolderAndReportsStatus() throws Exception {
        int events = h.out.size();
        String id = scheduled("/live.m3u8", 0);
        JSONObject done = await(id, "done");
        File file = new File(RecordStore.get(app, id).getString("file"));
        assertEquals(RecordService.defaultDir(app), file.getParentFile());
        assertArrayEquals(hlsBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(file.length(), done.getLong("bytes"));
        assertEquals(Uri.fromFile(file).toString(), done.getString("playUrl"));
        // The page's "change" listener has callback id 5.
        assertTrue(h.out.subList(events, h.out.size()).toString().contains("\"callbackId\":\"5\""));
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertEquals(file.getParent(), status.getString("folder"));
        assertTrue(status.getBoolean("defaultFolder"));
        assertEquals(file.length(), status.getLong("used"));
        assertTrue(status.getLong("free") > 0);
        assertEquals(0, status.getInt("recording"));
    }

    @Test
    public void runningRecordingMovesStopsAndRemoves() throws Exception {
        String moved = scheduled("/raw.ts", 0);
        String stopped = scheduled("/raw.ts", 0);
        String removed = scheduled("/raw.ts", 0);
        assertEquals(3, call("status", "{}").getJSONObject("data").getInt("recording"));
        h.line("{\"host\":\"wait\",\"ms\":1000}");
        call("update", new JSONObject().put("id", moved)
                .put("stopAt", System.currentTimeMillis() + 1500));
        call("stop", new JSONObject().put("id", stopped));
        File file = new File(RecordStore.get(app, removed).getString("file"));
        assertTrue(file.exists());
        call("remove", new JSONObject().put("id", removed));
        assertTrue(await(stopped, "done").getLong("bytes") > 0);
        assertEquals("recording", RecordStore.get(app, moved).getString("status"));
        assertTrue(await(moved, "done").getLong("bytes") > 0);
        await(removed, null);
        assertFalse(file.exists());
    }

    @Test
    public void futureRecordingWaitsForItsAlarmAndBootClosesMissedOnes() throws Exception {
        String later = scheduled("/raw.ts", 3000);
        String missed = schedule("/raw.ts", 3000, 3500).getJSONObject("data").getString("id");
        String cancelled = scheduled("/raw.ts", 5000);
        call("stop", new JSONObject().put("id", cancelled));
        await(cancelled, null);
        h.line("{\"host\":\"wait\",\"ms\":3600}");
        h.line("{\"host\":\"boot\"}");
        assertEquals("missed", await(missed, "failed").getString("error"));
        assertEquals("scheduled", RecordStore.get(app, later).getString("status"));
        String fired = h.line("{\"host\":\"alarms\",\"advance\":1000}").toString();
        assertTrue(fired, fired.contains("started RecordService"));
        await(later, "recording");
        call("stop", new JSONObject().put("id", later));
        await(later, "done");
        // An ftp source, a stop before the start and a window over 12 hours are refused.
        assertEquals("invalid-url", call("schedule", new JSONObject().put("startAt", 1)
                .put("stopAt", 2).put("urls", new JSONArray().put("ftp://127.0.0.1/a.ts")))
                .getJSONObject("error").getString("message"));
        assertEquals("invalid-time", schedule("/raw.ts", 9000, 8000)
                .getJSONObject("error").getString("message"));
        assertEquals("too-long", schedule("/raw.ts", 0, 12 * 3600_000L + 5000)
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void chosenFolderTakesRecordingsUntilReset() throws Exception {
        Uri tree = DocumentsStandIn.treeUri("Recordings");
        assertTrue(h.line("{\"plugin\":\"Recorder\",\"method\":\"chooseFolder\"}").toString()
                .contains("started android.intent.action.OPEN_DOCUMENT_TREE"));
        List<String> picked = h.line("{\"host\":\"result\",\"code\":-1,\"data\":\"" + tree + "\"}");
        String name = Harness.reply(picked, h.lastCallbackId()).getJSONObject("data")
                .getString("folder");
        assertEquals("primary:Recordings", name);
        JSONObject status = call("status", "{}").getJSONObject("data");
        assertEquals(name, status.getString("folder"));
        assertFalse(status.getBoolean("defaultFolder"));
        String id = scheduled("/live.m3u8", 0);
        JSONObject done = await(id, "done");
        Uri doc = Uri.parse(RecordStore.get(app, id).getString("file"));
        assertEquals(doc.toString(), done.getString("playUrl"));
        assertArrayEquals(hlsBytes(), app.getContentResolver().openInputStream(doc).readAllBytes());
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Recordings");
        assertEquals(1, folder.list().length);
        call("remove", new JSONObject().put("id", id));
        assertEquals(0, folder.list().length);
        call("resetFolder", "{}");
        assertTrue(call("status", "{}").getJSONObject("data").getBoolean("defaultFolder"));
        // A cancelled picker answers with no folder.
        h.line("{\"plugin\":\"Recorder\",\"method\":\"chooseFolder\"}");
        picked = h.line("{\"host\":\"result\",\"code\":0}");
        assertTrue(Harness.reply(picked, h.lastCallbackId()).getJSONObject("data")
                .isNull("folder"));
        List<String> asked = h.line("{\"plugin\":\"Recorder\",\"method\":\"requestExactAlarms\"}");
        assertTrue(asked.toString(), asked.toString()
                .contains("started android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
        assertTrue(Harness.reply(asked, h.lastCallbackId()).getBoolean("success"));
    }
}
