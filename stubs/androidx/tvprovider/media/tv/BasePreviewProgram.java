// Stands in for androidx.tvprovider's BasePreviewProgram, which no registry serves: the columns
// that preview programs and Watch Next programs share, kept as the row the TV provider stores.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public abstract class BasePreviewProgram {

    /** The row as written to, or read from, the platform TV provider. */
    final ContentValues values;

    BasePreviewProgram(ContentValues values) {
        this.values = new ContentValues(values);
    }

    /**
     * Both program tables use the same column names, so one builder fills either row; T is the
     * concrete builder so that chained calls keep its own setters in reach.
     */
    public abstract static class Builder<T extends Builder<T>> {

        final ContentValues values = new ContentValues();

        Builder() {
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setType(int type) {
            values.put(PreviewPrograms.COLUMN_TYPE, type);
            return self();
        }

        public T setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return self();
        }

        public T setIntentUri(Uri intentUri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI,
                intentUri == null ? null : intentUri.toString());
            return self();
        }

        public T setInternalProviderId(String id) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return self();
        }

        public T setPosterArtUri(Uri posterArtUri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI,
                posterArtUri == null ? null : posterArtUri.toString());
            return self();
        }

        public T setPosterArtAspectRatio(int ratio) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return self();
        }

        // The provider keeps booleans as integers 0 and 1.
        public T setLive(boolean live) {
            values.put(PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
            return self();
        }

        public T setLastPlaybackPositionMillis(int positionMillis) {
            values.put(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
            return self();
        }

        public T setDurationMillis(int durationMillis) {
            values.put(PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return self();
        }
    }
}
