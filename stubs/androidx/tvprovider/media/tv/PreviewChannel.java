// Stands in for androidx.tvprovider's PreviewChannel, which no registry serves: a preview channel
// row of the platform TV provider plus the logo stored beside it.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.provider.BaseColumns;

public final class PreviewChannel {

    /** The row as written to, or read from, the platform TV provider. */
    final ContentValues values;
    /** The logo to store with the row; null when the channel was read back from the provider. */
    final Bitmap logo;

    PreviewChannel(ContentValues values, Bitmap logo) {
        this.values = new ContentValues(values);
        this.logo = logo;
    }

    public CharSequence getDisplayName() {
        return values.getAsString(Channels.COLUMN_DISPLAY_NAME);
    }

    public static final class Builder {

        private final ContentValues values = new ContentValues();
        private Bitmap logo;

        public Builder() {
        }

        /** Starts from a channel read back, without its id, so the copy can update that row. */
        public Builder(PreviewChannel other) {
            values.putAll(other.values);
            values.remove(BaseColumns._ID);
            logo = other.logo;
        }

        public Builder setDisplayName(CharSequence displayName) {
            values.put(Channels.COLUMN_DISPLAY_NAME,
                displayName == null ? null : displayName.toString());
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            values.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        // Every channel built here is a preview channel, the only kind the launcher shows for apps.
        public PreviewChannel build() {
            values.put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW);
            return new PreviewChannel(values, logo);
        }
    }
}
