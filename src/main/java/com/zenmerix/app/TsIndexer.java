package com.zenmerix.app;

/**
 * Reads the playback timestamp from a byte stream without knowing the demuxer's
 * state — the ring may start in the middle of an access unit.
 *
 * It is a pure function of the stream: resynchronisation is harmless, and the
 * byte offset of the 0x47 of each TS packet is an absolute position in the
 * stream, consistent with what {@link TimeshiftRing#read} serves.
 *
 * MPEG-TS is fixed-size: 188 bytes starting with 0x47. From each packet we take
 * the timestamp of the start of a PES on the primary pid and keep it unwrapped
 * in the 33-bit space; the result is a playback timestamp in 90kHz ticks,
 * converted to ms.
 */
final class TsIndexer {

    /**
     * time gets every timestamp on the chosen pid; entry gets only the throttled replay starting
     * points.
     */
    interface Sink {
        void time(long ms);
        void entry(long ms, long offset);
    }

    /** 33-bit PTS wrap (prevent a false jump of 26 hours). */
    private static final long WRAP = 1L << 33;
    /** Max forward step considered real (10 s). */
    private static final long MAX_STEP = 900_000L;

    private final Sink sink;
    private final byte[] pkt = new byte[188];
    private int have;
    private long pktOffset;

    private int pid = -1;
    private int audioPid = -1;
    private int pesSeen;
    /**
     * -1 until the first timestamp, which only sets the baseline, so ms starts at 0.
     */
    private long last = -1;
    private long ticks;
    /** Time of the last indexed entry: no more than one per second. */
    private long lastEntryMs = Long.MIN_VALUE;
    /** Whether RAI has been seen, i.e. whether valid access-unit cuts exist. */
    private boolean sawRai;

    TsIndexer(Sink sink) {
        this.sink = sink;
    }

    void feed(byte[] data, int off, int len, long base) {
        for (int i = 0; i < len; i++) {
            byte b = data[off + i];
            if (have == 0) {
                if (b != 0x47) continue;
                // base must be the absolute stream position of data[off]; a packet split across
                // feed calls is completed by the next call.
                pktOffset = base + i;
            }
            pkt[have++] = b;
            if (have == 188) {
                have = 0;
                packet();
            }
        }
    }

    private long readTs(int o) {
        // 33-bit timestamp spread over 5 bytes, with the marker bits masked off.
        return ((long) (pkt[o] & 0x0E) << 29)
                | ((long) (pkt[o + 1] & 0xFF) << 22)
                | ((long) (pkt[o + 2] & 0xFE) << 14)
                | ((long) (pkt[o + 3] & 0xFF) << 7)
                | ((pkt[o + 4] & 0xFE) >> 1);
    }

    private void packet() {
        // Only packets with the payload-unit-start flag can begin a PES header.
        if ((pkt[1] & 0x40) == 0) return;
        int p = ((pkt[1] & 0x1F) << 8) | (pkt[2] & 0xFF);
        int afc = (pkt[3] >> 4) & 0x03;
        // afc 0 is reserved and afc 2 carries only an adaptation field, so neither has a payload.
        if (afc == 0 || afc == 2) return;
        int payload = 4;
        // With the RAI flag this packet is an access-unit cut: the only cut
        // along the ring where a replay from blind resync starts decodable.
        boolean rai = false;
        if (afc == 3) {
            int adapt = pkt[4] & 0xFF;
            if (adapt > 0) {
                rai = (pkt[5] & 0x40) != 0;
            }
            payload = 5 + adapt;
        }
        // A PES header is 9 bytes plus the optional fields; below that neither
        // the PTS nor the DTS is readable.
        if (payload + 14 > 188) return;
        if (pkt[payload] != 0 || pkt[payload + 1] != 0 || pkt[payload + 2] != 1) return;

        int sid = pkt[payload + 3] & 0xFF;
        int ptsDts = (pkt[payload + 7] & 0xFF) >> 6;
        if ((ptsDts & 0x2) == 0) return;
        // The DTS ends 19 bytes into the header; one cut off by the packet's end is not readable.
        if (ptsDts == 0x3 && payload + 19 > 188) return;

        boolean video = sid >= 0xE0 && sid <= 0xEF;
        boolean audio = (sid >= 0xC0 && sid <= 0xDF) || sid == 0xBD;

        if (pid < 0) {
            // Pid candidates: the first video; if none shows up within a
            // reasonable number of PES headers, the first audio.
            pesSeen++;
            if (video) pid = p;
            else if (audio && audioPid < 0) audioPid = p;
            // Audio is used only after more than 300 PES headers have gone by without video.
            if (pid < 0 && audioPid >= 0 && pesSeen > 300) pid = audioPid;
            if (pid < 0) return;
        }
        if (p != pid) return;

        long pts;
        if (ptsDts == 0x3) {
            // Both present: use the DTS, which follows the PTS.
            pts = readTs(payload + 14);
        } else {
            pts = readTs(payload + 9);
        }

        if (last >= 0) {
            long d = pts - last;
            // Example: last = 2^33 - 900 and pts = 900 give d = 1800 - 2^33, which becomes +1800
            // after adding WRAP.
            if (d < -(WRAP / 2)) d += WRAP;
            else if (d > WRAP / 2) d -= WRAP;
            if (d < 0 && d > -90_000L) return; // micro-reorder: ignore, stay monotonic
            if (d < 0 || d > MAX_STEP) d = 0;  // resync / discontinuity: freeze time
            ticks += d;
        }
        last = pts;

        // 90 ticks per ms: 180000 ticks give 2000 ms.
        long ms = ticks / 90;
        sink.time(ms);
        if (rai) sawRai = true;
        // The indexed entry is the replay start: prefer an RAI once one has
        // been seen, so cuts never land on a P/B access unit.
        if (sawRai && !rai) return;
        // At most one entry per second of indexed time.
        if (lastEntryMs == Long.MIN_VALUE || ms - lastEntryMs >= 1000) {
            lastEntryMs = ms;
            sink.entry(ms, pktOffset);
        }
    }
}
