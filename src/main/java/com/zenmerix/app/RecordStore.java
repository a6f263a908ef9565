/*
 * Keeps the recording queue and the settings in one cached JSON root, loaded lazily from a file in
 * the app's files directory. Every method is synchronized on the class, so the cache is shared
 * under the class lock. Readers get the live objects inside that root, not copies. Each mutator
 * edits those objects in place, then calls save. save writes the whole root to a temporary file,
 * syncs it, renames it over the real file and then tells the listener. recover settles entries
 * left in "recording" or "scheduled" when no service is still running them.
 */
package com.zenmerix.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recording queue, persisted to files/recordings.json. Synchronous
 * JSONObject model; changes are written (tmp+rename) and reported through a listener.
 */
final class RecordStore {
    private static final String FILE = "recordings.json";
    /**
     * Null until the first root call and never cleared afterwards, so later edits to the file on
     * disk are not reread while the process lives.
     */
    private static JSONObject cache;

    /**
     * Read once per save into a local variable, so a concurrent change of the listener cannot
     * cause a null call.
     */
    static volatile Listener listener;

    interface Listener { void onChange(); }

    private RecordStore() {}

    /**
     * Loads the file on first use only. A file such as {"settings":{}} gets an empty "recordings"
     * array added, so callers can rely on both keys being present.
     */
    private static synchronized JSONObject root(Context context) {
        if (cache != null) return cache;
        File file = new File(context.getFilesDir(), FILE);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            cache = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            // A missing or unparsable file starts an empty root; the next save then overwrites the
            // unreadable file.
            cache = new JSONObject();
        }
        try {
            if (!cache.has("recordings")) cache.put("recordings", new JSONArray());
            if (!cache.has("settings")) cache.put("settings", new JSONObject());
        } catch (JSONException ignore) {
        }
        return cache;
    }

    /**
     * The temporary file is fsynced before the rename, so the real file is replaced with a
     * complete copy. If writing throws, the method returns before the rename and before the
     * listener, and the change exists only in memory.
     */
    private static synchronized void save(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        File tmp = new File(context.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root(context).toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(file);
        Listener current = listener;
        if (current != null) current.onChange();
    }

    /**
     * Builds a new list each call but holds the stored objects themselves; entries that are not
     * JSON objects are skipped.
     */
    static synchronized List<JSONObject> all(Context context) {
        JSONArray array = root(context).optJSONArray("recordings");
        List<JSONObject> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    /**
     * Linear scan by "id"; a null id matches nothing and returns null.
     */
    static synchronized JSONObject get(Context context, String id) {
        for (JSONObject item : all(context)) {
            if (id != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Appends without checking whether the id already exists.
     */
    static synchronized void add(Context context, JSONObject recording) {
        root(context).optJSONArray("recordings").put(recording);
        save(context);
    }

    /**
     * Merges the patch key by key, and JSONObject.NULL deletes a key. Example: patch
     * {"status":"done","error":NULL} sets status, drops "error", and then drops "urls" because
     * status is no longer scheduled or recording. An unknown id returns null without saving.
     */
    static synchronized JSONObject update(Context context, String id, JSONObject patch) {
        JSONObject recording = get(context, id);
        if (recording == null) return null;
        try {
            Iterator<String> keys = patch.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = patch.get(key);
                if (value == JSONObject.NULL) recording.remove(key);
                else recording.put(key, value);
            }
            String status = recording.optString("status");
            // URLs are only kept while a recording is scheduled or running
            if (!"scheduled".equals(status) && !"recording".equals(status)) recording.remove("urls");
        } catch (JSONException ignore) {
        }
        save(context);
        return recording;
    }

    /**
     * Removes only the first entry with that id, and saves only when one was found.
     */
    static synchronized boolean remove(Context context, String id) {
        JSONArray array = root(context).optJSONArray("recordings");
        for (int i = 0; i < array.length(); i++) {
            if (id.equals(array.optJSONObject(i).optString("id"))) {
                array.remove(i);
                save(context);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live settings object; writes should go through setSetting so they are persisted.
     */
    static synchronized JSONObject settings(Context context) {
        return root(context).optJSONObject("settings");
    }

    /**
     * A null value deletes the key instead of storing it.
     */
    static synchronized void setSetting(Context context, String key, Object value) {
        try {
            if (value == null) settings(context).remove(key);
            else settings(context).put(key, value);
        } catch (JSONException ignore) {
        }
        save(context);
    }

    /**
     * Closes out recordings left behind by an earlier run:
     *  - A "recording" entry that is not running any more becomes "done" (partial) if it has
     *    bytes, otherwise "failed".
     *  - A "scheduled" entry whose stop time has passed becomes "failed" ("missed").
     */
    static synchronized void recover(Context context, Set<String> running) {
        long now = System.currentTimeMillis();
        // Collects changes so the file is written at most once for the whole pass.
        boolean changed = false;
        for (JSONObject recording : all(context)) {
            String status = recording.optString("status");
            try {
                // Example: a "recording" entry whose id is not in running and that has 5000 bytes
                // becomes "done" with partial=true; one with 0 bytes becomes "failed". Both get
                // error "app-closed".
                if ("recording".equals(status) && !running.contains(recording.optString("id"))) {
                    boolean salvaged = recording.optLong("bytes") > 0;
                    recording.put("status", salvaged ? "done" : "failed");
                    if (salvaged) recording.put("partial", true);
                    recording.put("error", "app-closed");
                    recording.put("endedAt", now);
                    recording.remove("urls");
                    changed = true;
                } else if ("scheduled".equals(status) && recording.optLong("stopAt") <= now) {
                    recording.put("status", "failed");
                    recording.put("error", "missed");
                    recording.put("endedAt", now);
                    recording.remove("urls");
                    changed = true;
                }
            } catch (JSONException ignore) {
            }
        }
        if (changed) save(context);
    }
}
