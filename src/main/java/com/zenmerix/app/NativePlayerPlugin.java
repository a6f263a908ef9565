/*
 * Bridges the web layer to the native player and multiview activities, and adds network, download
 * and AV-setting helpers. play and multiview stash the channel list in the target activity's
 * static pendingItems field, put every other option in Intent extras, and start the activity for a
 * result that the matching @ActivityCallback turns into a JSObject. The static instance set in
 * load lets those activities push favorite, category and list events back to JavaScript. probe and
 * download each run on a new thread, follow up to five redirects by hand, and finish the
 * PluginCall from that thread.
 */
package com.zenmerix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    // Oynatıcı etkinliklerinin JS'e olay gönderebilmesi için son yüklenen örnek
    private static NativePlayerPlugin instance;

    @Override
    public void load() {
        // The most recently loaded plugin replaces any earlier one; until load runs, all three
        // emit methods return without sending anything.
        instance = this;
    }

    /**
     * Static so activity code can raise events without holding the plugin; the event is silently
     * dropped when no plugin has loaded.
     */
    static void emitFavorite(int index, boolean isFav) {
        if (instance == null) return;
        JSObject data = new JSObject();
        data.put("index", index);
        data.put("fav", isFav);
        // retainUntilConsumed: dinleyici yokken gelen olay saklanır
        instance.notifyListeners("favorite", data, true);
    }

    static void emitCategory(String cat) {
        if (instance == null) return;
        JSObject data = new JSObject();
        data.put("key", cat);
        instance.notifyListeners("category", data, true);
    }

    /**
     * Same payload shape as emitCategory, a single "key", but delivered under the separate "list"
     * event name.
     */
    static void emitList(String cat) {
        if (instance == null) return;
        JSObject data = new JSObject();
        data.put("key", cat);
        instance.notifyListeners("list", data, true);
    }

    /**
     * Tam listeyi her iki oynatıcıya da iletir.
     */
    @PluginMethod
    public void setList(PluginCall call) {
        String key = call.getString("key");
        JSArray items = call.getArray("items");
        if (key == null || items == null) { call.reject("key and items required"); return; }
        // The array is serialized once and the same JSON string is handed to both activity
        // classes.
        String json = items.toString();
        PlayerActivity.deliverList(key, json);
        MultiviewActivity.deliverList(key, json);
        call.resolve();
    }

    @PluginMethod
    public void play(PluginCall call) {
        JSArray items = call.getArray("items");
        if (items == null || items.length() == 0) { call.reject("items required"); return; }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        // Liste Intent yerine statik alanla aktarılır
        PlayerActivity.pendingItems = items.toString();
        intent.putExtra("index", call.getInt("index", 0));
        // Boolean.TRUE.equals turns a null from getBoolean into false instead of throwing on
        // unboxing.
        intent.putExtra("live", Boolean.TRUE.equals(call.getBoolean("live", true)));
        Double startAt = call.getDouble("startAt");
        // Seconds become whole milliseconds with the fraction truncated, e.g. 12.5 gives 12500,
        // 0.0009 gives 0; a missing value gives 0.
        intent.putExtra("startMs", startAt == null ? 0 : (long) (startAt * 1000));
        String ua = call.getString("userAgent");
        if (ua != null) intent.putExtra("userAgent", ua);
        String epgUrl = call.getString("epgUrl");
        if (epgUrl != null) intent.putExtra("epgUrl", epgUrl);
        // Put even when absent, with -1 as the default.
        intent.putExtra("previous", call.getInt("previous", -1));

        JSArray langs = call.getArray("langs");
        if (langs != null) {
            // Joins the entries with commas and skips empty ones, e.g. ["tr","","en"] becomes
            // "tr,en"; an array of only empty strings yields "".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < langs.length(); i++) {
                String lang = langs.optString(i, "");
                if (lang.isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(lang);
            }
            intent.putExtra("langs", sb.toString());
        }
        String subMode = call.getString("subMode");
        if (subMode != null) intent.putExtra("subMode", subMode);
        intent.putExtra("oledSafe", Boolean.TRUE.equals(call.getBoolean("oledSafe", false)));
        JSArray categories = call.getArray("categories");
        if (categories != null) intent.putExtra("categories", categories.toString());
        String category = call.getString("category");
        if (category != null) intent.putExtra("category", category);
        JSObject record = call.getObject("record");
        if (record != null) intent.putExtra("record", record.toString());
        intent.putExtra("timeshift", Boolean.TRUE.equals(call.getBoolean("timeshift", false)));
        intent.putExtra("afr", Boolean.TRUE.equals(call.getBoolean("afr", false)));
        String multiview = call.getString("multiview");
        if (multiview != null) intent.putExtra("multiview", multiview);

        // The string must match the callback method's name exactly, since the result is routed to
        // onPlayerClosed by that name.
        startActivityForResult(call, intent, "onPlayerClosed");
    }

    /**
     * Çoklu izleyiciyi açar. tiles: bölmelerde açılacak kanallar; items: ana
     * liste. Kapanınca yerleşimin son hali ve odaktaki bölme döner.
     */
    @PluginMethod
    public void multiview(PluginCall call) {
        JSArray tiles = call.getArray("tiles");
        JSArray items = call.getArray("items");
        if (tiles == null || tiles.length() == 0) {
            call.reject("tiles required");
            return;
        }
        Intent intent = new Intent(getContext(), MultiviewActivity.class);
        // A missing items array still clears any earlier list by storing an empty JSON array.
        MultiviewActivity.pendingItems = items != null ? items.toString() : "[]";
        intent.putExtra("tiles", tiles.toString());
        intent.putExtra("focus", call.getInt("focus", 0));
        // Passed as 0 when the caller gives no max.
        intent.putExtra("max", call.getInt("max", 0));
        JSArray categories = call.getArray("categories");
        if (categories != null) intent.putExtra("categories", categories.toString());
        String category = call.getString("category");
        if (category != null) intent.putExtra("category", category);

        startActivityForResult(call, intent, "onMultiviewClosed");
    }

    @ActivityCallback
    private void onMultiviewClosed(PluginCall call, ActivityResult result) {
        // No result can be sent when the saved call is null, so the result is dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        Intent data = result.getData();
        JSArray tiles = new JSArray();
        // A cancelled or data-less close is reported as action "back" with focus 0 and an empty
        // tiles array.
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            out.put("action", data.getStringExtra("action"));
            // A missing tiles extra is read as an empty array, so out always carries a tiles array
            // even if it has no elements.
            for (String t : (data.getStringArrayExtra("tiles") == null
                    ? new String[0] : data.getStringArrayExtra("tiles"))) {
                tiles.put(t);
            }
            out.put("focus", data.getIntExtra("focus", 0));
            String id = data.getStringExtra("id");
            if (id != null) out.put("id", id);
            String list = data.getStringExtra("list");
            if (list != null) out.put("list", list);
        } else {
            out.put("action", "back");
            out.put("focus", 0);
        }
        out.put("tiles", tiles);
        call.resolve(out);
    }

    @PluginMethod
    public void getAvOptions(PluginCall call) {
        SharedPreferences prefs = AvOutput.prefs(getContext());
        JSObject out = new JSObject();
        // The stored mode is used as an index into AFR_NAMES to return its name rather than the
        // number.
        out.put("afr", AvOutput.AFR_NAMES[AvOutput.afrMode(prefs)]);
        out.put("passthrough", AvOutput.passthroughAuto(prefs) ? "auto" : "off");
        JSArray formats = new JSArray();
        try {
            // Any RuntimeException while reading the output's encodings leaves formats empty
            // instead of failing the call.
            for (String n : AudioOutputPolicy.names(AvOutput.sinkEncodings(getContext()))) {
                formats.put(n);
            }
        } catch (RuntimeException ignore) {
            // Kodlamalar okunamazsa liste boş kalır
        }
        out.put("formats", formats);
        out.put("api", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    @PluginMethod
    public void setAvOptions(PluginCall call) {
        SharedPreferences.Editor editor = AvOutput.prefs(getContext()).edit();
        String afr = call.getString("afr");
        // Only keys present in the call are written; others keep their stored values.
        if (afr != null) editor.putInt(AvOutput.PREF_AFR, AvOutput.afrIndex(afr));
        String pt = call.getString("passthrough");
        // Any value other than "auto" stores false.
        if (pt != null) editor.putBoolean(AvOutput.PREF_PASSTHROUGH, "auto".equals(pt));
        editor.apply();
        call.resolve();
    }

    // URL'nin durum kodunu, Content-Type'ını ve ilk baytlarını döndürür
    @PluginMethod
    public void probe(PluginCall call) {
        String url = call.getString("url");
        if (url == null) { call.reject("url required"); return; }

        // The request runs off the calling thread and resolves from the worker when done.
        new Thread(() -> {
            String current = url;
            HttpURLConnection conn = null;
            long start = System.currentTimeMillis();
            JSObject result = new JSObject();
            try {
                int code = 0;
                // Yönlendirmeleri en fazla 5 kez elle izle
                for (int i = 0; i < 5; i++) {
                    conn = (HttpURLConnection) new URL(current).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
                    // Asks for only the first 4096 bytes; a server that ignores Range still has
                    // its read capped by the 4096-byte buffer.
                    conn.setRequestProperty("Range", "bytes=0-4095");
                    code = conn.getResponseCode();
                    if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                        // Location is resolved against the current URL, so relative redirects like
                        // "/live/1.ts" work.
                        current = new URL(new URL(current), conn.getHeaderField("Location")).toString();
                        conn.disconnect();
                        continue;
                    }
                    break;
                }
                result.put("status", code);
                result.put("contentType", conn.getContentType());

                // İlk 4 KB
                byte[] buf = new byte[4096];
                int read = 0;
                // Only 2xx responses (including 206 for the range) get a head field.
                if (code >= 200 && code < 300) {
                    try (InputStream in = conn.getInputStream()) {
                        int n;
                        while (read < buf.length && (n = in.read(buf, read, buf.length - read)) > 0) read += n;
                    }
                    // ISO-8859-1 maps each byte to exactly one char, so the JS side sees the raw
                    // bytes one to one.
                    result.put("head", new String(buf, 0, read, StandardCharsets.ISO_8859_1));
                }
                result.put("ms", System.currentTimeMillis() - start);
                call.resolve(result);
            } catch (SocketTimeoutException e) {
                result.put("status", 0);
                result.put("error", "timeout");
                result.put("ms", System.currentTimeMillis() - start);
                call.resolve(result);
            } catch (Exception e) {
                result.put("status", 0);
                result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                result.put("ms", System.currentTimeMillis() - start);
                call.resolve(result);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // Dosyayı önbellek dizinine indirir, file:// URI'sini döndürür
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "my file?.ts" becomes "my_file_.ts", so path separators cannot leave the cache
        // directory.
        String name = call.getString("name", "download.bin")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        if (url == null) { call.reject("url required"); return; }

        new Thread(() -> {
            String current = url;
            HttpURLConnection conn = null;
            try {
                // Yönlendirmeleri en fazla 5 kez elle izle
                for (int hops = 0; hops < 5; hops++) {
                    conn = (HttpURLConnection) new URL(current).openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    conn.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20");
                    int code = conn.getResponseCode();
                    if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
                        current = new URL(new URL(current), conn.getHeaderField("Location")).toString();
                        conn.disconnect();
                        continue;
                    }
                    // Any final status other than 200, including 206, aborts the download.
                    if (code != 200) throw new Exception("HTTP " + code);
                    break;
                }
                // Still a redirect after the last hop: nothing to save.
                if (conn.getResponseCode() != 200) throw new Exception("too many redirects");
                File out = new File(getContext().getCacheDir(), name);
                // Data is written to a .part file and renamed only after a full read, so the final
                // name never holds a half-written file.
                File part = new File(getContext().getCacheDir(), name + ".part");
                long total = 0;
                try (InputStream in = conn.getInputStream();
                     OutputStream o = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // total counts the bytes actually written and is returned as "bytes".
                    while ((n = in.read(buf)) > 0) { o.write(buf, 0, n); total += n; }
                }
                // A previous file with the same name is removed so the rename can take its place.
                if (out.exists()) out.delete();
                if (!part.renameTo(out)) throw new Exception("rename failed");
                JSObject r = new JSObject();
                r.put("uri", Uri.fromFile(out).toString());
                r.put("bytes", total);
                call.resolve(r);
            } catch (Exception e) {
                // Any failure, including a failed rename, removes the partial file.
                new File(getContext().getCacheDir(), name + ".part").delete();
                call.reject(e.getMessage() == null ? "download failed" : e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @ActivityCallback
    private void onPlayerClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject out = new JSObject();
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            // Milliseconds become fractional seconds, e.g. 90500 gives 90.5.
            out.put("position", data.getLongExtra("positionMs", 0) / 1000.0);
            out.put("duration", data.getLongExtra("durationMs", 0) / 1000.0);
            out.put("index", data.getIntExtra("index", 0));
            String error = data.getStringExtra("error");
            if (error != null) out.put("error", error);
            // The key is added only when the activity set it to true.
            if (data.getBooleanExtra("multiview", false)) out.put("multiview", true);
        } else {
            // Cancelling or closing without data reports zeros and no error.
            out.put("position", 0);
            out.put("duration", 0);
            out.put("index", 0);
        }
        call.resolve(out);
    }
}
