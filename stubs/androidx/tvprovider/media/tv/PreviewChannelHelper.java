// Stands in for androidx.tvprovider's PreviewChannelHelper, which no registry serves: publishes,
// reads, updates and deletes preview channels, preview programs and Watch Next programs through
// ContentResolver at the platform TvContract URIs.
package androidx.tvprovider.media.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

public final class PreviewChannelHelper {

    private final Context context;

    public PreviewChannelHelper(Context context) {
        this.context = context;
    }

    /**
     * Inserts the channel, stores its logo and asks the system to show it. A channel whose logo
     * cannot be stored is removed again, so no half-published channel stays behind.
     */
    public long publishDefaultChannel(PreviewChannel channel) throws IOException {
        long id = insert(TvContract.Channels.CONTENT_URI, channel.values);
        if (id <= 0) throw new IOException("channel not inserted");
        try {
            storeLogo(id, channel.logo);
        } catch (IOException | RuntimeException e) {
            resolver().delete(TvContract.buildChannelUri(id), null, null);
            throw e;
        }
        TvContract.requestChannelBrowsable(context, id);
        return id;
    }

    /** Returns null when the provider no longer has the channel. */
    public PreviewChannel getPreviewChannel(long channelId) {
        ContentValues row = read(TvContract.buildChannelUri(channelId));
        return row == null ? null : new PreviewChannel(row, null);
    }

    public void updatePreviewChannel(long channelId, PreviewChannel channel) throws IOException {
        resolver().update(TvContract.buildChannelUri(channelId), channel.values, null, null);
        if (channel.logo != null) storeLogo(channelId, channel.logo);
    }

    /** Returns the new program id, or -1 when the provider refused the row. */
    public long publishPreviewProgram(PreviewProgram program) {
        return insert(TvContract.PreviewPrograms.CONTENT_URI, program.values);
    }

    /** Returns null when the provider no longer has the program. */
    public PreviewProgram getPreviewProgram(long programId) {
        ContentValues row = read(TvContract.buildPreviewProgramUri(programId));
        return row == null ? null : new PreviewProgram(row);
    }

    public void updatePreviewProgram(long programId, PreviewProgram program) {
        resolver().update(TvContract.buildPreviewProgramUri(programId), program.values, null, null);
    }

    public void deletePreviewProgram(long programId) {
        resolver().delete(TvContract.buildPreviewProgramUri(programId), null, null);
    }

    /** Returns the new Watch Next id, or -1 when the provider refused the row. */
    public long publishWatchNextProgram(WatchNextProgram program) {
        return insert(TvContract.WatchNextPrograms.CONTENT_URI, program.values);
    }

    /** Returns null when the provider no longer has the program, e.g. the launcher dropped it. */
    public WatchNextProgram getWatchNextProgram(long programId) {
        ContentValues row = read(TvContract.buildWatchNextProgramUri(programId));
        return row == null ? null : new WatchNextProgram(row);
    }

    public void updateWatchNextProgram(WatchNextProgram program, long programId) {
        resolver().update(
            TvContract.buildWatchNextProgramUri(programId), program.values, null, null);
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private long insert(Uri table, ContentValues values) {
        Uri row = resolver().insert(table, values);
        return row == null ? -1 : ContentUris.parseId(row);
    }

    /** Reads one row with its column types kept, or null when the provider has none. */
    private ContentValues read(Uri uri) {
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            ContentValues row = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) {
                String name = c.getColumnName(i);
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL: row.putNull(name); break;
                    case Cursor.FIELD_TYPE_INTEGER: row.put(name, c.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT: row.put(name, c.getDouble(i)); break;
                    case Cursor.FIELD_TYPE_BLOB: row.put(name, c.getBlob(i)); break;
                    default: row.put(name, c.getString(i));
                }
            }
            return row;
        }
    }

    // The provider keeps a channel's logo as a file behind the channel's logo URI.
    private void storeLogo(long channelId, Bitmap logo) throws IOException {
        if (logo == null) return;
        try (OutputStream out = resolver().openOutputStream(
                TvContract.buildChannelLogoUri(channelId), "w")) {
            if (out == null || !logo.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("logo not stored for channel " + channelId);
            }
        }
    }
}
