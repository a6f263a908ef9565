package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/** The player's epgUrl, oledSafe and record extras, and the guide's now-lookup. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest {

    private HttpServer server;
    private Harness h;
    private String agent;
    // The programme running now on channel c1 ends here.
    private final long stop = (System.currentTimeMillis() / 60_000 + 20) * 60_000;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                if (ex.getRequestURI().getPath().endsWith(".gz")) {
                    agent = ex.getRequestHeaders().getFirst("User-Agent");
                    GZIPOutputStream gz = new GZIPOutputStream(out);
                    gz.write(("<tv><programme start='" + xmltv(stop - 3_600_000) + "' stop='"
                            + xmltv(stop) + "' channel='c1'><title>Evening News</title>"
                            + "</programme></tv>").getBytes());
                    gz.finish();
                    return;
                }
                // Else a live stream of empty TS packets for 30 s.
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                for (int i = 0; i < 6000; i++, Thread.sleep(5)) out.write(packet);
            } catch (Exception ignored) {
                // The player or the recorder hung up.
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // An XMLTV time in UTC (no offset) of a whole minute.
    private static String xmltv(long ms) {
        return Instant.ofEpochMilli(ms).toString().replaceAll("\\D", "");
    }

    private static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    private static String clock(long ms) {
        return android.text.format.DateFormat.getTimeFormat(RuntimeEnvironment.getApplication())
                .format(ms);
    }

    // Plays channels One (epgId c1) and Two (c2) with the guide and the given extras.
    private void play(String extras) throws Exception {
        h = Harness.start(null, false);
        String base = "'http://127.0.0.1:" + server.getAddress().getPort();
        h.line("{plugin:NativePlayer,method:play,options:{" + extras + ",epgUrl:" + base
                + "/guide.xml.gz',userAgent:'NipoTest/1',items:[{name:One,key:a,epgId:c1,url:"
                + base + "/a'},{name:Two,key:b,epgId:c2,url:" + base + "/b'}]}}");
    }

    private String screen() throws Exception {
        return h.line("{host:screen}").toString();
    }

    private void keys(String... keys) throws Exception {
        for (String k : keys) h.line("{host:key,key:" + k + "}");
    }

    // Picks the options' fourth row: after the two delays and the favourite.
    private void pickRecordRow() throws Exception {
        keys("MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        h.line("{host:wait,ms:1500}");
    }

    private static JSONObject recordingOf(String channel) {
        for (JSONObject rec : RecordStore.all(RuntimeEnvironment.getApplication())) {
            if (channel.equals(rec.optString("channel"))) return rec;
        }
        return null;
    }

    @Test
    public void guideShowsTheProgrammeNowAndOledSafeClearsTheScreen() throws Exception {
        play("oledSafe:true,record:{stopAt:" + (stop + 600_000) + "}");
        assertEquals("NipoTest/1", agent);
        assertTrue(screen().contains("One\n" + str(R.string.now, "Evening News")));
        keys("DPAD_UP");
        assertTrue(screen().contains("Two\n" + str(R.string.no_epg)));
        // Two has no programme: a recording would end at record's stopAt.
        keys("MENU");
        assertTrue(screen().contains(str(R.string.rec_until, clock(stop + 600_000))));
        // With oledSafe no overlay, not even the options, stays long without input.
        h.line("{host:wait,ms:5000}");
        assertEquals("[]", screen());
    }

    @Test
    public void recordRunsToTheProgrammeEndAndStops() throws Exception {
        play("record:{}");
        pickRecordRow();
        JSONObject rec = recordingOf("One");
        assertEquals("recording", rec.getString("status"));
        assertEquals(stop, rec.getLong("stopAt"));
        assertEquals("Evening News a", rec.getString("title") + " " + rec.getString("channelKey"));
        assertTrue(screen().contains(str(R.string.rec_recording_until, clock(stop))));
        pickRecordRow();
        rec = recordingOf("One");
        assertEquals("done", rec.getString("status"));
        // Two has no programme and record no stopAt: nothing starts.
        keys("DPAD_UP");
        pickRecordRow();
        assertTrue(h.out.contains("toast " + str(R.string.rec_no_guide)));
        assertNull(recordingOf("Two"));
    }

    private static String prog(String times, String title) {
        return "<programme " + times + " channel='c'><title>" + title + "</title></programme>";
    }

    @Test
    public void nowLookupAtProgrammeEdges() throws Exception {
        // A: 10:00-10:30 UTC, its start given in +0100, its stop without seconds.
        Epg epg = Epg.parse(new ByteArrayInputStream(("<tv>"
                + prog("start='20240101110000' stop='20240101120000'", "B")
                + prog("start='20240101110000 +0100' stop='202401011030 +0000'", "A")
                + prog("start='20240101130000'", "C") + prog("start='202401011400' stop='x'", "D")
                + "</tv>").getBytes()));
        long ten = 1_704_103_200_000L; // 2024-01-01 10:00 UTC
        long hour = 3_600_000;
        assertEquals("A", epg.now("c", ten).title);
        // The stop is exclusive; B has no offset, so it is in UTC.
        assertNull(epg.now("c", ten + hour / 2));
        assertEquals("B", epg.now("c", ten + hour).title);
        // Without a (readable) stop: until the next programme; the last one never runs.
        assertEquals("C", epg.now("c", ten + 4 * hour - 1).title);
        assertNull(epg.now("c", ten + 4 * hour));
    }
}
