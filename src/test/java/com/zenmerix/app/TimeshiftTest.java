/*
 * Tests timeshift end to end, then its parts one at a time. The first test serves a paced MPEG-TS
 * channel from a local HTTP server, drives the player through Harness JSON lines (play, key
 * presses, waits) and reads the behind-live badge from the screen dump. The remaining tests call
 * TimeshiftRing, TsIndexer, TimeshiftRecorder's playlist parsing and TimeshiftOverlay's badge text
 * directly, with hand-built TS packets and playlists. serve sets the server field, and the After
 * hook stops that server after each test.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

/** Timeshift through the player, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class TimeshiftTest {

    private HttpServer server;

    /**
     * Stopping with zero delay frees the port and ends any handler still streaming; server stays
     * null when a test never called serve.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    // /live.ts streams a 24 s channel in real time; other paths give an fMP4 HLS playlist.
    private String serve() throws Exception {
        // Built once per server, so each request to the live path replays the same 24 s of bytes
        // from the start.
        byte[] ts = channel(24);
        // Port 0 lets the system pick a free port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean live = ex.getRequestURI().getPath().endsWith(".ts");
            // A length of 0 makes the response chunked, so the body can go out packet by packet
            // with no size known in advance.
            ex.sendResponseHeaders(200, 0);
            long start = System.currentTimeMillis();
            try (var o = ex.getResponseBody()) {
                if (!live) o.write("#EXTM3U\n#EXT-X-MAP:URI=\"i\"\n#EXTINF:6,\ns\n".getBytes());
                for (int i = 0; live && i < ts.length; i += 188) {
                    // Packet i is due at start + 24000 * i / ts.length ms; with 13536 bytes, the
                    // packet at byte 6768 goes out 12 s in. Sleeping only until that moment keeps
                    // real speed even after a slow write.
                    Thread.sleep(Math.max(0,
                            start + 24_000L * i / ts.length - System.currentTimeMillis()));
                    o.write(ts, i, 188);
                    o.flush();
                }
            } catch (Exception recorderHungUp) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A channel of one 16x16 H.264 keyframe a second as MPEG-TS, each behind a PAT and a PMT: the
     * video packet carries the PCR and the random access flag, its PES the PTS.
     */
    static byte[] channel(int seconds) {
        HexFormat hex = HexFormat.of();
        byte[] pat = hex.parseHex("474000100000b00d0001c100000001f0002ab104b2");
        byte[] pmt = hex.parseHex("475000100002b0120001c10000e100f0001be100f00015bd4d56");
        byte[] pes = hex.parseHex("000001e0000080800521000100010000000109f0000000016764100aacbbd8"
                + "0880000003008000000301020000000168ee0f2c8b00000165888404bffee8c9fccb2d79e675"
                + "1a89965a0f9d");
        // Three packets a second, PAT, PMT and video, so second s starts at byte s * 564.
        byte[] out = new byte[seconds * 3 * 188];
        // Bytes the copies below leave alone stay 0xFF, which fills the video adaptation field and
        // the PAT and PMT tails as stuffing.
        Arrays.fill(out, (byte) 0xFF);
        for (int s = 0; s < seconds; s++) {
            int at = s * 3 * 188;
            // PCR runs at 90 kHz from zero and the PTS sits 126000 ticks (1.4 s) ahead; second 2
            // gets PCR 180000 and PTS 306000.
            long pcr = s * 90_000L;
            long pts = pcr + 126_000;
            // Packs the 33-bit PTS into PES bytes 9 to 13 in the MPEG layout with marker bits set;
            // the array is reused, so each second overwrites the previous timestamp.
            pes[9] = (byte) (0x21 | (pts >> 29 & 0x0E));
            pes[10] = (byte) (pts >> 22);
            pes[11] = (byte) (pts >> 14 | 1);
            pes[12] = (byte) (pts >> 7);
            pes[13] = (byte) (pts << 1 | 1);
            // 0x30 means adaptation field plus payload, with continuity counter s mod 16; length
            // 183 - pes.length makes 4 header bytes, 1 length byte, the field and the PES total
            // 188. 0x50 flags random access and PCR, followed by the 33-bit PCR base and a zero
            // extension.
            byte[] video = {0x47, 0x41, 0x00, (byte) (0x30 | s & 15), (byte) (183 - pes.length),
                0x50, (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                (byte) (pcr << 7 | 0x7E), 0};
            System.arraycopy(pat, 0, out, at, pat.length);
            System.arraycopy(pmt, 0, out, at + 188, pmt.length);
            System.arraycopy(video, 0, out, at + 376, video.length);
            // The PES is aligned to end at the packet boundary, leaving the stuffing between the
            // PCR and the PES.
            System.arraycopy(pes, 0, out, at + 564 - pes.length, pes.length);
            // Gives the PAT (byte 3) and PMT (byte 191) packets a payload-only header with the
            // same running counter.
            out[at + 3] = out[at + 191] = (byte) (0x10 | s & 15);
        }
        return out;
    }

    /**
     * Asks the NativePlayer plugin to play one live item with timeshift on or off, and returns
     * what the harness printed.
     */
    private static List<String> play(Harness h, String url, boolean timeshift) throws Exception {
        return h.line("{\"plugin\":\"NativePlayer\",\"method\":\"play\",\"options\":{\"items\":"
                + "[{\"url\":\"" + url + "\"}],\"live\":true,\"timeshift\":" + timeshift + "}}");
    }

    private static List<String> key(Harness h, String key) throws Exception {
        return h.line("{\"host\":\"key\",\"key\":\"" + key + "\"}");
    }

    // Seconds behind live on the badge, -1 when it reads LIVE, -2 when hidden.
    private static int badge(Harness h) throws Exception {
        for (String line : h.line("{\"host\":\"screen\"}")) {
            // Only a zero-minute reading matches, optionally after the pause glyph; the last two
            // characters are the seconds, so −0:07 gives 7.
            if (line.matches("screen (❚❚ )?−0:\\d\\d")) {
                return Integer.parseInt(line.substring(line.length() - 2));
            }
            if (line.equals("screen LIVE")) return -1;
        }
        return -2;
    }

    @Test
    public void pausedChannelFallsBehindLiveStepsBackAndReturns() throws Exception {
        String base = serve();
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        play(h, base + "/live.ts", true);
        // Some played seconds lie behind the pause point, so a step back has room.
        h.line("{\"host\":\"wait\",\"ms\":3000}");
        // Under load the wait runs longer while the channel goes on.
        long pausedAt = System.currentTimeMillis();
        key(h, "MEDIA_PLAY_PAUSE");
        h.line("{\"host\":\"wait\",\"ms\":5000}");
        // Whole seconds actually spent paused, measured here because the wait can overrun.
        long paused = (System.currentTimeMillis() - pausedAt) / 1000;
        key(h, "MEDIA_PLAY_PAUSE");
        int behind = badge(h);
        // At least 4 s behind after a 5 s pause, and no more than 2 s beyond the measured pause.
        assertTrue(behind + " after " + paused, behind >= 4 && behind <= paused + 2);
        // One step back must land further behind live than the resume point.
        key(h, "DPAD_LEFT");
        int further = badge(h);
        assertTrue(further + " after " + behind, further > behind);
        key(h, "DPAD_RIGHT");
        // Two steps forward from there reach the live edge, where the badge reads LIVE.
        key(h, "DPAD_RIGHT");
        assertEquals(-1, badge(h));
        h.line("{\"host\":\"back\"}");
        // The served playlist names an init map (EXT-X-MAP); playing it with timeshift must give
        // this toast.
        assertTrue(play(h, base + "/fmp4.m3u8", true)
                .contains("toast Timeshift is not available for this stream"));
        h.line("{\"host\":\"back\"}");
        // Without timeshift, the pause key must only show the Premium toast while playback goes
        // on.
        play(h, base + "/live.ts", false);
        assertTrue(key(h, "MEDIA_PLAY_PAUSE").contains("toast Pausing live TV needs Premium"));
        assertTrue(((PlayerActivity) h.front()).player.getPlayWhenReady());
    }

    @Test
    public void ringWrapsKeepsItsTimeWindowAndSeeksToEntries() throws Exception {
        // A 1000-byte ring, so the 1300 bytes written over two calls overwrite the first 300.
        TimeshiftRing ring = new TimeshiftRing(File.createTempFile("ring", null), 1000);
        byte[] data = new byte[1300];
        new Random(7).nextBytes(data);
        ring.write(data, 0, 600);
        ring.write(data, 600, 700);
        byte[] got = new byte[1000];
        // read may return fewer bytes than asked, such as where data wraps at the ring's end, so
        // the loop resumes from n until 1000 bytes arrive.
        for (int n = 0; n < 1000; ) n += ring.read(300 + n, got, n, 1000 - n);
        assertEquals(ByteBuffer.wrap(data, 300, 1000), ByteBuffer.wrap(got));
        // Offset 299 is already overwritten, so reading it throws.
        assertThrows(TimeshiftRing.BehindException.class, () -> ring.read(299, got, 0, 10));
        // Entries at 0, 1000, 2000 and 3000 ms point at offsets 300, 600, 900 and 1200.
        for (int i = 0; i < 4; i++) ring.addEntry(i * 1000, 300 + i * 300);
        ring.setLiveMs(3500);
        // With live at 3500 ms a 2000 ms window keeps from 1500 ms on, so the 2000 ms entry at
        // offset 900 becomes the oldest and the tail moves there.
        ring.trimToWindow(2000);
        assertEquals(900, ring.tail());
        // A seek before the window lands on the oldest kept entry, 2999 ms takes the 2000 ms
        // entry, and a seek past live takes the newest, offset 1200.
        assertEquals(900, ring.seekPoint(0).offset);
        assertEquals(2000, ring.seekPoint(2999).ms);
        assertEquals(1200, ring.seekPoint(99_999).offset);
        ring.close();
    }

    @Test
    public void readerAtTheTailNeverGetsBytesTheWriterOverwrites() throws Exception {
        // A 64-byte ring laps about 15600 times over the 1,000,000 bytes, so the reader keeps
        // racing the writer.
        TimeshiftRing ring = new TimeshiftRing(File.createTempFile("ring", null), 64);
        Thread writer = new Thread(() -> {
            byte[] chunk = new byte[16];
            try {
                for (long at = 0; at < 1_000_000; at += 16) {
                    // The byte at stream offset p holds p mod 251; 251 shares no factor with 64,
                    // so a slot's value from a recent lap differs and a stale byte fails the
                    // check.
                    for (int i = 0; i < 16; i++) chunk[i] = (byte) ((at + i) % 251);
                    ring.write(chunk, 0, 16);
                }
            } catch (IOException ignored) {
            }
            ring.finish(null);
        });
        writer.start();
        byte[] got = new byte[16];
        while (writer.isAlive()) {
            // Reading right at the tail is the tightest case: the writer may overwrite it during
            // the read.
            long pos = ring.tail();
            try {
                // Every byte returned must match its offset; a BehindException, when the tail
                // moved on first, is allowed.
                int n = ring.read(pos, got, 0, 16);
                for (int i = 0; i < n; i++) assertEquals((byte) ((pos + i) % 251), got[i]);
            } catch (TimeshiftRing.BehindException behind) {
            }
        }
        ring.close();
    }

    // A packet opening a video PES with this PTS, a random access point when rai.
    private static byte[] pes(long pts, boolean rai) {
        // With rai, a one-byte adaptation field carries only the random access flag; without it
        // the header is the plain 4 bytes with payload only.
        byte[] tsHead = {0x47, 0x41, 0, (byte) (rai ? 0x30 : 0x10), 1, 0x40};
        // No marker bits: the indexer masks them off.
        byte[] pesHead = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
            (byte) (pts >> 29), (byte) (pts >> 22), (byte) (pts >> 14), (byte) (pts >> 7),
            (byte) (pts << 1)};
        // The PES header follows the TS header directly, and the rest of the 188 bytes stays zero.
        return ByteBuffer.allocate(188).put(tsHead, 0, rai ? 6 : 4).put(pesHead).array();
    }

    @Test
    public void indexerUnwrapsPtsKeepsOneEntryASecondAndPrefersRandomAccessCuts() {
        StringBuilder entries = new StringBuilder();
        TsIndexer indexer = new TsIndexer(new TsIndexer.Sink() {
            @Override
            public void time(long ms) {}

            @Override
            public void entry(long ms, long offset) {
                entries.append(ms + "@" + offset + " ");
            }
        });
        // Half seconds over the 33-bit wrap, then random access at 2.5 s and 4.5 s.
        long[] pts = {(1L << 33) - 90_000, (1L << 33) - 45_000, 0, 135_000, 270_000, 315_000};
        // Relative to the first PTS these are 0, 0.5, 1 (after the wrap), 2.5, 4 and 4.5 s, at
        // offsets i * 188.
        for (int i = 0; i < 6; i++) indexer.feed(pes(pts[i], i == 3 || i == 5), 0, 188, i * 188L);
        // A PTS and DTS header that the packet's end cuts off is passed over.
        byte[] cut = pes(0, true);
        // Copies the PES start, up to its header length byte, into bytes 171 to 179.
        System.arraycopy(pes(0, false), 4, cut, 171, 9);
        // An adaptation field of 166 bytes puts the payload start at 4 + 1 + 166 = 171.
        cut[4] = (byte) 166;
        // Byte 178 now flags PTS and DTS, ten bytes that would run past the packet's end.
        cut[178] = (byte) 0xC0;
        indexer.feed(cut, 0, 188, 1128);
        // 0 ms at 0 and 1000 ms at 376 come once a second, then 2500 at 564 and 4500 at 940; 4000
        // ms at 752 and the cut packet at 1128 add nothing.
        assertEquals("0@0 1000@376 2500@564 4500@940 ", entries.toString());
    }

    @Test
    public void playlistsParseAndTheVariantStaysUnderTheCap() throws Exception {
        String base = "http://h/p/x";
        String variant = "#EXT-X-STREAM-INF:BANDWIDTH=";
        // Variants at 3, 8 and 20 Mbit/s with relative URIs, resolved against the playlist's
        // directory.
        var master = TimeshiftRecorder.parse(variant + "3000000\nlow\n" + variant + "8000000\nmid\n"
                + variant + "20000000\nhigh\n", base);
        // Picks 8 Mbit/s here and 15 from 20 and 15, so 20 Mbit/s is over the cap and 15 is not.
        assertEquals("http://h/p/mid", TimeshiftRecorder.pickVariant(master));
        assertEquals("http://h/p/b", TimeshiftRecorder.pickVariant(TimeshiftRecorder.parse(
                variant + "20000000\na\n" + variant + "15000000\nb\n", base)));
        // CRLF line ends, a title after the duration and a root-relative URI.
        var media = TimeshiftRecorder.parse("#EXT-X-TARGETDURATION:4\r\n"
                + "#EXT-X-MEDIA-SEQUENCE:100\r\n#EXT-X-KEY:METHOD=NONE\r\n#EXTINF:4,\r\na.ts\r\n"
                + "#EXTINF:3.5,title\r\n/b.ts\r\n#EXT-X-ENDLIST\r\n", base);
        var b = media.segments.get(1);
        assertEquals("101 3.5 http://h/b.ts 4.0 true false", b.seq + " " + b.dur + " " + b.url
                + " " + media.target + " " + media.endList + " " + media.encrypted);
        var locked = TimeshiftRecorder.parse("#EXT-X-KEY:METHOD=AES-128\n"
                + "#EXT-X-MAP:URI=\"i\"\n#EXT-X-MEDIA:TYPE=AUDIO,URI=\"a\"\n", base);
        // AES-128, an init map and audio in its own rendition each set their flag.
        assertTrue(locked.encrypted && locked.map && locked.separateAudio);
    }

    @Test
    public void behindBadgeRoundsToSeconds() {
        // 3725.4 s rounds to 1:02:05, 59.6 s to a full 1:00, and −500 ms comes out as −0:00.
        assertEquals("−1:02:05", TimeshiftOverlay.formatBehind(3_725_400));
        assertEquals("−1:00", TimeshiftOverlay.formatBehind(59_600));
        assertEquals("−0:00", TimeshiftOverlay.formatBehind(-500));
    }
}
