// Stands in for the launcher's TV provider (authority android.media.tv, the platform TvProvider)
// that an Android TV device has and Robolectric does not: it keeps channels, preview programs,
// Watch Next programs and channel logos for the process and gives each row an id.
package com.zenmerix.app.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class TvProviderStandIn extends ContentProvider {

    private static final String CHANNEL = "channel";
    private static final String PREVIEW = "preview_program";
    private static final String WATCH_NEXT = "watch_next_program";
    private static final int TABLE = 1;
    private static final int ROW = 2;
    private static final int LOGO = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    /**
     * The provider entry a TV device's package manager lists. The start harness adds it, after
     * which the package manager resolves the authority and ContentResolver reaches this class.
     */
    public static ProviderInfo providerInfo() {
        ProviderInfo info = new ProviderInfo();
        info.authority = TvContract.AUTHORITY;
        info.name = TvProviderStandIn.class.getName();
        info.packageName = "com.android.providers.tv";
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    @Override
    public boolean onCreate() {
        for (String table : new String[] {CHANNEL, PREVIEW, WATCH_NEXT}) {
            tables.put(table, new TreeMap<>());
            matcher.addURI(TvContract.AUTHORITY, table, TABLE);
            matcher.addURI(TvContract.AUTHORITY, table + "/#", ROW);
        }
        matcher.addURI(TvContract.AUTHORITY, CHANNEL + "/#/logo", LOGO);
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != TABLE) throw new IllegalArgumentException("insert into " + uri);
        String table = uri.getPathSegments().get(0);
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(BaseColumns._ID, id);
        // Programs show on the launcher until the user removes them, as on a device.
        if (!CHANNEL.equals(table) && !row.containsKey(PreviewPrograms.COLUMN_BROWSABLE)) {
            row.put(PreviewPrograms.COLUMN_BROWSABLE, 1);
        }
        tables.get(table).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<>(select(uri, selection).values());
        Set<String> columns = new LinkedHashSet<>();
        if (projection != null) {
            columns.addAll(List.of(projection));
        } else {
            columns.add(BaseColumns._ID);
            for (ContentValues row : rows) columns.addAll(row.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), rows.size());
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : columns) out.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        Map<Long, ContentValues> rows = select(uri, selection);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            row.getValue().putAll(values);
            // The id is the provider's own; a caller cannot move a row.
            row.getValue().put(BaseColumns._ID, row.getKey());
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Map<Long, ContentValues> rows = select(uri, selection);
        int count = rows.size();
        boolean channels = CHANNEL.equals(uri.getPathSegments().get(0));
        for (Long id : new ArrayList<>(rows.keySet())) {
            tables.get(uri.getPathSegments().get(0)).remove(id);
            if (!channels) continue;
            // A channel takes its programs and its logo with it, as the platform provider does.
            logoFile(id).delete();
            Iterator<ContentValues> programs = tables.get(PREVIEW).values().iterator();
            while (programs.hasNext()) {
                Long channel = programs.next().getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID);
                if (id.equals(channel)) programs.remove();
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Opens an existing channel's logo file, for the app to write and the launcher to read. */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        if (matcher.match(uri) != LOGO) throw new FileNotFoundException(uri.toString());
        long id = Long.parseLong(uri.getPathSegments().get(1));
        if (!tables.get(CHANNEL).containsKey(id)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(logoFile(id), ParcelFileDescriptor.parseMode(mode));
    }

    private File logoFile(long channelId) {
        return new File(getContext().getCacheDir(), "tv_channel_" + channelId + "_logo.png");
    }

    /**
     * The rows a table or row URI names. Selections are not supported: nothing that talks to this
     * stand-in passes one, and ignoring one would touch the wrong rows.
     */
    private Map<Long, ContentValues> select(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (selection != null || (match != TABLE && match != ROW)) {
            throw new IllegalArgumentException("unsupported " + uri + " " + selection);
        }
        TreeMap<Long, ContentValues> table = tables.get(uri.getPathSegments().get(0));
        if (match == TABLE) return table;
        long id = ContentUris.parseId(uri);
        Map<Long, ContentValues> one = new TreeMap<>();
        if (table.containsKey(id)) one.put(id, table.get(id));
        return one;
    }
}
