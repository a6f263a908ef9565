// Stands in for androidx.tvprovider's WatchNextProgram, which no registry serves: a row of the
// launcher's Watch Next table in the platform TV provider.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;

public final class WatchNextProgram extends BasePreviewProgram {

    WatchNextProgram(ContentValues values) {
        super(values);
    }

    /**
     * The launcher clears the browsable flag when the user removes the card from the row. A row
     * without the column counts as browsable, the provider's default.
     */
    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(WatchNextPrograms.COLUMN_BROWSABLE);
        return browsable == null || browsable != 0;
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {

        public Builder setWatchNextType(int watchNextType) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        // The launcher orders the Watch Next row by this time, most recent first.
        public Builder setLastEngagementTimeUtcMillis(long millis) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(values);
        }
    }
}
