/*
 * Copies a live stream into a TimeshiftRing on its own thread, feeding every byte written through
 * a TsIndexer whose entries and times go back into the ring. run() peeks at the first bytes to
 * choose between a raw MPEG-TS path that reconnects and pumps indefinitely and an HLS path that
 * picks a variant, polls the media playlist and records each segment through the same pump().
 * pump() and waitBeforeRetry() share outageSince and attempt: successful bytes reset them,
 * failures grow the backoff until the outage window is exceeded and the error escapes. Each run
 * ends in ring.finish, with null on a normal end or the error, except when stop() caused the exit.
 * stop() may be called from another thread: it sets the flag, disconnects the current connection
 * and interrupts the thread.
 */
package com.zenmerix.app;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Records a live stream into the timeshift ring: raw MPEG-TS as it arrives, or the MPEG-TS
 *  segments of an HLS playlist. Feeds the TS indexer as bytes land. */
final class TimeshiftRecorder implements Runnable {

    /**
     * Backoff delays indexed by attempt; once attempts run past the end, the last delay repeats.
     */
    private static final long[] RETRY_MS = {1_000, 2_000, 4_000, 8_000, 15_000};
    /**
     * How long failures may continue, measured from the first failure after data last flowed,
     * before waitBeforeRetry rethrows.
     */
    private static final long OUTAGE_MS = 60_000;

    private static final long MAX_VARIANT_BPS = 12_000_000; // upper bound for the chosen HLS variant

    private final String url;
    private final String userAgent;
    private final TimeshiftRing ring;
    private final TsIndexer indexer;
    private volatile boolean stopped;
    /**
     * Written on the recorder thread by connect() and read by stop() on the caller's thread, so
     * stop() can disconnect whichever request is in flight.
     */
    private volatile HttpURLConnection conn;
    private Thread thread;
    /**
     * Zero means no outage is in progress; attempt is the index into RETRY_MS.
     */
    private long outageSince;
    private int attempt;

    TimeshiftRecorder(String url, String userAgent, TimeshiftRing ring) {
        this.url = url;
        this.userAgent = userAgent;
        this.ring = ring;
        // Indexer output goes straight to the ring: entries pair a stream time with the ring
        // offset where it lies, and time() advances the ring's live time.
        indexer = new TsIndexer(new TsIndexer.Sink() {
            @Override
            public void entry(long timeMs, long offset) {
                ring.addEntry(timeMs, offset);
            }

            @Override
            public void time(long timeMs) {
                ring.setLiveMs(timeMs);
            }
        });
    }

    void start() {
        thread = new Thread(this, "nipo-timeshift");
        // Daemon, so the recorder thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        // The flag is set first so every loop sees it, the disconnect unblocks a read stuck on the
        // socket, and the interrupt wakes any Thread.sleep.
        stopped = true;
        HttpURLConnection c = conn;
        if (c != null) c.disconnect();
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    /** True if the ring was written within the last 30 s. */
    boolean isReceiving() {
        return System.currentTimeMillis() - ring.lastWriteAt() < 30_000;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection c = connect(url);
            BufferedInputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
            // Marking lets the seven probe bytes be pushed back, so both the playlist reader and
            // the TS pump see the stream from its first byte.
            in.mark(16);
            byte[] head = new byte[7];
            int n = readFully(in, head);
            in.reset();
            // ISO-8859-1 maps each byte to one char, so arbitrary binary data cannot break the
            // comparison.
            boolean hls = n >= 7 && new String(head, StandardCharsets.ISO_8859_1).equals("#EXTM3U");
            if (hls) {
                String text = readText(in);
                // The playlist is fully read, so the connection is closed; c.getURL() is the final
                // hop after connect()'s redirects, and relative playlist entries resolve against
                // it.
                c.disconnect();
                runHls(c.getURL().toString(), text);
            } else if (n > 0 && head[0] == 0x47) {
                runTs(in);
            } else {
                c.disconnect();
                throw new TimeshiftRing.UnsupportedException("neither MPEG-TS nor HLS");
            }
            // Reached when recording ends normally: an HLS playlist ended with ENDLIST, or a loop
            // saw the stop flag.
            ring.finish(null);
        } catch (TimeshiftRing.UnsupportedException e) {
            // After stop(), failures are expected side effects of the disconnect and are not
            // reported to the ring.
            if (!stopped) ring.finish(e);
        } catch (IOException e) {
            if (!stopped) ring.finish(e);
        } catch (InterruptedException ignored) {
            // stop(): a silent unwind
        } catch (RuntimeException e) {
            // Runtime failures are wrapped so the ring only ever receives an IOException.
            if (!stopped) ring.finish(new IOException("timeshift recorder: " + e, e));
        }
    }

    /** Raw-TS loop: after a read error or the stream ending it reconnects with backoff, until
     *  waitBeforeRetry gives up. */
    private void runTs(@Nullable InputStream first) throws IOException, InterruptedException {
        InputStream in = first;
        while (!stopped) {
            try {
                if (in == null) in = connect(url).getInputStream();
                pump(in);
                // pump() returns normally on end of stream or on stop; treating that as an error
                // sends both through waitBeforeRetry, which reconnects or, once stopped, unwinds
                // through InterruptedException.
                throw new IOException("stream ended");
            } catch (IOException e) {
                in = null;
                waitBeforeRetry(e);
            }
        }
    }

    private void pump(InputStream in) throws IOException {
        byte[] buf = new byte[64 * 1024];
        try {
            while (!stopped) {
                int n = in.read(buf);
                // A zero-byte read is treated as end of stream as well.
                if (n <= 0) return;
                // The head is taken before the write, so the indexer's offsets name the ring
                // positions where these bytes land.
                long base = ring.head();
                ring.write(buf, 0, n);
                indexer.feed(buf, 0, n, base);
                outageSince = 0;
                attempt = 0; // bytes flowed: the outage is over
            }
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void waitBeforeRetry(IOException cause) throws IOException, InterruptedException {
        if (stopped) throw new InterruptedException();
        // Unsupported content and failures before any byte was recorded give up at once instead of
        // retrying.
        if (cause instanceof TimeshiftRing.UnsupportedException || ring.head() == 0) throw cause;
        long now = System.currentTimeMillis();
        if (outageSince == 0) outageSince = now;
        if (now - outageSince >= OUTAGE_MS) throw cause;
        // The first retry waits 1 s, the second 2 s, then 4 s and 8 s, and every later one 15 s,
        // until the 60 s window since outageSince has passed.
        Thread.sleep(RETRY_MS[Math.min(attempt++, RETRY_MS.length - 1)]);
    }

    /* ---------- HLS: media-playlist polling ---------- */

    private void runHls(String base, String master) throws IOException, InterruptedException {
        String mediaUrl = base;
        Playlist media = parse(master, base);
        if (!media.variantUrls.isEmpty()) {
            if (media.separateAudio) {
                throw new TimeshiftRing.UnsupportedException("separate audio rendition");
            }
            mediaUrl = pickVariant(media);
            media = parse(fetchText(mediaUrl), mediaUrl);
        }
        if (media.map) throw new TimeshiftRing.UnsupportedException("fMP4 segments");
        if (media.encrypted) throw new TimeshiftRing.UnsupportedException("encrypted segments");

        boolean vod = media.endList;
        // A live playlist starts one segment before its last: with media sequence 100 and segments
        // 100..105, recording begins at 104. For an empty list lastSeq() is 99, so the max keeps
        // the start at 100.
        long lastSeq = vod ? media.mediaSeq : Math.max(media.mediaSeq, media.lastSeq() - 1);
        long pacedStart = System.currentTimeMillis();
        double pacedDur = 0;

        while (!stopped) {
            boolean progressed = false;
            for (Segment s : media.segments) {
                if (stopped) return;
                if (s.seq < lastSeq) continue;
                if (media.endList) {
                    // An ended playlist is fetched at playback pace, at most one target duration ahead.
                    while (!stopped && (System.currentTimeMillis() - pacedStart) / 1000.0 < pacedDur - media.target) {
                        Thread.sleep(200);
                    }
                }
                try {
                    recordSegment(s);
                } catch (TimeshiftRing.UnsupportedException e) {
                    throw e;
                } catch (IOException e) {
                    // Once data has landed, a failed segment is skipped: lastSeq still moves past
                    // it below.
                    if (ring.head() == 0) throw e; // died before a byte landed
                }
                lastSeq = s.seq + 1;
                pacedDur += s.dur;
                progressed = true;
            }
            if (media.endList) return; // end-of-list: the whole VOD is in the ring
            // With no new segment, the loop waits half the target duration, at least 1 s: a target
            // of 6 gives 3000 ms.
            if (!progressed) Thread.sleep((long) Math.max(1000, media.target * 500));
            while (!stopped) {
                try {
                    media = parse(fetchText(mediaUrl), mediaUrl);
                    break;
                } catch (IOException e) {
                    waitBeforeRetry(e);
                }
            }
            // If the playlist window has slid past lastSeq, recording jumps to the oldest segment
            // still listed.
            if (lastSeq < media.mediaSeq) lastSeq = media.mediaSeq; // fell behind the window: skip ahead
        }
    }

    private void recordSegment(Segment s) throws IOException {
        HttpURLConnection c = connect(s.url);
        BufferedInputStream in = new BufferedInputStream(c.getInputStream(), 64 * 1024);
        // Peeks one byte; an empty segment (first is −1) passes the check and pump() returns
        // straight away.
        in.mark(4);
        int first;
        try { first = in.read(); } catch (IOException e) { c.disconnect(); throw e; }
        in.reset();
        if (first >= 0 && first != 0x47) {
            c.disconnect();
            throw new TimeshiftRing.UnsupportedException("segments are not MPEG-TS");
        }
        pump(in);
    }

    /** Highest bandwidth not above MAX_VARIANT_BPS; otherwise the lowest. */
    static String pickVariant(Playlist master) {
        // Bandwidths of 3M, 8M and 15M choose 8M; if every variant exceeds the cap, as with 20M
        // and 14M, the lowest (14M) is used. runHls calls this only after checking that variants
        // exist.
        int best = -1;
        int lowest = -1;
        for (int i = 0; i < master.variantUrls.size(); i++) {
            long bw = master.variantBw.get(i)[0];
            if (bw <= MAX_VARIANT_BPS && (best < 0 || bw > master.variantBw.get(best)[0])) {
                best = i;
            }
            if (lowest < 0 || bw < master.variantBw.get(lowest)[0]) lowest = i;
        }
        return master.variantUrls.get(best >= 0 ? best : lowest);
    }

    /* ---------- playlist parsing ---------- */

    static final class Playlist {
        /**
         * Each array holds a single bandwidth value; index i matches variantUrls index i.
         */
        final List<long[]> variantBw = new ArrayList<>(); // parallel to variantUrls
        final List<String> variantUrls = new ArrayList<>();
        final List<Segment> segments = new ArrayList<>();
        boolean separateAudio;
        boolean encrypted;
        boolean map;
        boolean endList;
        double target = 6;
        long mediaSeq;

        long lastSeq() {
            // For an empty list this returns one below the media sequence, so the caller's next
            // sequence stays equal to it.
            return segments.isEmpty() ? mediaSeq - 1 : segments.get(segments.size() - 1).seq;
        }
    }

    static final class Segment {
        long seq;
        double dur;
        String url;
    }

    static Playlist parse(String text, String base) throws IOException {
        Playlist p = new Playlist();
        // Splitting on "\n" leaves any "\r" on the line, and trim() strips it.
        String[] lines = text.split("\n");
        long pendingBw = -1;
        double dur = 0;
        long seq = -1;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // A pending bandwidth marks the next non-tag line as a variant URL rather than a
                // media segment.
                pendingBw = attrLong(line, "BANDWIDTH");
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                if (line.contains("TYPE=AUDIO") && line.contains("URI=")) p.separateAudio = true;
            } else if (line.startsWith("#EXT-X-MAP")) {
                p.map = true;
            } else if (line.startsWith("#EXT-X-KEY")) {
                if (!line.contains("METHOD=NONE")) p.encrypted = true;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                p.endList = true;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // 22 is the length of the "#EXT-X-MEDIA-SEQUENCE:" prefix, and of the
                // target-duration prefix below.
                p.mediaSeq = parseLong(line.substring(22));
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                p.target = parseDouble(line.substring(22), 6);
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // The duration is the text between the tag and the first comma, or the rest of the
                // line; unparseable values give 0.
                dur = parseDouble(line.substring(8, comma >= 0 ? comma : line.length()), 0);
            } else if (!line.startsWith("#")) {
                // A malformed URL here throws MalformedURLException, which is an IOException.
                String url = new URL(new URL(base), line).toString();
                if (pendingBw >= 0) {
                    p.variantBw.add(new long[]{pendingBw});
                    p.variantUrls.add(url);
                    pendingBw = -1;
                } else {
                    Segment s = new Segment();
                    // Segments are numbered consecutively from the media sequence seen before the
                    // first URI line, so a later MEDIA-SEQUENCE tag does not renumber earlier
                    // segments.
                    s.seq = seq < 0 ? p.mediaSeq : seq + 1;
                    seq = s.seq;
                    s.dur = dur;
                    s.url = url;
                    p.segments.add(s);
                }
            }
        }
        return p;
    }

    private static long attrLong(String line, String key) {
        int i = line.indexOf(key + "=");
        // A missing key gives 0; only the digits right after "=" are read.
        if (i < 0) return 0;
        int j = i + key.length() + 1;
        int e = j;
        while (e < line.length() && Character.isDigit(line.charAt(e))) e++;
        return e > j ? parseLong(line.substring(j, e)) : 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String s, double dflt) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /* ---------- http ---------- */

    private HttpURLConnection connect(String target) throws IOException {
        // Redirects are followed by hand, at most six hops, which also covers changes between http
        // and https that HttpURLConnection will not follow itself.
        for (int hop = 0; hop < 6; hop++) {
            if (stopped) throw new IOException("stopped");
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000); // dead sockets fail into the outage window
            c.setRequestProperty("User-Agent", userAgent);
            // Updated on every hop, so stop() always disconnects the request currently open.
            conn = c;
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                target = new URL(new URL(target), location).toString();
                c.disconnect();
                continue;
            }
            // A 3xx without a Location header, like any other status besides 200 or 206, becomes
            // an error.
            if (code == 200 || code == 206) return c;
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        throw new IOException("too many redirects");
    }

    private String fetchText(String target) throws IOException {
        HttpURLConnection c = connect(target);
        try {
            return readText(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0 && out.size() < 4 * 1024 * 1024) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        // Returns less than buf.length only when the stream ends first.
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }
}
