package com.zenmerix.app;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

/** Data source that serves nipots: URIs from the published timeshift ring and passes every other
 *  URI to the upstream source. The scheme of the URI being opened decides which one reads.
 *
 *  The ring is published into a static slot; each publication starts a new session number, and
 *  ring URIs carry that number so a URI of an earlier session no longer opens. */
final class TimeshiftDataSource implements DataSource {

    static final String SCHEME = "nipots";

    /**
     * Written only under the class lock, but read without it by RingSource.open and uriAt.
     */
    private static volatile @Nullable TimeshiftRing ring;
    private static volatile int session;

    // Every publication bumps the session, so URIs handed out for an earlier ring are refused.
    static synchronized Uri publish(TimeshiftRing r) {
        ring = r;
        session++;
        return uriAt(0);
    }

    /** A URI into the current ring session, starting at the given ring byte offset. */
    static Uri uriAt(long from) {
        return Uri.parse(SCHEME + "://ring/" + session + "?from=" + from);
    }

    static synchronized void unpublish(TimeshiftRing r) {
        // Clears the slot only if it still holds r, so a late unpublish of an older ring leaves a
        // newer one in place. The session is not bumped here; a null slot is what makes open fail.
        if (ring == r) ring = null;
    }

    /** What ExoPlayer is handed as the MediaSource's data source: ring URIs read from the slot,
     *  everything else passes straight through to upstream. */
    static final class Factory implements DataSource.Factory {

        private final DataSource.Factory upstream;

        Factory(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @Override
        public DataSource createDataSource() {
            return new TimeshiftDataSource(upstream.createDataSource());
        }
    }

    private final DataSource upstream;
    private final RingSource ringSource = new RingSource();
    private @Nullable DataSource current;

    private TimeshiftDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Either source may serve the next open, so both get the listener.
        upstream.addTransferListener(transferListener);
        ringSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A URI with no scheme, or a scheme differing in case, goes to upstream.
        DataSource source =
                SCHEME.equals(dataSpec.uri.getScheme()) ? ringSource : upstream;
        // Set before open, so close() after a failed open still closes the chosen source.
        current = source;
        return source.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offsetIn, int length) throws IOException {
        DataSource source = current;
        if (source == null) throw new IOException("not open");
        return source.read(buffer, offsetIn, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        DataSource source = current;
        return source == null ? null : source.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        DataSource source = current;
        // Before any open, upstream's headers are returned.
        return source == null ? upstream.getResponseHeaders() : source.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        DataSource source = current;
        // Cleared before closing, so a close that throws leaves no stale source behind.
        current = null;
        if (source != null) source.close();
    }

    /** Minimal reader for a session's ring; the URI's ?from= is a byte offset into the ring, to
     *  which the spec's position is added. */
    private static final class RingSource extends BaseDataSource {

        private @Nullable Uri uri;
        private @Nullable TimeshiftRing ring;
        private long pos;
        private boolean opened;

        RingSource() {
            super(false);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            TimeshiftRing r = TimeshiftDataSource.ring;
            // The first path segment carries the session number the URI was issued under.
            String token = dataSpec.uri.getPathSegments().isEmpty()
                    ? ""
                    : dataSpec.uri.getPathSegments().get(0);
            // Compares against the session's decimal text. A URI from an earlier publication, or
            // from a ring that has been unpublished, fails here.
            if (r == null || !String.valueOf(session).equals(token)) {
                throw new DataSourceException(new IOException("timeshift session ended"), PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            }
            long from;
            try {
                // A missing or non-numeric from makes parseLong throw, which gives offset 0.
                from = Long.parseLong(dataSpec.uri.getQueryParameter("from"));
            } catch (Exception e) {
                from = 0;
            }
            ring = r;
            // For example, from=1000 and a spec position of 500 start reading at ring byte 1500.
            pos = from + dataSpec.position;
            opened = true;
            transferStarted(dataSpec);
            // The length is unknown, so the stream ends only when the ring's read returns a
            // negative count.
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offsetIn, int length) throws IOException {
            if (length == 0) return 0;
            TimeshiftRing r = ring;
            if (r == null) throw new IOException("not open");
            int n;
            try {
                n = r.read(pos, buffer, offsetIn, length);
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
            }
            if (n < 0) return C.RESULT_END_OF_INPUT;
            pos += n;
            bytesTransferred(n);
            return n;
        }

        @Nullable
        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (opened) {
                opened = false;
                transferEnded();
            }
            // Dropping the ring makes any read after close throw "not open".
            ring = null;
            uri = null;
        }
    }
}
