/*
 * Plain JUnit tests, with no Android runtime, of RecordEngine's static rules: parse turns M3U8
 * text into a Playlist of variants or segments, pickVariant chooses a variant, newSegments keeps
 * an HlsState across successive live windows, and iv, fileBase, paceDelayMs and reloadDelayMs
 * compute single values. next builds a synthetic window and runs it through parse and newSegments
 * with the same state, as a live recording would.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/** The playlist, segment-tracking, naming and timing rules the recorder rests on. */
public class RecordEngineTest {

    private static final String BASE = "http://127.0.0.1/live/index.m3u8";

    @Test
    public void masterPlaylistRanksVariantsAndPrefersMuxedAudio() throws IOException {
        // Three variants: hi at 900000 with an AUDIO group, mid at 500000 with no group, low with
        // an unreadable bandwidth; ignored.ts follows the last of them.
        RecordEngine.Playlist p = RecordEngine.parse("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,"
            + "GROUP-ID=\"aud\",URI=\"en.m3u8\"\n#EXT-X-STREAM-INF:BANDWIDTH=900000,AUDIO=\"aud\"\n"
            + "hi.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nmid.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=x\nlow.m3u8\nignored.ts\n", BASE);
        List<RecordEngine.Variant> all = p.variants;
        // A master playlist yields no segments, so the stray ignored.ts is not taken.
        assertTrue(p.master && p.segments.isEmpty());
        assertEquals(0, all.get(2).bandwidth);
        // mid beats hi even though hi's bandwidth is higher, because hi takes its audio from a
        // separate group.
        assertEquals(all.get(1), RecordEngine.pickVariant(all));
        // When every variant has separate audio, the highest bandwidth wins.
        all.get(1).separateAudio = all.get(2).separateAudio = true;
        assertEquals(all.get(0), RecordEngine.pickVariant(all));
        // An empty list gives no variant rather than an exception.
        assertNull(RecordEngine.pickVariant(List.of()));
    }

    @Test
    public void mediaPlaylistCarriesKeyMapAndByteRanges() throws IOException {
        RecordEngine.Playlist p = RecordEngine.parse("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:10\n"
            + "#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"700\"\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXT-X-BYTERANGE:1000@700\nmedia.mp4\n"
            + "#EXT-X-DISCONTINUITY\n#EXT-X-BYTERANGE:500\nmedia.mp4\n#EXT-X-KEY:METHOD=NONE\n"
            + "next.mp4\n#EXT-X-ENDLIST\n", BASE);
        assertTrue(p.endList);
        RecordEngine.Seg a = p.segments.get(0), b = p.segments.get(1), c = p.segments.get(2);
        // 1000@700 gives offset 700 and length 1000; the map's BYTERANGE 700 with no offset starts
        // at 0.
        assertEquals("700 1000 0 700", a.off + " " + a.len + " " + a.mapOff + " " + a.mapLen);
        // The second range continues where the first ended; key, map and msn carry on.
        assertEquals("11 1700 true AES-128 http://127.0.0.1/live/k.bin",
            b.msn + " " + b.off + " " + b.discontinuity + " " + b.keyMethod + " " + b.keyUri);
        // Range and discontinuity are the segment's own; METHOD=NONE clears the key.
        assertEquals("-1 false null http://127.0.0.1/live/init.mp4",
            c.len + " " + c.discontinuity + " " + c.keyMethod + " " + c.mapUri);
    }

    @Test(expected = IOException.class)
    public void textWithoutHeaderIsNoPlaylist() throws IOException {
        // The #EXTM3U header must be on the first line; later on it does not count.
        RecordEngine.parse("<html>\n#EXTM3U\n", BASE);
    }

    @Test
    public void newSegmentsTakesLiveEdgeThenFlagsGapAndRestart() throws IOException {
        RecordEngine.HlsState st = new RecordEngine.HlsState();
        // A first window 0 to 5 starts at the live edge, taking only its last three.
        assertEquals("[3, 4, 5]", next(st, 0, 5, "a"));
        // Window 1 to 5 adds nothing past the 5 already taken.
        assertEquals("[]", next(st, 1, 5, "a"));
        // 6 and 7 dropped out of the window unseen, so gap is set.
        assertEquals("[8, 9]", next(st, 8, 9, "a"));
        assertTrue(st.gap);
        // The stream restarted at 0 with new segment names: the last three, from a discontinuity.
        assertEquals("[3 discontinuity, 4, 5]", next(st, 0, 5, "b"));
        assertTrue(st.reset);
        assertEquals("[6]", next(st, 4, 6, "b"));
    }

    @Test
    public void ivComesFromAttributeOrSequenceNumber() {
        RecordEngine.Seg s = new RecordEngine.Seg();
        // 258 is 0x102; with no IV attribute the segment's msn becomes the IV bytes.
        s.msn = 258;
        assertEquals(BigInteger.valueOf(258), new BigInteger(RecordEngine.iv(s)));
        // Only the last 32 hex digits count.
        s.keyIv = "0xFF000000000000000000000000000000AB";
        assertEquals(BigInteger.valueOf(0xAB), new BigInteger(RecordEngine.iv(s)));
    }

    @Test
    public void fileBaseIsSafeAndShort() {
        // Built in the default time zone, so the formatted time reads 07h09.
        long ms = new GregorianCalendar(2024, GregorianCalendar.MARCH, 5, 7, 9).getTimeInMillis();
        // A title equal to the channel appears once, and the colon is removed.
        assertEquals("BBC 1 - 2024-03-05 07h09", RecordEngine.fileBase("BBC: 1", "BBC: 1", ms));
        assertEquals("Ch - Film - 2024-03-05 07h09", RecordEngine.fileBase("Ch", "Film?", ms));
        // An empty channel and a null title leave only the date and time.
        assertEquals("2024-03-05 07h09", RecordEngine.fileBase("", null, ms));
        // A 200-character channel is cut so the whole name is 120 characters.
        assertEquals(120, RecordEngine.fileBase("x".repeat(200), "", ms).length());
    }

    @Test
    public void delaysPaceVodAndClampReloads() {
        // With the second and third arguments fixed at 0 and 5000, a first argument of 25 gives 10
        // 000 ms and 12 gives 0.
        assertEquals(10_000, RecordEngine.paceDelayMs(25, 0, 5000));
        assertEquals(0, RecordEngine.paceDelayMs(12, 0, 5000));
        RecordEngine.Playlist p = new RecordEngine.Playlist();
        // A new Playlist gives 6000 ms for true and 3000 ms for false.
        assertEquals(6000, RecordEngine.reloadDelayMs(p, true));
        assertEquals(3000, RecordEngine.reloadDelayMs(p, false));
        p.targetDuration = 30;
        // A 30 s target duration is clamped down to 10 000 ms.
        assertEquals(10_000, RecordEngine.reloadDelayMs(p, true));
        p.targetDuration = 1;
        assertEquals(1000, RecordEngine.reloadDelayMs(p, false));
    }

    /** The msns newSegments takes from a live window first..last. */
    private static String next(RecordEngine.HlsState st, int first, int last, String name)
            throws IOException {
        // Names run name+first.ts to name+last.ts under MEDIA-SEQUENCE first, so msns equal i; the
        // output reads like "[3 discontinuity, 4, 5]".
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = first; i <= last; i++) text.append(name + i + ".ts\n");
        return RecordEngine.newSegments(st, RecordEngine.parse(text.toString(), BASE)).stream()
            .map(s -> s.msn + (s.discontinuity ? " discontinuity" : "")).toList().toString();
    }
}
