package com.zenmerix.app;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;

/**
 * On-disk circular buffer for timeshift, plus a timestamp index.
 *
 * The capture thread appends bytes with {@link #write(byte[],int,int)}; a
 * reader drains from a {@link #tail()} byte position with {@link #read}. The
 * file is cyclic, so the buffer is bounded to the last {@code capacity} bytes
 * of the stream. [tail, head) is retained.
 *
 * The index maps a stream position to the playback timestamp (ms) found in the
 * PTS of the PES on the primary pid, produced by {@link TsIndexer}. It is what
 * turns a time seek into an absolute position.
 *
 * Thread-safe: the single writer and a single reader may run concurrently (the
 * reader may block until the writer catches up); these both hold the monitor.
 */
final class TimeshiftRing {

    /** Stream position (absolute, never wrapped) -> timestamp in ms. */
    static final class Entry {
        final long ms;
        final long offset;
        Entry(long ms, long offset) { this.ms = ms; this.offset = offset; }
    }

    private final File file;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    /**
     * Must be positive: every position is reduced modulo capacity, so zero would throw
     * ArithmeticException in write and read.
     */
    final long capacity;

    /**
     * head and tail are absolute byte counts since the stream start, never wrapped; tail <= head
     * and head - tail <= capacity hold whenever the monitor is released.
     */
    private long head;
    private long tail;
    private boolean finished;
    private boolean closed;
    /**
     * Only the first error passed to finish is kept.
     */
    private IOException failure;
    private long lastWriteAt;

    private final ArrayDeque<Entry> index = new ArrayDeque<>();
    /**
     * -1 until setLiveMs is called; it only ever moves forward.
     */
    private long liveMs = -1;

    TimeshiftRing(File file, long capacity) throws IOException {
        this.file = file;
        this.capacity = capacity;
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        this.raf = new RandomAccessFile(file, "rw");
        // The file only ever grows to `capacity`; the positions are byte offsets
        // modulo capacity.
        raf.setLength(0);
        this.channel = raf.getChannel();
    }

    /** Appends to the buffer. */
    void write(byte[] buf, int off, int len) throws IOException {
        // head is copied under the lock but the file write runs outside it, so a reader is not
        // held up by disk I/O; this relies on a single writer, since two writers would take the
        // same h.
        final long h;
        synchronized (this) {
            if (closed) throw new IOException("closed");
            h = head;
            // If we are about to catch the tail, drop the oldest bytes before they are
            // overwritten: a reader still holding a position below the new tail, or reading
            // there meanwhile, gets BehindException.
            if (h + len - tail > capacity) {
                tail = h + len - capacity;
            }
        }
        // Write in at most two chunks (wraparound).
        int written = 0;
        while (written < len) {
            // Example: capacity 1000, h 1900, len 300 writes 100 bytes at file position 900, then
            // 200 bytes at 0.
            long pos = (h + written) % capacity;
            int chunk = (int) Math.min(len - written, capacity - pos);
            ByteBuffer bb = ByteBuffer.wrap(buf, off + written, chunk);
            while (bb.hasRemaining()) {
                // A positional write may take fewer bytes than asked; the file position advances
                // by what has already gone out.
                channel.write(bb, pos + (chunk - bb.remaining()));
            }
            written += chunk;
        }
        synchronized (this) {
            // Published only after the bytes are in the channel, so a reader never sees a head
            // past unwritten data.
            head = h + len;
            dropStaleEntries();
            lastWriteAt = System.currentTimeMillis();
            notifyAll();
        }
    }

    synchronized void addEntry(long ms, long offset) {
        Entry last = index.peekLast();
        // Keeps offsets strictly increasing and ms non-decreasing, which the early break in
        // seekPoint relies on; out-of-order or duplicate entries are dropped without notice.
        if (last != null && (offset <= last.offset || ms < last.ms)) return;
        index.addLast(new Entry(ms, offset));
    }

    synchronized void setLiveMs(long ms) {
        if (ms > liveMs) liveMs = ms;
    }

    private void dropStaleEntries() {
        while (!index.isEmpty() && index.peekFirst().offset < tail) {
            index.pollFirst();
        }
    }

    /**
     * Cuts off the oldest part of the index to keep only the last
     * {@code windowMs}. The file already wraps by bytes — this bounds the
     * *timeline*.
     */
    synchronized void trimToWindow(long windowMs) {
        Entry last = index.peekLast();
        if (last == null || windowMs <= 0) return;
        // The window ends at the newer of the live time and the last entry.
        long cutoff = Math.max(liveMs, last.ms) - windowMs;
        // size > 1 means the index never empties, so peekFirst below is never null. Example:
        // liveMs 125000, last.ms 120000 and windowMs 60000 give a cutoff of 65000.
        while (index.size() > 1 && index.peekFirst().ms < cutoff) {
            index.pollFirst();
        }
        // Free the buffer data up to the first remaining entry too.
        long keepFrom = index.peekFirst().offset;
        // tail only moves forward and never past head.
        if (keepFrom > tail) tail = Math.min(keepFrom, head);
    }

    /**
     * Reads from the absolute position {@code pos}. Blocks until enough data is
     * written or the stream ends. It may return fewer bytes than requested;
     * returns {@code -1} at end of stream.
     *
     * Throws {@link BehindException} if {@code pos} is below {@link #tail()}.
     */
    int read(long pos, byte[] buf, int off, int len) throws IOException {
        long avail;
        synchronized (this) {
            for (;;) {
                if (closed) throw new IOException("closed");
                if (pos < tail) throw new BehindException();
                if (pos < head) {
                    avail = head - pos;
                    break;
                }
                // An error is reported only once the reader has consumed everything up to head.
                if (failure != null) throw failure;
                if (finished) return -1;
                try {
                    // Timed, so state is rechecked at least every 250 ms even without a notify.
                    wait(250);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interrupt into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
        }
        int n = (int) Math.min(len, avail);
        long relPos = pos % capacity;
        // Stops at the end of the file, so one call never crosses the wrap. Example: capacity
        // 1000, pos 1950 and len 200 return 50 bytes; the next call reads from file position 0.
        int chunk = (int) Math.min(n, capacity - relPos);
        ByteBuffer bb = ByteBuffer.wrap(buf, off, chunk);
        while (bb.hasRemaining()) {
            int r = channel.read(bb, relPos + (chunk - bb.remaining()));
            if (r < 0) throw new IOException("short read");
        }
        synchronized (this) {
            // Re-check: while we were reading, the writer may have overwritten
            // the segment we had just started to read.
            if (pos < tail) throw new BehindException();
        }
        // May be fewer than len; callers loop.
        return chunk;
    }

    /** Marks end of stream (possibly with an error). */
    synchronized void finish(IOException err) {
        finished = true;
        if (err != null && failure == null) failure = err;
        notifyAll();
    }

    synchronized IOException failure() { return failure; }

    synchronized long head() { return head; }

    synchronized long tail() { return tail; }

    synchronized long lastWriteAt() { return lastWriteAt; }

    synchronized boolean hasIndex() { return !index.isEmpty(); }

    /** Live head = the most recent timestamp seen on the stream. */
    synchronized long headMs() {
        if (index.isEmpty()) return -1;
        long last = index.peekLast().ms;
        return liveMs > last ? liveMs : last;
    }

    /** Oldest seekable point (as long as it is still in the buffer). */
    synchronized long tailMs() {
        Entry first = index.peekFirst();
        return first == null ? -1 : first.ms;
    }

    /**
     * Position for a seek to {@code ms}: the last entry with ts <= ms.
     * Use {@link #tailMs()} as the lower bound; going before it saturates to
     * the start of the buffer.
     */
    synchronized Entry seekPoint(long ms) {
        // A time before the first entry saturates to the first entry; null only when the index is
        // empty.
        Entry best = index.peekFirst();
        for (Entry e : index) {
            // Entries are ordered by ms, so the first later one ends the search.
            if (e.ms > ms) break;
            best = e;
        }
        return best;
    }

    void close() {
        synchronized (this) {
            // Idempotent; blocked readers wake and throw "closed".
            if (closed) return;
            closed = true;
            notifyAll();
        }
        try { channel.close(); } catch (IOException ignore) {}
        try { raf.close(); } catch (IOException ignore) {}
        // Best-effort removal of the backing file.
        file.delete();
    }

    /** The seek position falls before the oldest retained data. */
    static final class BehindException extends IOException {
        BehindException() { super("timeshift: behind the buffer"); }
    }

    /** Timeshift is not possible for this stream. */
    static final class UnsupportedException extends IOException {
        UnsupportedException(String why) { super("timeshift unsupported: " + why); }
    }
}
