/*
 * Exposes recordings to the JavaScript page as a Capacitor plugin named "Recorder". It works on
 * entries kept in RecordStore and drives RecordService and RecordAlarmReceiver by recording id.
 * load routes every store save to a "change" event and reschedules alarms. schedule validates the
 * request, stores a "scheduled" entry, and then either starts the service at once or sets an
 * alarm. update, stop and remove act on existing ids. Folder choice goes through the document-tree
 * picker, keeps a persisted grant and stores treeUri/treeName in the store settings; every entry
 * passes through view, which strips "urls", before it reaches the page.
 */
package com.zenmerix.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recording API for the JS layer: listing, scheduling, updating and removing
 * recordings, and choosing the storage folder.
 */
@CapacitorPlugin(name = "Recorder")
public class RecorderPlugin extends Plugin {

    /**
     * Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long MAX_DURATION_MS = 12L * 60L * 60L * 1000L;

    @Override
    public void load() {
        // Each successful RecordStore save now emits "change". The true flag asks Capacitor to
        // keep the event until a listener is registered.
        RecordStore.listener = () -> notifyListeners("change", new JSObject(), true);
        RecordAlarmReceiver.rescheduleAll(getContext());
    }

    /**
     * Copies every key except "urls". Example: a "done" entry with bytes 0, or any "scheduled"
     * entry, loses "playUrl".
     */
    private static JSObject view(JSONObject recording) {
        JSObject object = new JSObject();
        Iterator<String> keys = recording.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("urls".equals(key)) continue;
            object.put(key, recording.opt(key));
        }
        // playUrl only for finished or running recordings that already have data
        String status = recording.optString("status");
        boolean playable = ("done".equals(status) || "recording".equals(status))
                && recording.optLong("bytes") > 0;
        if (!playable) object.remove("playUrl");
        return object;
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSArray array = new JSArray();
        for (JSONObject recording : RecordStore.all(getContext())) array.put(view(recording));
        JSObject result = new JSObject();
        result.put("recordings", array);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        JSONObject settings = RecordStore.settings(context);
        String tree = RecordService.treeUri(context);
        // Sum of "bytes" over counted entries; entries without it add 0.
        long used = 0;
        for (JSONObject recording : RecordStore.all(context)) {
            String status = recording.optString("status");
            // Finished and running recordings both count towards used space
            if ("done".equals(status) || "recording".equals(status)) used += recording.optLong("bytes");
        }
        JSObject result = new JSObject();
        // Without a stored treeName the tree URI itself is reported
        result.put("folder", tree == null
                ? RecordService.defaultDir(context).getAbsolutePath()
                : settings.optString("treeName", tree));
        result.put("defaultFolder", tree == null);
        // null when the free space could not be measured
        long free = RecordService.freeBytes(context);
        result.put("free", free >= 0 ? free : JSONObject.NULL);
        result.put("used", used);
        // Number of entries in RecordService.running.
        result.put("recording", RecordService.running.size());
        result.put("exactAlarms", RecordAlarmReceiver.exactAllowed(context));
        call.resolve(result);
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        Context context = getContext();
        long now = System.currentTimeMillis();
        JSArray urls = call.getArray("urls");
        Double startAt = number(call, "startAt", null);
        Double stopAt = number(call, "stopAt", null);
        // A missing or empty url list, or a missing or non-numeric time, gives "invalid".
        if (urls == null || urls.length() == 0 || startAt == null || stopAt == null) {
            call.reject("invalid");
            return;
        }
        JSONArray safeUrls = new JSONArray();
        for (int i = 0; i < urls.length() && i < 4; i++) {
            String url = urls.optString(i, "");
            if (!url.matches("(?i)^https?://.*")) {
                call.reject("invalid-url");
                return;
            }
            safeUrls.put(url);
        }
        // A start time in the past is moved up to (almost) now
        long actualStart = Math.max(startAt.longValue(), now - 1000);
        long actualStop = stopAt.longValue();
        if (actualStop <= actualStart) {
            call.reject("invalid-time");
            return;
        }
        // Catches a stop that is after the clamped start but not after now, such as now − 500.
        if (actualStop <= now) {
            call.reject("in-the-past");
            return;
        }
        // Example: a span of 43,200,001 ms is rejected; exactly 12 hours passes.
        if (actualStop - actualStart > MAX_DURATION_MS) {
            call.reject("too-long");
            return;
        }
        // 16 of the 32 hex digits of a random UUID.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSObject recording = new JSObject();
        recording.put("id", id);
        recording.put("title", trim(call.getString("title", ""), 200));
        recording.put("channel", trim(call.getString("channel", ""), 120));
        String key = call.getString("channelKey");
        if (key != null) recording.put("channelKey", trim(key, 300));
        recording.put("urls", safeUrls);
        // "start"/"stop" take the page's values when given and otherwise the effective times;
        // "startAt"/"stopAt" always hold the validated effective times.
        recording.put("start", number(call, "start", (double) actualStart).longValue());
        recording.put("stop", number(call, "stop", (double) actualStop).longValue());
        recording.put("startAt", actualStart);
        recording.put("stopAt", actualStop);
        recording.put("status", "scheduled");
        recording.put("createdAt", now);
        recording.put("bytes", 0);
        // add saves, so the page gets "change" before the service or alarm is set up.
        RecordStore.add(context, recording);
        askNotifications();
        // Starting within 2 seconds: start the service directly instead of via an alarm
        if (actualStart <= now + 2000) {
            try {
                RecordService.start(context, id);
            } catch (Exception e) {
                // The service could not be started; fall back to an alarm shortly after
                RecordAlarmReceiver.schedule(context, id, now + 1000);
            }
        } else {
            RecordAlarmReceiver.schedule(context, id, actualStart);
        }
        // Resolves with the stored entry, so it matches what list returns.
        call.resolve(view(RecordStore.get(context, id)));
    }

    // PluginCall.getDouble answers only Integer, Float and Double, but epoch milliseconds from
    // the page arrive as Long, so any JSON number is read here.
    private static Double number(PluginCall call, String key, Double fallback) {
        // Reads the raw call data, so a Long, Integer or Double all work. A missing key or a
        // non-number gives the fallback.
        Object value = call.getData().opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Null becomes "", then whitespace is trimmed and the text cut to max characters; a
     * 250-character title keeps its first 200.
     */
    private static String trim(String value, int max) {
        String clean = value == null ? "" : value.trim();
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    @PluginMethod
    public void update(PluginCall call) {
        Context context = getContext();
        String id = call.getString("id");
        JSONObject recording = id == null ? null : RecordStore.get(context, id);
        String status = recording == null ? "" : recording.optString("status");
        // Only "scheduled" or "recording" entries can be changed; finished, failed or unknown ids
        // all give "not-found".
        if (recording == null || (!"scheduled".equals(status) && !"recording".equals(status))) {
            call.reject("not-found");
            return;
        }
        boolean live = "recording".equals(status);
        // While recording, the start time stays as it is
        long nowStart = recording.optLong("startAt");
        // For a scheduled entry, an omitted startAt keeps the stored one.
        long newStart = live ? nowStart : number(call, "startAt", (double) nowStart).longValue();
        long newStop = number(call, "stopAt", (double) recording.optLong("stopAt")).longValue();
        // Same span rules as schedule, but no check against the current time here.
        if (newStop <= newStart || newStop - newStart > MAX_DURATION_MS) {
            call.reject("invalid-time");
            return;
        }
        // Every field falls back to its stored value when the call omits it, so the patch always
        // rewrites all four.
        JSONObject patch = RecordService.patch(
                "startAt", newStart,
                "stopAt", newStop,
                "stop", number(call, "stop", (double) recording.optLong("stop")).longValue(),
                "title", trim(call.getString("title", recording.optString("title")), 200)
        );
        // The status is left as it is, so RecordStore.update keeps "urls".
        RecordStore.update(context, id, patch);
        // A running recording gets the new stop time directly; a scheduled one is rescheduled
        if (live) RecordService.setStopAt(id, newStop);
        else RecordAlarmReceiver.schedule(context, id, newStart);
        call.resolve(view(RecordStore.get(context, id)));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        String id = call.getString("id");
        JSONObject recording = id == null ? null : RecordStore.get(context, id);
        // A scheduled entry is cancelled and deleted outright rather than marked as failed.
        if (recording != null && "scheduled".equals(recording.optString("status"))) {
            RecordAlarmReceiver.cancel(context, id);
            RecordStore.remove(context, id);
        } else if (id != null) {
            // Any other non-null id, even an unknown one, is passed on to the service; the call
            // always resolves.
            RecordService.stop(context, id);
        }
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        Context context = getContext();
        String id = call.getString("id");
        // An unknown or missing id resolves quietly, without an error.
        JSONObject recording = id == null ? null : RecordStore.get(context, id);
        if (recording == null) {
            call.resolve();
            return;
        }
        RecordAlarmReceiver.cancel(context, id);
        // Checked before the store entry is removed, because that choice decides whether the
        // service stops the recording or the file is deleted here.
        boolean wasRunning = RecordService.running.containsKey(id);
        RecordStore.remove(context, id);
        if (wasRunning) RecordService.stop(context, id);
        else RecordService.deleteLocation(context, recording.optString("file", null));
        call.resolve();
    }

    @PluginMethod
    public void chooseFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Persistable and prefix grants let the chosen tree and its children stay usable after a
        // restart.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            // The picker's result comes back to onFolderPicked, matched by method name.
            startActivityForResult(call, intent, "onFolderPicked");
        } catch (ActivityNotFoundException e) {
            call.reject("no-picker");
        }
    }

    @ActivityCallback
    private void onFolderPicked(PluginCall call, ActivityResult result) {
        // No saved call means there is no one to answer.
        if (call == null) return;
        JSObject response = new JSObject();
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        // A cancelled pick resolves with folder null instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            response.put("folder", JSONObject.NULL);
            call.resolve(response);
            return;
        }
        Context context = getContext();
        try {
            // The grant is taken before any settings change, so on failure the old folder stays in
            // effect.
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            call.reject("folder");
            return;
        }
        // Release the previous folder's permission once a different folder has been granted
        String oldTree = RecordService.treeUri(context);
        // Re-picking the same folder must not release it, because that would drop the grant just
        // taken. Nor is it released while any recording still has its file in that folder.
        boolean inUse = false;
        // A recording counts as in the old tree when its file URI starts with that tree URI plus
        // "/".
        for (JSONObject recording : RecordStore.all(context)) {
            if (recording.optString("file", "").startsWith(oldTree + "/")) inUse = true;
        }
        if (oldTree != null && !oldTree.equals(uri.toString()) && !inUse) release(context, oldTree);
        // The last path segment is used only when getTreeDocumentId throws.
        String name = uri.getLastPathSegment();
        try {
            name = DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception ignored) {
        }
        // Each setSetting saves and emits its own "change"; treeName is written before treeUri.
        RecordStore.setSetting(context, "treeName", name);
        RecordStore.setSetting(context, "treeUri", uri.toString());
        response.put("folder", name);
        call.resolve(response);
    }

    /**
     * Errors are ignored, for example when the grant is already gone.
     */
    private static void release(Context context, String treeUri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(Uri.parse(treeUri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void resetFolder(PluginCall call) {
        Context context = getContext();
        String oldTree = RecordService.treeUri(context);
        // Keep the permission while any recording still points at a content:// file
        if (oldTree != null) {
            boolean orphans = false;
            for (JSONObject recording : RecordStore.all(context)) {
                if (recording.optString("file", "").startsWith("content://")) orphans = true;
            }
            if (!orphans) release(context, oldTree);
        }
        // With both settings cleared, status reports the default directory again.
        RecordStore.setSetting(context, "treeUri", null);
        RecordStore.setSetting(context, "treeName", null);
        call.resolve();
    }

    @PluginMethod
    public void requestExactAlarms(PluginCall call) {
        Context context = getContext();
        // Only on Android 12 and newer, and only when exact alarms are not already allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !RecordAlarmReceiver.exactAllowed(context)) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Falls back to the app's details page; if that is also missing, it gives up
                // quietly, and the call resolves either way.
                try {
                    context.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
        call.resolve();
    }

    /**
     * Asks for notification permission once per install, only on Android 13 and newer and only
     * with an activity. The flag is stored before the request, so a denied or dismissed prompt is
     * not shown again.
     */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getContext().getSharedPreferences("nipo_player", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rec_notif_asked", false)) return;
        prefs.edit().putBoolean("rec_notif_asked", true).apply();
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4712);
    }
}
