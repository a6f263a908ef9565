/*
 * Tests of the Recorder plugin through the Harness bridge against a local server that gives a
 * growing live HLS playlist, an AES-128 VOD playlist with its key, and an endless raw TS stream.
 * Each test schedules recordings with schedule, then polls RecordStore through await while the
 * harness waits in 250 ms steps, and checks the written files, the list and status replies, and
 * the lines the bridge printed. The store cache is reset and a new harness started before each
 * test, and the server is stopped after it.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Recorder through the bridge: a local server plays the live HLS and raw TS sources. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private HttpServer server;
    private String live;
    private String raw;
    private Harness h;

    @Before
    public void serve() throws Exception {
        // The store caches its file per process; each test has a new files folder.
        ReflectionHelpers.setStaticField(RecordStore.class, "cache", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counters the handler lambda can change: [0] counts live playlist fetches, [1] counts key
        // fetches.
        int[] hits = {0, 0};
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // Length 0 makes the response chunked, since body sizes vary by path.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                // Segments hold their own path; the live window of three grows by one, then ends.
                String window = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\ns0.ts\n"
                    + "#EXTINF:1,\ns1.ts\n#EXTINF:1,\ns2.ts\n";
                // A segment's body is its own path, so a file holding "/s0.ts/s1.ts" shows which
                // segments were written and in what order.
                if (path.startsWith("/s")) out.write(path.getBytes());
                // The first fetch gives s0 to s2; each later one adds s3 and ENDLIST, which lets
                // the recording finish.
                if (path.equals("/live.m3u8")) out.write((hits[0]++ == 0 ? window
                    : window + "#EXTINF:1,\ns3.ts\n#EXT-X-ENDLIST\n").getBytes());
                // A VOD whose second segment is /s1.ts under a key of zeros, served too short once.
                if (path.equals("/vod.m3u8")) out.write(("#EXTM3U\n#EXTINF:1,\ns0.ts\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:1,\ne1.ts\n#EXT-X-ENDLIST\n").getBytes());
                // The first key fetch gives 3 bytes, so that decrypt fails; later fetches give 16
                // zero bytes.
                if (path.equals("/k")) out.write(new byte[hits[1]++ == 0 ? 3 : 16]);
                if (path.equals("/e1.ts")) {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] iv = new byte[16];
                    // With no MEDIA-SEQUENCE the second segment's msn is 1, so the IV ends in 1 as
                    // the recorder derives it.
                    iv[15] = 1;
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"),
                        new IvParameterSpec(iv));
                    out.write(aes.doFinal("/s1.ts".getBytes()));
                }
                // The raw TS stream runs until the client hangs up.
                for (int i = 0; path.equals("/raw.ts") && i < 600; i++, Thread.sleep(50)) {
                    out.write(new byte[376]);
                }
            } catch (Exception ignored) {
            }
        });
        // A thread pool lets raw streams run side by side without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8";
        raw = live.replace("live.m3u8", "raw.ts");
        h = Harness.start(null, false);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs a line: the last call's reply data (or error) if it came. */
    private JSONObject run(String line) throws Exception {
        // Null when no reply for the last callback id was printed; otherwise data on success, or
        // the error object.
        JSONObject reply = Harness.reply(h.line(line), h.lastCallbackId());
        return reply == null ? null
            : reply.optJSONObject(reply.getBoolean("success") ? "data" : "error");
    }

    private JSONObject call(String method, Object... options) throws Exception {
        // patch turns the alternating name and value arguments into the options object.
        return run("{\"plugin\":\"Recorder\",\"method\":\"" + method + "\",\"options\":"
            + RecordService.patch(options) + "}");
    }

    /** Schedules a recording startIn to stopIn ms from now: its id, or the error message. */
    private String schedule(String url, long startIn, long stopIn) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject out = call("schedule", "urls", new JSONArray().put(url), "startAt",
            now + startIn, "stopAt", now + stopIn);
        // A refused schedule has no id, so its error message, such as "invalid-url", comes back.
        return out.optString("id", out.optString("message"));
    }

    /** Waits until the entry has that status (null: is gone) and returns it. */
    private JSONObject await(String id, String status) throws Exception {
        // 40 polls of 250 ms give about 10 s before the assertion fails.
        for (int i = 0; i < 40; i++, h.line("{\"host\":\"wait\",\"ms\":250}")) {
            JSONObject found = RecordStore.get(RuntimeEnvironment.getApplication(), id);
            // A null status waits for the entry to be removed.
            if (found == null ? status == null : status.equals(found.optString("status"))) {
                return found;
            }
        }
        throw new AssertionError(id + " never " + status);
    }

    @Test
    public void recordsLiveHlsIntoDefaultFolderAndReportsStatus() throws Exception {
        await(schedule(live, 0, 60_000), "done");
        JSONObject view = call("list").getJSONArray("recordings").getJSONObject(0);
        File file = new File(view.getString("file"));
        // All four segments arrive in order, s3 from the playlist's second fetch.
        assertEquals("/s0.ts/s1.ts/s2.ts/s3.ts", Files.readString(file.toPath()));
        assertEquals(file.length(), view.getLong("bytes"));
        assertEquals(Uri.fromFile(file).toString(), view.getString("playUrl"));
        // The page's "change" listener has callback id 5.
        assertTrue(h.out.toString().contains("\"callbackId\":\"5\""));
        JSONObject status = call("status");
        assertEquals(file.getParent(), status.getString("folder"));
        // Only this recording is in the folder, so used equals its file size.
        assertEquals(file.length(), status.getLong("used"));
        assertTrue(status.getLong("free") > 0);
    }

    @Test
    public void retryAfterAFailedDecryptGoesOnAfterTheWrittenSegments() throws Exception {
        JSONObject done = await(schedule(live.replace("live", "vod"), 0, 60_000), "done");
        // The failed decrypt is retried and s0 is not written twice; the file holds s0 and then s1
        // decrypted.
        assertEquals("/s0.ts/s1.ts", Files.readString(new File(done.getString("file")).toPath()));
    }

    @Test
    public void runningRecordingMovesStopsAndRemoves() throws Exception {
        String moved = schedule(raw, 0, 60_000);
        String stopped = schedule(raw, 0, 60_000);
        String removed = schedule(raw, 0, 60_000);
        // All three raw recordings start at once and count as recording.
        assertEquals(3, call("status").getInt("recording"));
        h.line("{\"host\":\"wait\",\"ms\":1000}");
        // The new stop 1.5 s away ends this one early, while it first stays recording.
        call("update", "id", moved, "stopAt", System.currentTimeMillis() + 1500);
        call("stop", "id", stopped);
        File file = new File(await(removed, "recording").getString("file"));
        assertTrue(file.exists());
        // Removing a running recording deletes both its entry and its file.
        call("remove", "id", removed);
        assertTrue(await(stopped, "done").getLong("bytes") > 0);
        await(moved, "recording");
        assertTrue(await(moved, "done").getLong("bytes") > 0);
        await(removed, null);
        assertFalse(file.exists());
    }

    @Test
    public void futureRecordingWaitsForItsAlarmAndBootClosesMissedOnes() throws Exception {
        String later = schedule(raw, 30_000, 60_000);
        String missed = schedule(raw, 3000, 3500);
        String cancelled = schedule(raw, 5000, 60_000);
        // Stopping a recording that has not started removes its entry.
        call("stop", "id", cancelled);
        await(cancelled, null);
        h.line("{\"host\":\"wait\",\"ms\":3600}");
        // By now missed's stop time is past, so the boot event closes it as failed.
        h.line("{\"host\":\"boot\"}");
        assertEquals("missed", await(missed, "failed").getString("error"));
        // The real clock is some 26 s short of the alarm: only a step reaching it fires it.
        h.line("{\"host\":\"alarms\",\"advance\":1000}");
        await(later, "scheduled");
        // The 30 s step passes later's start, its alarm fires and the service starts.
        assertTrue(h.line("{\"host\":\"alarms\",\"advance\":30000}").toString()
            .contains("started RecordService"));
        await(later, "recording");
        call("stop", "id", later);
        await(later, "done");
        // Refused: an ftp source, a stop before the start, over 12 hours.
        assertEquals("invalid-url", schedule("ftp://127.0.0.1/a.ts", 0, 60_000));
        assertEquals("invalid-time", schedule(raw, 9000, 8000));
        // 12 hours and 5 s is over the 12-hour limit.
        assertEquals("too-long", schedule(raw, 0, 12 * 3600_000L + 5000));
    }

    @Test
    public void chosenFolderTakesRecordingsUntilReset() throws Exception {
        call("chooseFolder");
        // Code -1 is a successful picker result; the tree URI's document id "primary:Recordings"
        // becomes the folder.
        assertEquals("primary:Recordings", run("{\"host\":\"result\",\"code\":-1,\"data\":"
            + "\"content://com.android.externalstorage.documents/tree/primary%3ARecordings\"}")
            .getString("folder"));
        JSONObject status = call("status");
        assertEquals("primary:Recordings", status.getString("folder"));
        assertFalse(status.getBoolean("defaultFolder"));
        JSONObject done = await(schedule(live, 0, 60_000), "done");
        Uri doc = Uri.parse(done.getString("playUrl"));
        // A recording in a chosen folder is a document, read through the content resolver at
        // playUrl.
        assertEquals("/s0.ts/s1.ts/s2.ts/s3.ts",
            new String(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(doc).readAllBytes()));
        // Another folder: the one holding the recording keeps its grant.
        call("chooseFolder");
        run("{\"host\":\"result\",\"code\":-1,\"data\":"
            + "\"content://com.android.externalstorage.documents/tree/primary%3AOther\"}");
        // Both the Recordings and Other trees keep persisted grants.
        assertEquals(2, RuntimeEnvironment.getApplication().getContentResolver()
            .getPersistedUriPermissions().size());
        call("remove", "id", done.getString("id"));
        // Removing the entry deletes its document from Recordings on external storage.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Recordings").list()
            .length);
        call("resetFolder");
        assertTrue(call("status").getBoolean("defaultFolder"));
        // A cancelled picker answers with no folder.
        call("chooseFolder");
        // Code 0 is a cancelled result, so folder is null.
        assertTrue(run("{\"host\":\"result\",\"code\":0}").isNull("folder"));
        call("requestExactAlarms");
        String printed = h.out.toString();
        // The reply to requestExactAlarms is checked in the printed output, not through run.
        assertTrue(printed, printed.contains("\"requestExactAlarms\",\"success\":true"));
        assertTrue(printed.contains("started android.intent.action.OPEN_DOCUMENT_TREE"));
        assertTrue(printed.contains("started android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
    }
}
