package com.zenmerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the recordings of RecordStore in the foreground: one RecordEngine thread per recording,
 * writing into the chosen document tree or the app's own recordings folder.
 */
public class RecordService extends Service {

    /** Engines recording right now, by recording id. */
    static final Map<String, RecordEngine> running = new ConcurrentHashMap<>();

    private static final String EXTRA_ID = "id";
    private static final String CHANNEL_ID = "recordings";
    private static final int NOTIFICATION_ID = 4711;
    // A free-space query can be a provider round trip, so it is not repeated on every write.
    private static final long FREE_CHECK_MS = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());

    static void start(Context context, String id) {
        Intent intent = new Intent(context, RecordService.class).putExtra(EXTRA_ID, id);
        ContextCompat.startForegroundService(context, intent);
    }

    /** The chosen document tree, or null for the default folder. */
    static String treeUri(Context context) {
        String tree = RecordStore.settings(context).optString("treeUri", "");
        return tree.isEmpty() ? null : tree;
    }

    static File defaultDir(Context context) {
        File dir = context.getExternalFilesDir("recordings");
        // Without shared storage the recordings stay in internal storage.
        if (dir == null) dir = new File(context.getFilesDir(), "recordings");
        dir.mkdirs();
        return dir;
    }

    /** Usable bytes where new recordings go, or -1 when they cannot be measured. */
    static long freeBytes(Context context) {
        String tree = treeUri(context);
        if (tree == null) {
            File dir = defaultDir(context);
            return dir.isDirectory() ? dir.getUsableSpace() : -1;
        }
        Uri uri = Uri.parse(tree);
        String[] columns = {DocumentsContract.Root.COLUMN_DOCUMENT_ID,
                DocumentsContract.Root.COLUMN_AVAILABLE_BYTES};
        // The tree lives under the root whose top document id starts its own document id.
        try (Cursor c = context.getContentResolver().query(
                DocumentsContract.buildRootsUri(uri.getAuthority()), columns, null, null, null)) {
            String docId = DocumentsContract.getTreeDocumentId(uri);
            while (c != null && c.moveToNext()) {
                String rootDoc = c.getString(0);
                if (rootDoc != null && docId.startsWith(rootDoc) && !c.isNull(1)) {
                    return c.getLong(1);
                }
            }
        } catch (Exception ignored) {
            // A provider that refuses the roots query leaves the space unknown.
        }
        return -1;
    }

    /** A JSONObject of the key/value pairs; a null value removes the key in RecordStore.update. */
    static JSONObject patch(Object... keysAndValues) {
        JSONObject patch = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                patch.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (Exception ignored) {
        }
        return patch;
    }

    static void setStopAt(String id, long stopAt) {
        RecordEngine engine = running.get(id);
        // The engine checks stopAt at least once a second, so no wake-up is needed.
        if (engine != null) engine.stopAt = stopAt;
    }

    static void stop(Context context, String id) {
        RecordEngine engine = running.get(id);
        if (engine != null) engine.stop("user");
    }

    /** Deletes a recording's file path or content:// document; a missing one is ignored. */
    static void deleteLocation(Context context, String file) {
        if (file == null || file.isEmpty()) return;
        if (file.startsWith("content://")) {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(file));
            } catch (Exception ignored) {
            }
        } else {
            new File(file).delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String id = intent == null ? null : intent.getStringExtra(EXTRA_ID);
        JSONObject entry = id == null ? null : RecordStore.get(this, id);
        if (entry != null && "scheduled".equals(entry.optString("status"))
                && !running.containsKey(id)) {
            begin(id, entry);
        }
        // A foreground service must call startForeground after every start, even one that
        // records nothing, before it may stop.
        startForeground(NOTIFICATION_ID, notification());
        refresh();
        return START_NOT_STICKY;
    }

    private void begin(String id, JSONObject entry) {
        long free = freeBytes(this);
        if (free >= 0 && free < RecordEngine.START_MIN_FREE) {
            RecordStore.update(this, id, patch("status", "failed", "error", "no-space",
                    "endedAt", System.currentTimeMillis()));
            return;
        }
        List<String> urls = new ArrayList<>();
        JSONArray array = entry.optJSONArray("urls");
        for (int i = 0; array != null && i < array.length(); i++) urls.add(array.optString(i));
        Recording recording = new Recording(this, id, entry);
        RecordEngine engine = new RecordEngine(id, urls, entry.optLong("stopAt"), recording,
                recording);
        running.put(id, engine);
        RecordStore.update(this, id, patch("status", "recording"));
        new Thread(engine, "record-" + id).start();
    }

    /** Shows the count of running recordings, or leaves the foreground once none is left. */
    private void refresh() {
        if (running.isEmpty()) {
            stopForeground(true);
            stopSelf();
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.rec_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int count = running.size();
        String one = null;
        for (String id : running.keySet()) one = id;
        JSONObject entry = one == null ? null : RecordStore.get(this, one);
        String text;
        if (count > 1) text = getString(R.string.rec_notification_many, count);
        else if (entry != null) text = getString(R.string.rec_notification, label(entry));
        // Shown only for the moment between a refused start and the service stopping.
        else text = getString(R.string.rec_stopped);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .build();
    }

    private static String label(JSONObject entry) {
        String channel = entry.optString("channel");
        return channel.isEmpty() ? entry.optString("title") : channel;
    }

    /** One recording's output file and the engine's reports about it. */
    private static final class Recording implements RecordEngine.Sink, RecordEngine.Callback {
        private final RecordService service;
        private final Context context;
        private final String id;
        private final String base;
        private OutputStream out;
        private String location;
        private long nextFreeCheck;

        Recording(RecordService service, String id, JSONObject entry) {
            this.service = service;
            this.context = service.getApplicationContext();
            this.id = id;
            this.base = RecordEngine.fileBase(entry.optString("channel"), entry.optString("title"),
                    entry.optLong("startAt"));
        }

        @Override
        public void open(String ext) throws IOException {
            String name = base + "." + ext;
            String tree = treeUri(context);
            String playUrl;
            if (tree != null) {
                ContentResolver resolver = context.getContentResolver();
                Uri treeUri = Uri.parse(tree);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri));
                // The provider picks a unique display name when this one is taken.
                Uri doc = DocumentsContract.createDocument(resolver, parent,
                        "ts".equals(ext) ? "video/mp2t" : "video/mp4", name);
                if (doc == null) throw new IOException("folder");
                out = resolver.openOutputStream(doc, "w");
                if (out == null) throw new IOException("folder");
                location = doc.toString();
                playUrl = location;
            } else {
                File dir = defaultDir(context);
                File file = new File(dir, name);
                // A second recording of the same channel and minute must not overwrite the first.
                for (int n = 2; file.exists(); n++) {
                    file = new File(dir, base + " (" + n + ")." + ext);
                }
                out = new FileOutputStream(file);
                location = file.getAbsolutePath();
                playUrl = Uri.fromFile(file).toString();
            }
            RecordStore.update(context, id, patch("file", location, "playUrl", playUrl));
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            long now = System.currentTimeMillis();
            if (now >= nextFreeCheck) {
                nextFreeCheck = now + FREE_CHECK_MS;
                long free = free();
                if (free >= 0 && free < RecordEngine.STOP_MIN_FREE) {
                    throw new IOException("disk-full");
                }
            }
            out.write(data, offset, length);
        }

        @Override
        public long free() {
            return freeBytes(context);
        }

        @Override
        public void close() {
            // RecordEngine calls onEnd right after close, so nothing may escape from here.
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onProgress(RecordEngine e) {
            RecordStore.update(context, id, patch("bytes", e.bytes, "error", e.error,
                    "note", e.note, "gaps", e.gaps));
        }

        @Override
        public void onEnd(RecordEngine e) {
            running.remove(id);
            // RecorderPlugin.remove drops the entry before stopping a running recording, so a
            // missing entry means its file is unwanted.
            if (RecordStore.get(context, id) == null) {
                deleteLocation(context, location);
            } else {
                RecordStore.update(context, id, patch("status", e.bytes > 0 ? "done" : "failed",
                        "bytes", e.bytes, "error", e.error, "note", e.note, "gaps", e.gaps,
                        "endedAt", System.currentTimeMillis()));
            }
            service.main.post(service::refresh);
        }
    }
}
