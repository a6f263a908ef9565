package com.zenmerix.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HLS / TS recorder: fetches a stream and writes it into a file.
 *
 * Design:
 *  - It writes what it fetches — it never transcodes or re-multiplexes. A segment it
 *    misses is simply absent from the file; the rest of the recording is untouched.
 *  - Two container modes, decided by what the stream actually serves:
 *      "ts"  — segments are MPEG-TS (or the URL is a single TS stream): they are
 *              concatenated directly. TS has no file header, so that IS the container.
 *      "mp4" — segments are fMP4 (EXT-X-MAP): the init segment is written first,
 *              then the media segments in order.
 *  - Recording ends when a VOD playlist ends, when stop() is called, or at stopAt.
 */
final class RecordEngine implements Runnable {

    static final String UA = "VLC/3.0.20 LibVLC/3.0.20";

    private static final long[] RETRY_DELAYS_MS = {1000, 2000, 4000, 8000, 15000};
    private static final int READ_TIMEOUT_MS = 20_000;

    // Segments taken from the live edge when a recording starts or the playlist restarts.
    private static final int LIVE_EDGE_SEGMENTS = 3;

    // Number of segment URIs remembered to avoid recording the same segment twice.
    private static final int SEEN_MAX = 400;

    /** Space needed before a recording may start / before it is stopped safely. */
    static final long START_MIN_FREE = (long) 1024 * 1024 * 1024; // 1 GB
    static final long STOP_MIN_FREE = (long) 500 * 1024 * 1024;   // 500 MB

    /** Where the recording's bytes go. */
    interface Sink {
        /** Start a new output file. @param ext "ts" or "mp4". */
        void open(String ext) throws IOException;
        void write(byte[] data, int offset, int length) throws IOException;
        /** Free space available to the sink. */
        long free();
        void close();
    }

    interface Callback {
        void onProgress(RecordEngine e);
        void onEnd(RecordEngine e);
    }

    final String id;          // registry key
    final List<String> urls;  // stream URLs to try in order

    volatile String stopReason;      // set → stop cleanly
    volatile long bytes;             // bytes written
    private long lastProgress;
    volatile long stopAt;            // wall-clock deadline
    String error;                    // last network/format problem, surfaced in the UI
    String note;                     // non-problem facts surfaced in the UI
    int gaps;                        // missed segments and fetch failures across the recording
    boolean finished;                // VOD playlist ended
    /**
     * Set at construction, so the 90 s give-up timer counts from creation until the first byte is
     * written.
     */
    private long lastData = System.currentTimeMillis();
    private boolean opened;
    // Kept across the HLS retries of loop(), so a retry goes on after what is already in the file.
    private Long writtenMsn;         // msn of the last segment written
    private String lastMapUri;       // init segment last written

    private final Sink sink;
    private final Callback cb;
    private volatile HttpURLConnection current;
    private final Object sleeper = new Object();

    RecordEngine(String id, List<String> urls, long stopAt, Sink sink, Callback cb) {
        this.id = id;
        this.urls = urls;
        this.stopAt = stopAt;
        this.sink = sink;
        this.cb = cb;
    }

    /** Requests a stop; the first reason given is kept. */
    void stop(String reason) {
        if (stopReason == null) stopReason = reason;
        HttpURLConnection c = current;
        // Disconnecting on its own thread keeps stop() from waiting on the network. Closing the
        // connection makes a blocked read on the recording thread fail, so the loops notice the
        // stop.
        if (c != null) new Thread(c::disconnect).start();
        synchronized (sleeper) { sleeper.notifyAll(); }
    }

    boolean stopped() {
        return stopReason != null || System.currentTimeMillis() >= stopAt;
    }

    private void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (sleeper) {
            while (!stopped()) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) break;
                // Each wait lasts at most 1 s, so the stopAt deadline is noticed even when no one
                // calls notifyAll(). An interrupt ends the sleep early.
                try { sleeper.wait(Math.min(wait, 1000)); } catch (InterruptedException e) { return; }
            }
        }
    }

    @Override
    public void run() {
        // Any Throwable ends here, so the sink is always closed and onEnd runs exactly once.
        try { loop(); }
        catch (Throwable t) { if (error == null) error = "network"; }
        finally {
            sink.close();
            cb.onEnd(this);
        }
    }

    private void loop() {
        int uriIdx = 0;
        int attempt = 0;
        while (!stopped() && !finished && uriIdx < urls.size()) {
            String target = urls.get(uriIdx);
            try {
                HttpURLConnection conn = open(target, null);
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream(), 65536);
                // The mark and reset let the 7 sniffed bytes still reach readText() or pipeTs(),
                // so no byte of a raw TS stream is lost. The 16-byte limit covers the 7 bytes
                // read.
                in.mark(16);
                byte[] head = new byte[7];
                int n = readFully(in, head);
                in.reset();
                String type = conn.getContentType() == null ? "" : conn.getContentType().toLowerCase();
                String path = conn.getURL().getPath().toLowerCase();
                // A playlist is recognised by content type, by path extension, or by the "#EXTM3U"
                // magic at the very start of the body.
                boolean isM3u = type.contains("mpegurl") || path.endsWith(".m3u8") || path.endsWith(".m3u")
                        || (n == 7 && "#EXTM3U".equals(new String(head, StandardCharsets.ISO_8859_1)));
                if (isM3u) {
                    String text = readText(in, 4 * 1024 * 1024);
                    conn.disconnect();
                    // The final URL after redirects is the base for relative URIs.
                    followHls(conn.getURL().toString(), text);
                } else {
                    pipeTs(in); // raw TS stream; returns when it ends
                    conn.disconnect();
                }
                // A completed pass resets the backoff, so a later failure starts again at 1 s.
                attempt = 0; // the HLS loop may have run a while before a segment died
            } catch (HttpStatus e) {
                error = "http-" + e.code;
                // Nothing written yet: fail over to the next candidate URL without waiting.
                if (bytes == 0 && uriIdx + 1 < urls.size()) { uriIdx++; continue; }
                else if (bytes == 0 && System.currentTimeMillis() - lastData > 90_000) return;
            } catch (UnsupportedOperationException e) {
                error = "unsupported-encryption"; // unknown key method — fail, never fake
                return;
            } catch (Exception e) {
                if (stopped()) return;
                if (error == null || !error.startsWith("http-")) error = "network";
                if (bytes == 0 && uriIdx + 1 < urls.size()) { uriIdx++; continue; }
                else if (bytes == 0 && System.currentTimeMillis() - lastData > 90_000) return;
            } finally {
                // A failed pass leaves its connection open; a finished one is disconnected already.
                HttpURLConnection c = current;
                if (c != null) c.disconnect();
                current = null;
            }
            // Delays grow 1, 2, 4, 8 s, then stay at 15 s. Attempt 7, for example, still waits 15
            // s.
            if (stopped() || finished) return;
            gaps++;
            sleep(RETRY_DELAYS_MS[Math.min(attempt, RETRY_DELAYS_MS.length - 1)]);
            attempt++;
        }
    }

    private void ensureOpen(String ext) throws IOException {
        if (opened) return;
        try {
            sink.open(ext);
        } catch (IOException e) {
            error = "folder";
            // Stopping before the rethrow makes loop() return instead of retrying an unusable
            // folder.
            stop("folder");
            throw e;
        }
        opened = true;
    }

    private void write(byte[] data, int offset, int length) throws IOException {
        if (length <= 0) return;
        try {
            sink.write(data, offset, length);
        } catch (IOException e) {
            // Only a Sink message of exactly "disk-full" is reported as disk-full. Stopping keeps
            // loop() from retrying after the rethrow.
            String code = "disk-full".equals(e.getMessage()) ? "disk-full" : "write-failed";
            error = code;
            stop(code);
            throw e;
        }
        bytes += length;
        lastData = System.currentTimeMillis();
        // lastProgress starts at 0, so the first write reports at once, then at most once every 3
        // s.
        if (lastData - lastProgress > 3000) {
            lastProgress = lastData;
            cb.onProgress(this);
        }
    }

    private void pipeTs(InputStream in) throws IOException {
        ensureOpen("ts");
        byte[] buf = new byte[65536];
        int n;
        while (!stopped() && (n = in.read(buf)) > 0) write(buf, 0, n);
    }

    // ── HLS playlist parsing ──

    static final class Seg {
        String uri;
        double duration;
        long msn;
        boolean discontinuity;
        String keyMethod, keyUri, keyIv; // keyMethod null = clear
        String mapUri; long mapOff, mapLen = -1;
        long off, len = -1;              // byterange offset/length
    }

    static final class Variant {
        String uri;
        long bandwidth;
        boolean separateAudio;
    }

    static final class Playlist {
        boolean master;
        boolean endList;
        long mediaSequence;
        int targetDuration = 6;
        List<Variant> variants = new ArrayList<>();
        List<Seg> segments = new ArrayList<>();
    }

    static final class HttpStatus extends IOException {
        final int code;
        HttpStatus(int code) { super("HTTP " + code); this.code = code; }
    }

    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    static Map<String, String> attrs(String s) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = ATTR.matcher(s);
        while (mt.find()) {
            String v = mt.group(2);
            // Quoted values may contain commas, which the pattern allows. The quotes are stripped
            // here.
            if (v.startsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
            m.put(mt.group(1), v);
        }
        return m;
    }

    // Resolve a possibly-relative reference against a base, tolerating spaces in the reference.
    static String resolve(String ref, String base) {
        // If resolving fails, the reference is returned unchanged.
        try { ref = URI.create(base).resolve(ref.replace(" ", "%20")).toString(); }
        catch (Exception ignored) {}
        return ref;
    }

    static Playlist parse(String text, String base) throws IOException {
        String[] raw = text.split("\\r?\\n");
        List<String> lines = new ArrayList<>();
        for (String s : raw) { s = s.trim(); if (!s.isEmpty()) lines.add(s); }
        // The first non-blank line must start with #EXTM3U.
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) throw new IOException("not-a-playlist");

        Playlist p = new Playlist();
        boolean hasMaster = false;
        // Any STREAM-INF line makes the whole playlist a master, and media segment lines are then
        // ignored.
        for (String line : lines) if (line.startsWith("#EXT-X-STREAM-INF")) hasMaster = true;

        if (hasMaster) {
            p.master = true;
            // Mark renditions whose audio lives in a standalone playlist.
            Set<String> audioGroups = new HashSet<>();
            for (String line : lines) {
                if (!line.startsWith("#EXT-X-MEDIA:")) continue;
                Map<String, String> a = attrs(line.substring(13));
                if ("AUDIO".equals(a.get("TYPE")) && a.containsKey("URI")) audioGroups.add(a.get("GROUP-ID"));
            }
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
                Map<String, String> a = attrs(line.substring(18));
                int j = i + 1;
                while (j < lines.size() && lines.get(j).startsWith("#")) j++;
                if (j >= lines.size()) break;
                Variant v = new Variant();
                v.uri = resolve(lines.get(j), base);
                // A missing or non-numeric BANDWIDTH ranks as 0.
                try { v.bandwidth = Long.parseLong(a.containsKey("BANDWIDTH") ? a.get("BANDWIDTH") : "0"); }
                catch (NumberFormatException e) { v.bandwidth = 0; }
                v.separateAudio = a.containsKey("AUDIO") && audioGroups.contains(a.get("AUDIO"));
                p.variants.add(v);
            }
            return p;
        }

        double pendingDuration = 0;
        boolean pendingDisc = false;
        String keyMethod = null, keyUri = null, keyIv = null;
        String mapUri = null; long mapOff = 0, mapLen = -1;
        long pendingOff = 0, pendingLen = -1;
        long lastByteEnd = 0;
        // Long.MIN_VALUE marks "no segment yet". The first segment takes the media sequence read
        // so far, and each later one takes the previous msn + 1.
        long nextMsn = Long.MIN_VALUE;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) p.targetDuration = (int) num(line.substring(22), 6);
            else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) p.mediaSequence = (long) num(line.substring(22), 0);
            else if (line.equals("#EXT-X-ENDLIST")) p.endList = true;
            else if (line.equals("#EXT-X-DISCONTINUITY")) pendingDisc = true;
            else if (line.startsWith("#EXTINF:")) {
                pendingDuration = num(line.substring(8).split(",")[0], 0);
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] parts = line.substring(17).split("@");
                pendingLen = (long) num(parts[0], -1);
                // A BYTERANGE without @offset continues where the previous byteranged segment
                // ended.
                pendingOff = parts.length > 1 ? (long) num(parts[1], 0) : lastByteEnd;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = attrs(line.substring(11));
                keyMethod = a.get("METHOD");
                // METHOD=NONE, or a missing METHOD, clears the key for the segments that follow.
                if (keyMethod == null || "NONE".equals(keyMethod)) { keyMethod = null; keyUri = null; keyIv = null; }
                else {
                    keyUri = a.containsKey("URI") ? resolve(a.get("URI"), base) : null;
                    keyIv = a.get("IV");
                }
            } else if (line.startsWith("#EXT-X-MAP:")) {
                Map<String, String> a = attrs(line.substring(11));
                mapUri = resolve(a.get("URI"), base);
                if (a.containsKey("BYTERANGE")) {
                    String[] parts = a.get("BYTERANGE").split("@");
                    mapLen = (long) num(parts[0], -1);
                    // A map BYTERANGE without @offset starts at 0, unlike segment ranges.
                    mapOff = parts.length > 1 ? (long) num(parts[1], 0) : 0;
                } else { mapOff = 0; mapLen = -1; }
            } else if (!line.startsWith("#")) {
                long msn = nextMsn == Long.MIN_VALUE ? p.mediaSequence : nextMsn;
                Seg s = new Seg();
                s.uri = resolve(line, base);
                s.duration = pendingDuration;
                s.msn = msn;
                s.discontinuity = pendingDisc;
                s.keyMethod = keyMethod; s.keyUri = keyUri; s.keyIv = keyIv;
                s.mapUri = mapUri; s.mapOff = mapOff; s.mapLen = mapLen;
                s.off = pendingOff; s.len = pendingLen;
                // Only segments with a byterange move the continuation point.
                if (s.len >= 0) lastByteEnd = s.off + s.len;
                p.segments.add(s);
                nextMsn = msn + 1;
                // Key and map state carry over to following segments. Duration, discontinuity and
                // byterange apply to one segment only.
                pendingDuration = 0; pendingDisc = false; pendingLen = -1;
            }
        }
        return p;
    }

    private static double num(String s, double def) {
        // Unparsable input, including null, yields the default.
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    // ── Tracking new segments across refreshes ──

    static final class HlsState {
        Long lastMsn;                    // highest msn already recorded
        boolean gap, reset;              // reported by the most recent newSegments() call
        final ArrayDeque<String> seenOrder = new ArrayDeque<>();
        final Set<String> seen = new HashSet<>();

        void remember(String uri) {
            if (seen.add(uri)) seenOrder.add(uri);
            while (seenOrder.size() > SEEN_MAX) seen.remove(seenOrder.poll());
        }
    }

    /**
     * Return the segments of this refresh that have not been recorded yet.
     *
     * A segment is new when its msn is above lastMsn and its URI has not been recorded.
     * gap: segments were skipped between two refreshes.
     * reset: the playlist restarted below lastMsn; the last unseen segments are taken and
     * the first of them is marked as a discontinuity.
     */
    static List<Seg> newSegments(HlsState st, Playlist p) {
        List<Seg> segs = p.segments;
        List<Seg> out = new ArrayList<>();
        st.gap = false;
        st.reset = false;
        if (st.lastMsn == null) {
            // First refresh: VOD from the start, live from the last few segments at the edge.
            int from = p.endList ? 0 : Math.max(0, segs.size() - LIVE_EDGE_SEGMENTS);
            out.addAll(segs.subList(from, segs.size()));
        } else {
            long lastMsn = st.lastMsn;
            for (Seg s : segs) {
                if (s.msn <= lastMsn) continue;          // already recorded
                if (!st.seen.contains(s.uri)) out.add(s); // never the same URI twice
            }
            long topMsn = segs.isEmpty() ? -1 : segs.get(segs.size() - 1).msn;
            // Reset: nothing is new and the whole window is below lastMsn, so the playlist
            // restarted. For example, lastMsn 500 and a refresh holding msn 0..5 takes the last
            // three of those not seen by URI.
            if (out.isEmpty() && !segs.isEmpty() && topMsn < lastMsn) {
                // The whole window sits below our high-water mark: take the last segments
                // not seen by URI and mark the discontinuity.
                List<Seg> unseen = new ArrayList<>();
                for (Seg s : segs) if (!st.seen.contains(s.uri)) unseen.add(s);
                if (!unseen.isEmpty()) {
                    st.reset = true;
                    out.addAll(unseen.subList(Math.max(0, unseen.size() - LIVE_EDGE_SEGMENTS), unseen.size()));
                    out.get(0).discontinuity = true;
                }
            } else if (!out.isEmpty() && out.get(0).msn > lastMsn + 1) {
                st.gap = true; // segments missed between two refreshes
            }
        }
        if (!out.isEmpty()) {
            long top = out.get(out.size() - 1).msn;
            // After a reset lastMsn drops to the new top. Otherwise it only ever rises.
            st.lastMsn = st.reset || st.lastMsn == null ? top : Math.max(st.lastMsn, top);
            for (Seg s : out) st.remember(s.uri);
        }
        return out;
    }

    static long reloadDelayMs(Playlist p, boolean hadNew) {
        // Target 6 s gives 6000 ms after new segments and 3000 ms without. The result is clamped
        // to 1–10 s, so a target of 30 s still reloads after 10 s.
        long target = (p.targetDuration > 0 ? p.targetDuration : 6L) * (hadNew ? 1000 : 500);
        return Math.max(1000, Math.min(10_000, target));
    }

    /**
     * VOD pacing: how long to wait so that the media time written stays no more than
     * 10 s ahead of the wall-clock time since the recording started.
     */
    static long paceDelayMs(double mediaSecondsWritten, long startMs, long nowMs) {
        // Example: 25 s of media written after 5 s of wall time gives (25 − 10) × 1000 − 5000 =
        // 10000 ms to wait. When less than 10 s ahead, the result is 0.
        return Math.max(0L, Math.round((mediaSecondsWritten - 10.0) * 1000.0 - (nowMs - startMs)));
    }

    // ── AES-128 ──

    static byte[] iv(Seg s) {
        byte[] out = new byte[16];
        if (s.keyIv != null) {
            // The hex IV is taken without a leading 0x, left-padded with zeros to 32 digits, and
            // only its last 32 digits are kept.
            String h = s.keyIv.replaceFirst("(?i)^0x", "");
            while (h.length() < 32) h = "0" + h;
            h = h.substring(h.length() - 32);
            for (int i = 0; i < 16; i++) out[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        } else {
            long m = s.msn;
            // With no IV attribute, the IV is the msn as a big-endian 128-bit number. For example,
            // msn 258 gives byte 14 = 0x01, byte 15 = 0x02, and all other bytes 0.
            for (int i = 15; i >= 8; i--) { out[i] = (byte) (m & 0xFF); m >>>= 8; }
        }
        return out;
    }

    // ── HTTP ──

    private void followHls(String url, String text) throws IOException {
        Playlist p = parse(text, url);
        if (p.master) {
            Variant v = pickVariant(p.variants);
            if (v == null) throw new IOException("no-variant");
            // Only the chosen variant playlist is fetched, so the separate audio group is not in
            // the file.
            if (v.separateAudio) note = "separate-audio";
            HttpURLConnection conn = open(v.uri, null);
            url = conn.getURL().toString();
            text = readText(conn.getInputStream(), 4 * 1024 * 1024);
            conn.disconnect();
            p = parse(text, url);
            // A master playlist that points to another master is rejected.
            if (p.master) throw new IOException("bad-playlist");
        }

        HlsState st = new HlsState();
        st.lastMsn = writtenMsn;
        String outExt = null;
        Map<String, byte[]> keys = new HashMap<>();
        int errStreak = 0;
        double recordedSec = 0;               // media time written so far (VOD pacing)
        long recordStartMs = System.currentTimeMillis();

        while (!stopped()) {
            List<Seg> fresh = newSegments(st, p);
            if (st.gap || st.reset) gaps++;
            if (!fresh.isEmpty() && outExt == null) {
                // The container is chosen from the first recorded segment and stays fixed for the
                // whole file.
                outExt = fresh.get(0).mapUri != null ? "mp4" : "ts";
                ensureOpen(outExt);
            }
            for (Seg s : fresh) {
                if (stopped()) return;
                long sleepMs = p.endList ? paceDelayMs(recordedSec, recordStartMs, System.currentTimeMillis()) : 0;
                if (sleepMs > 0) sleep(sleepMs);
                if (stopped()) return;
                // init segment whenever it changes
                String mapKey = s.mapUri == null ? null : s.mapUri + "@" + s.mapOff + ":" + s.mapLen;
                if (mapKey != null && !mapKey.equals(lastMapUri)) {
                    byte[] init = getBytes(s.mapUri, s.mapLen, s.mapOff);
                    write(init, 0, init.length);
                    lastMapUri = mapKey;
                }
                byte[] data;
                try {
                    data = getBytes(s.uri, s.len, s.off);
                } catch (IOException e) {
                    if (stopped()) return;
                    gaps++; // segment missed — skip it, keep recording
                    continue;
                }
                // unsupported encryption throws and fails the whole recording
                if (s.keyMethod != null) data = decrypt(s, data, keys);
                write(data, 0, data.length);
                writtenMsn = s.msn;
                recordedSec += s.duration;
            }
            // VOD: all segments are written in one pass. The next pass finds nothing new and the
            // recording is marked finished.
            if (p.endList && fresh.isEmpty()) { finished = true; return; }
            if (p.endList) continue; // VOD: nothing to reload; the next pass finds no new segments
            sleep(reloadDelayMs(p, !fresh.isEmpty()));
            if (stopped()) return;
            try {
                HttpURLConnection conn = open(url, null);
                text = readText(conn.getInputStream(), 4 * 1024 * 1024);
                String newUrl = conn.getURL().toString();
                conn.disconnect();
                p = parse(text, newUrl);
                errStreak = 0;
            } catch (IOException e) {
                HttpURLConnection c = current; // the failed reload's connection
                if (c != null) c.disconnect();
                if (stopped()) return;
                errStreak++;
                // errStreak 1 waits 1 s and 5 or more waits 15 s. This comes on top of the reload
                // delay.
                sleep(RETRY_DELAYS_MS[Math.min(errStreak, RETRY_DELAYS_MS.length) - 1]);
                if (bytes == 0 && System.currentTimeMillis() - lastData > 90_000) throw e;
            }
        }
    }

    private byte[] decrypt(Seg s, byte[] data, Map<String, byte[]> keys) throws IOException {
        if (!"AES-128".equals(s.keyMethod) || s.keyUri == null)
            throw new UnsupportedOperationException("unsupported-encryption");
        byte[] key = keys.get(s.keyUri);
        // Keys are cached by URI for the life of this HLS session.
        if (key == null) { key = getBytes(s.keyUri, -1, 0); keys.put(s.keyUri, key); }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv(s)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IOException("decrypt", e);
        }
    }

    private HttpURLConnection open(String url, String rangeHeader) throws IOException {
        int redirects = 0;
        // Up to 6 redirect hops are followed. Another redirect after that ends in "too many
        // redirects".
        while (redirects < 6) {
            if (stopped()) throw new IOException("stopped");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are followed by hand, so every hop gets the User-Agent and Range header,
            // the stop check, and http/https switches.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", UA);
            if (rangeHeader != null) conn.setRequestProperty("Range", rangeHeader);
            // Exposed so stop() can disconnect whichever connection is in flight.
            current = conn;
            int code = conn.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = conn.getHeaderField("Location");
                // A 3xx without Location is treated like an error status.
                if (loc == null) { conn.disconnect(); throw new HttpStatus(code); }
                url = new URL(new URL(url), loc).toString();
                conn.disconnect();
                redirects++;
                continue;
            }
            if (code < 200 || code >= 300) {
                conn.disconnect();
                throw new HttpStatus(code);
            }
            return conn;
        }
        throw new IOException("too many redirects");
    }

    private byte[] getBytes(String url, long len, long off) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // HTTP ranges are inclusive: off 1000 and len 500 give "bytes=1000-1499". A
                // negative len requests the whole resource.
                String range = len >= 0 ? "bytes=" + off + "-" + (off + len - 1) : null;
                HttpURLConnection conn = open(url, range);
                try (InputStream in = conn.getInputStream()) {
                    // Initial capacity is the range length capped at 16 MiB, or 1 MiB when the
                    // length is unknown.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? (int) Math.min(len, 16 << 20) : 1 << 20);
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Checked after each chunk so a stop does not wait for a large segment to
                        // finish.
                        if (stopped()) throw new IOException("stopped");
                    }
                    return out.toByteArray();
                } finally {
                    conn.disconnect();
                }
            } catch (HttpStatus e) {
                last = e; // 4xx never retried, except timeout/throttling
                // Other 4xx codes won't change on retry. 408, 429, 5xx and network errors get up
                // to 3 attempts, waiting 1 s and then 2 s between them.
                if (e.code >= 400 && e.code < 500 && e.code != 408 && e.code != 429) break;
            } catch (IOException e) {
                if (stopped()) throw e;
                last = e;
            }
            sleep((attempt + 1) * 1000L);
        }
        throw last != null ? last : new IOException("failed");
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int got = 0;
        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);
            // A body shorter than the buffer returns a smaller count, which fails the magic check.
            if (n <= 0) break;
            got += n;
        }
        return got;
    }

    private static String readText(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The size is checked after each chunk, so up to one extra 16 KiB chunk is read before
            // failing.
            if (out.size() > max) throw new IOException("playlist-too-big");
        }
        return out.toString("UTF-8");
    }

    // ── File naming ──

    static String fileBase(String channelName, String nowTitle, long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Locale.ROOT keeps ASCII digits. MONTH is zero-based, hence the + 1.
        String stamp = String.format(Locale.ROOT, "%04d-%02d-%02d %02dh%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        StringBuilder base = new StringBuilder();
        if (channelName != null && !channelName.isEmpty()) base.append(channelName);
        // A title equal to the channel name is not repeated.
        if (nowTitle != null && !nowTitle.isEmpty() && !nowTitle.equals(channelName))
            base.append(base.length() > 0 ? " - " : "").append(nowTitle);
        base.append(base.length() > 0 ? " - " : "").append(stamp);
        // Filename-safe cleanup (no path separators or control characters), capped at 120 chars.
        String safe = base.toString().replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f]", " ")
                .replaceAll("\\s+", " ").trim().replaceAll("[. ]+$", "");
        // Trimmed again in case the cut lands on a space.
        if (safe.length() > 120) safe = safe.substring(0, 120).trim();
        return safe.isEmpty() ? "Nipo recording" : safe;
    }

    /** Highest-bandwidth variant, preferring ones without separate audio. */
    static Variant pickVariant(List<Variant> variants) {
        Variant best = null;
        // The second pass runs only when every variant has separate audio. Ties keep the first
        // listed, and an empty list gives null.
        for (int strict = 0; strict < 2 && best == null; strict++) {
            for (Variant v : variants) {
                if (strict == 0 && v.separateAudio) continue; // prefer self-contained renditions
                if (best == null || v.bandwidth > best.bandwidth) best = v;
            }
        }
        return best;
    }
}
