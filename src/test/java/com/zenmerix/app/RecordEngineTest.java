package com.zenmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** The playlist, segment-tracking, naming and timing rules the recorder rests on. */
public class RecordEngineTest {

    private static final String BASE = "http://127.0.0.1/live/index.m3u8";

    @Test
    public void masterPlaylistRanksVariantsAndPrefersMuxedAudio() throws IOException {
        RecordEngine.Playlist p = RecordEngine.parse("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900000,AUDIO=\"aud\"\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nmid.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=x\nlow.m3u8\n#EXTINF:4,\nignored.ts\n", BASE);
        assertTrue(p.master && p.segments.isEmpty());
        assertEquals(3, p.variants.size());
        assertEquals("http://127.0.0.1/live/hi/index.m3u8", p.variants.get(0).uri);
        assertTrue(p.variants.get(0).separateAudio);
        assertFalse(p.variants.get(1).separateAudio);
        assertEquals(0, p.variants.get(2).bandwidth);
        assertSame(p.variants.get(1), RecordEngine.pickVariant(p.variants));
        // When every variant has separate audio, the highest bandwidth wins.
        List<RecordEngine.Variant> all = new ArrayList<>(p.variants.subList(0, 1));
        all.add(0, variant(100, true));
        assertSame(p.variants.get(0), RecordEngine.pickVariant(all));
        assertNull(RecordEngine.pickVariant(new ArrayList<>()));
    }

    @Test
    public void mediaPlaylistCarriesKeyMapAndByteRanges() throws IOException {
        RecordEngine.Playlist p = RecordEngine.parse("#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXT-X-MEDIA-SEQUENCE:10\n#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"700\"\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\",IV=0x01\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:1000@700\nmedia.mp4\n"
                + "#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\n#EXT-X-BYTERANGE:500\nmedia.mp4\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:3.5,\nnext.mp4\n#EXT-X-ENDLIST\n", BASE);
        assertTrue(p.endList);
        RecordEngine.Seg a = p.segments.get(0), b = p.segments.get(1), c = p.segments.get(2);
        assertEquals(700, a.off);
        assertEquals(1000, a.len);
        assertEquals("http://127.0.0.1/live/init.mp4", a.mapUri);
        assertEquals(0, a.mapOff);
        assertEquals(700, a.mapLen);
        // The second range continues where the first ended; key, map and msn carry on.
        assertEquals(11, b.msn);
        assertEquals(1700, b.off);
        assertEquals(500, b.len);
        assertTrue(b.discontinuity);
        assertEquals("AES-128", b.keyMethod);
        assertEquals("http://127.0.0.1/live/k.bin", b.keyUri);
        assertEquals(12, c.msn);
        assertNull(c.keyMethod);
        assertEquals(-1, c.len);
        assertFalse(c.discontinuity);
        assertEquals(a.mapUri, c.mapUri);
    }

    @Test(expected = IOException.class)
    public void textWithoutHeaderIsNoPlaylist() throws IOException {
        RecordEngine.parse("<html>\n#EXTM3U\n", BASE);
    }

    @Test
    public void newSegmentsTakesLiveEdgeThenFlagsGapAndRestart() throws IOException {
        RecordEngine.HlsState st = new RecordEngine.HlsState();
        List<RecordEngine.Seg> out = RecordEngine.newSegments(st, live(0, 5, "a"));
        assertEquals(3, out.size());
        assertEquals(3, out.get(0).msn);
        assertTrue(RecordEngine.newSegments(st, live(1, 5, "a")).isEmpty());
        out = RecordEngine.newSegments(st, live(8, 9, "a"));
        assertTrue(st.gap);
        assertEquals(2, out.size());
        // The stream restarted at 0 with new segment names: the last three, from a discontinuity.
        out = RecordEngine.newSegments(st, live(0, 5, "b"));
        assertTrue(st.reset);
        assertEquals(3, out.size());
        assertEquals("http://127.0.0.1/live/b3.ts", out.get(0).uri);
        assertTrue(out.get(0).discontinuity);
        assertEquals(1, RecordEngine.newSegments(st, live(4, 6, "b")).size());
    }

    @Test
    public void ivComesFromAttributeOrSequenceNumber() {
        RecordEngine.Seg s = new RecordEngine.Seg();
        s.msn = 258;
        byte[] expected = new byte[16];
        expected[14] = 1;
        expected[15] = 2;
        assertArrayEquals(expected, RecordEngine.iv(s));
        s.keyIv = "0xFF000000000000000000000000000000AB";
        expected = new byte[16];
        expected[15] = (byte) 0xAB;
        assertArrayEquals(expected, RecordEngine.iv(s));
    }

    @Test
    public void fileBaseIsSafeAndShort() {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 5, 7, 9);
        long ms = c.getTimeInMillis();
        assertEquals("BBC One - 2024-03-05 07h09",
                RecordEngine.fileBase("BBC: One", "BBC: One", ms));
        assertEquals("Ch - Film - 2024-03-05 07h09", RecordEngine.fileBase("Ch", "Film?", ms));
        assertEquals("2024-03-05 07h09", RecordEngine.fileBase("", null, ms));
        assertEquals(120, RecordEngine.fileBase("x".repeat(200), "", ms).length());
    }

    @Test
    public void delaysPaceVodAndClampReloads() {
        assertEquals(10_000, RecordEngine.paceDelayMs(25, 0, 5000));
        assertEquals(0, RecordEngine.paceDelayMs(12, 0, 5000));
        RecordEngine.Playlist p = new RecordEngine.Playlist();
        assertEquals(6000, RecordEngine.reloadDelayMs(p, true));
        assertEquals(3000, RecordEngine.reloadDelayMs(p, false));
        p.targetDuration = 30;
        assertEquals(10_000, RecordEngine.reloadDelayMs(p, true));
        p.targetDuration = 1;
        assertEquals(1000, RecordEngine.reloadDelayMs(p, false));
    }

    private static RecordEngine.Variant variant(long bandwidth, boolean separateAudio) {
        RecordEngine.Variant v = new RecordEngine.Variant();
        v.bandwidth = bandwidth;
        v.separateAudio = separateAudio;
        return v;
    }

    private static RecordEngine.Playlist live(int first, int last, String name) throws IOException {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        for (int i = first; i <= last; i++) text.append("#EXTINF:2,\n").append(name + i + ".ts\n");
        return RecordEngine.parse(text.toString(), BASE);
    }
}
