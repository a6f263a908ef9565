/*
 * Publishes two kinds of Android TV home-screen cards for a JavaScript caller: a favorites preview
 * channel and Watch Next entries. sync checks platform support on the calling thread, then hands
 * the work to one background thread that reconciles each list against provider ids saved in
 * SharedPreferences. Existing cards are updated, missing ones are published, and saved keys absent
 * from the new list are deleted; the surviving key-to-id map is then saved back. Separately, the
 * static handleIntent stores a play deep link and signals any loaded instance, and takeLaunchLink
 * hands that link to the caller once.
 */
package com.zenmerix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.tvprovider.media.tv.BasePreviewProgram;
import androidx.tvprovider.media.tv.PreviewChannel;
import androidx.tvprovider.media.tv.PreviewChannelHelper;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alimenta il launcher Android TV:
 * - canale "Preferiti" (anteprime del provider TV);
 * - riga "Riprendi guardando" nella Home (Watch Next, card a posizione).
 * Gli id pubblicati sono persistiti per chiave in SharedPreferences, cosi'
 * ogni sync aggiorna, ripubblica o rimuove le card.
 */
@CapacitorPlugin(name = "TvHome")
public class TvHomePlugin extends Plugin {

    private static final String TAG = "TvHome";
    private static final String PREFS = "nipo_tvhome";
    private static final String KEY_CHANNEL = "channelId";
    private static final String KEY_FAVORITES = "favorites"; // JSON {key: previewProgramId}
    private static final String KEY_WATCH_NEXT = "watchNext"; // JSON {key: [watchNextId, lastEngagementMs]}

    /**
     * A single thread runs every sync in submission order, so two calls never interleave their
     * reads and writes of the same saved maps.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Set in load and cleared on destroy only if it still points here, so destroying an old
     * instance after a newer one has loaded leaves the newer one reachable.
     */
    private static TvHomePlugin instance;
    /**
     * Volatile, but every read-modify-write happens under the class lock shared with
     * takeLaunchLink.
     */
    private static volatile String pendingLink;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
        worker.shutdown();
    }

    /**
     * Intercetta i deep-link nipo://play: li tiene nel campo statico finche'
     * il web li consuma con takeLaunchLink, e notifica l'app se e' gia' in
     * esecuzione.
     */
    static boolean handleIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri data = intent.getData();
        // Only ACTION_VIEW intents with a nipo-scheme URI are candidates; returning false leaves
        // the intent to the caller's normal handling.
        if (data == null || !"nipo".equalsIgnoreCase(data.getScheme())) return false;
        // Solo nipo://play: nipo://home (link del canale) resta al normale avvio.
        if (!"play".equalsIgnoreCase(data.getHost())) return false;
        synchronized (TvHomePlugin.class) { pendingLink = data.toString(); }
        TvHomePlugin p = instance;
        // The event carries no payload, so the web side must call takeLaunchLink to fetch the
        // link. With no loaded instance, the link simply waits in the static field.
        if (p != null) p.notifyListeners("link", new JSObject());
        return true;
    }

    /** Claim one-shot del link di avvio (null se assente). */
    @PluginMethod
    public void takeLaunchLink(PluginCall call) {
        String link;
        // Cleared so the link is delivered once; a later call resolves without it. Read and
        // cleared in one step, so a link set meanwhile is kept for the next call.
        synchronized (TvHomePlugin.class) { link = pendingLink; pendingLink = null; }
        JSObject out = new JSObject();
        if (link != null) out.put("link", link);
        call.resolve(out);
    }

    private boolean supported() {
        PackageManager pm = getContext().getPackageManager();
        // Requires API 26 or later, the leanback feature, a resolvable TV provider authority, and
        // the absence of one vendor-specific feature string.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !pm.hasSystemFeature("amazon.hardware.fire_tv")
            && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            && pm.resolveContentProvider("android.media.tv", 0) != null;
    }

    @PluginMethod
    public void sync(PluginCall call) {
        if (!supported()) {
            // Unsupported devices resolve successfully with zero counts instead of rejecting.
            JSObject out = new JSObject();
            out.put("supported", false);
            out.put("watchNext", 0);
            out.put("favorites", 0);
            call.resolve(out);
            return;
        }
        // Arguments are read before the hand-off. Missing arrays default to empty, which makes the
        // sync delete every previously published card of that kind.
        JSArray continueItems = call.getArray("watchNext", new JSArray());
        JSArray favorites = call.getArray("favorites", new JSArray());
        String channelName = call.getString(
            "channelName",
            getContext().getString(R.string.tv_home_favorites)
        );
        // Watch Next runs before favorites. An exception escaping either one rejects the whole
        // call: an item without "key" is an example, since getString throws outside the per-item
        // try. In that case favorites are not synced.
        worker.execute(() -> {
            try {
                PreviewChannelHelper helper = new PreviewChannelHelper(getContext());
                SharedPreferences prefs = getContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                int watchNext = syncWatchNext(helper, prefs, continueItems);
                int favoriteCount = syncFavorites(helper, prefs, favorites, channelName);
                JSObject out = new JSObject();
                out.put("supported", true);
                out.put("watchNext", watchNext);
                out.put("favorites", favoriteCount);
                call.resolve(out);
            } catch (Exception e) {
                Log.w(TAG, "sync failed", e);
                call.reject(e.getMessage() != null ? e.getMessage() : "sync failed");
            }
        });
    }

    // --- Watch Next (riga "Riprendi guardando") ------------------------------

    private int syncWatchNext(
        PreviewChannelHelper helper,
        SharedPreferences prefs,
        JSArray items
    ) throws Exception {
        JSONObject saved = readMap(prefs, KEY_WATCH_NEXT);
        JSONObject kept = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String key = it.getString("key");
            // A missing timestamp defaults to now. Now is newer than any stored engagement, so a
            // card the user dismissed is republished on every sync that omits the field.
            long engagement = it.optLong("lastEngagementMs", System.currentTimeMillis());
            JSONArray prev = saved.optJSONArray(key);
            // No saved record gives id -1 and engagement 0, which forces a fresh publish.
            long wnId = prev != null ? prev.optLong(0, -1) : -1;
            long prevEngagement = prev != null ? prev.optLong(1, 0) : 0;
            WatchNextProgram wn = buildWatchNext(it, engagement);
            try {
                WatchNextProgram existing = wnId > 0 ? helper.getWatchNextProgram(wnId) : null;
                if (existing == null) {
                    wnId = helper.publishWatchNextProgram(wn);
                } else if (!existing.isBrowsable()) {
                    // L'utente ha tolto la card dalla riga (non-browsable):
                    // la si ripubblica solo se l'engagement e' piu' recente;
                    // altrimenti resta rimossa.
                    if (engagement <= prevEngagement) {
                        // The old engagement is kept, so only a strictly newer timestamp revives
                        // the card. With 1000 stored, an item carrying 1000 stays removed, while
                        // 1001 deletes the row and republishes it.
                        kept.put(key, new JSONArray().put(wnId).put(prevEngagement));
                        continue;
                    }
                    // The hidden row is deleted before a new one is published, so the user never
                    // gets two cards for the same key.
                    deleteWatchNext(wnId);
                    wnId = helper.publishWatchNextProgram(wn);
                } else {
                    helper.updateWatchNextProgram(wn, wnId);
                }
                // Ids of zero or below are not recorded. If this item's publish or update throws,
                // its key is also missing from kept, so the cleanup loop below deletes the
                // previously saved card.
                if (wnId > 0) kept.put(key, new JSONArray().put(wnId).put(engagement));
            } catch (Exception e) {
                Log.w(TAG, "watch next " + key, e);
            }
        }
        // Keys saved last time but absent from kept are deleted from the provider. This covers
        // items dropped by the caller as well as items that failed above.
        Iterator<String> removed = saved.keys();
        while (removed.hasNext()) {
            String k = removed.next();
            if (kept.has(k)) continue;
            JSONArray prev = saved.optJSONArray(k);
            if (prev != null) deleteWatchNext(prev.optLong(0, -1));
        }
        prefs.edit().putString(KEY_WATCH_NEXT, kept.toString()).apply();
        // The count includes dismissed cards that are still tracked but not shown.
        return kept.length();
    }

    private WatchNextProgram buildWatchNext(JSONObject it, long engagement) {
        boolean movie = "movie".equals(it.optString("kind"));
        // Any watchNextType other than "next" becomes CONTINUE, and any kind other than "movie"
        // becomes TV series.
        boolean complete = "next".equals(it.optString("watchNextType"));
        WatchNextProgram.Builder b = new WatchNextProgram.Builder()
            .setType(movie ? TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
                : TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES)
            .setWatchNextType(complete
                ? TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
                : TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
            .setLastEngagementTimeUtcMillis(engagement)
            .setTitle(it.optString("title"))
            .setIntentUri(Uri.parse(it.optString("link")))
            .setInternalProviderId(it.optString("key"));
        setArtwork(b, it);
        long position = it.optLong("positionMs", 0);
        long duration = it.optLong("durationMs", 0);
        // Progress is set only for CONTINUE cards when both values are positive. Values are
        // clamped because the builder takes an int: a position of 3,000,000,000 ms becomes
        // Integer.MAX_VALUE.
        if (!complete && position > 0 && duration > 0) {
            // Progress solo per i "riprendi" (CONTINUE).
            b.setLastPlaybackPositionMillis((int) Math.min(Integer.MAX_VALUE, position));
            b.setDurationMillis((int) Math.min(Integer.MAX_VALUE, duration));
        }
        return b.build();
    }

    private void deleteWatchNext(long id) {
        // Ids of zero or below mean nothing was published. Delete errors are logged rather than
        // thrown, so cleanup continues with the remaining keys.
        if (id <= 0) return;
        try {
            getContext().getContentResolver().delete(
                TvContractCompat.buildWatchNextProgramUri(id), null, null
            );
        } catch (Exception e) {
            Log.w(TAG, "delete watch next " + id, e);
        }
    }

    // --- Preferiti (canale dedicato) ----------------------------------------

    private int syncFavorites(
        PreviewChannelHelper helper,
        SharedPreferences prefs,
        JSArray favorites,
        String channelName
    ) throws Exception {
        long channelId = prefs.getLong(KEY_CHANNEL, -1);
        PreviewChannel channel = null;
        if (channelId > 0) {
            try {
                // A read failure is treated like a missing channel, so a new channel is published
                // below.
                channel = helper.getPreviewChannel(channelId);
            } catch (Exception ignore) {
                // Canale non leggibile: lo si ricrea sotto.
            }
        }
        JSONObject saved = readMap(prefs, KEY_FAVORITES);
        if (channel == null) {
            // The saved program ids belonged to the lost channel, so they are dropped: they are
            // neither reused nor deleted.
            saved = new JSONObject();
            if (favorites.length() == 0) {
                // Nulla da mostrare e nessun canale: niente creazione a vuoto.
                prefs.edit().remove(KEY_CHANNEL).putString(KEY_FAVORITES, "{}").apply();
                return 0;
            }
            channelId = helper.publishDefaultChannel(new PreviewChannel.Builder()
                .setDisplayName(channelName)
                .setAppLinkIntentUri(Uri.parse("nipo://home"))
                .setInternalProviderId("favorites")
                .setLogo(appIcon())
                .build());
            // The channel id is saved before any programs are published, so a failure later in
            // this sync still lets the next sync find this channel.
            prefs.edit().putLong(KEY_CHANNEL, channelId).apply();
        } else {
            String current = channel.getDisplayName() != null
                ? channel.getDisplayName().toString() : "";
            // The channel is rewritten only when the name differs; the icon is redrawn as part of
            // that update. With an existing channel and no favorites, the channel stays and only
            // its programs are removed.
            if (!channelName.contentEquals(current)) {
                helper.updatePreviewChannel(channelId, new PreviewChannel.Builder(channel)
                    .setDisplayName(channelName)
                    .setLogo(appIcon())
                    .build());
            }
        }
        JSONObject kept = new JSONObject();
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject it = favorites.getJSONObject(i);
            String key = it.getString("key");
            long programId = saved.optLong(key, -1);
            PreviewProgram.Builder builder = new PreviewProgram.Builder();
            builder.setChannelId(channelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                .setLive(true)
                .setTitle(it.optString("title"))
                .setIntentUri(Uri.parse(it.optString("link")))
                .setInternalProviderId(key)
                .setWeight(it.optInt("weight", favorites.length() - i));
            setArtwork(builder, it);
            PreviewProgram pp = builder.build();
            boolean done;
            try {
                // A saved id whose program no longer exists is published again, and the new id
                // replaces the old one in kept.
                if (programId > 0 && helper.getPreviewProgram(programId) != null) {
                    helper.updatePreviewProgram(programId, pp);
                    done = true;
                } else {
                    programId = helper.publishPreviewProgram(pp);
                    done = programId > 0;
                }
                // Only successful items are recorded. A failed item's old program is then deleted
                // by the cleanup loop below.
                if (done) kept.put(key, programId);
            } catch (Exception e) {
                Log.w(TAG, "favorite " + key, e);
            }
        }
        Iterator<String> removed = saved.keys();
        while (removed.hasNext()) {
            String k = removed.next();
            if (kept.has(k)) continue;
            try {
                helper.deletePreviewProgram(saved.optLong(k, -1));
            } catch (Exception e) {
                Log.w(TAG, "delete favorite " + k, e);
            }
        }
        prefs.edit().putString(KEY_FAVORITES, kept.toString()).apply();
        return kept.length();
    }

    // --- Helpers ------------------------------------------------------------

    private void setArtwork(BasePreviewProgram.Builder<?> builder, JSONObject it) {
        String image = it.optString("image", "");
        // Only http and https URLs are used as posters. Anything else, including a missing image,
        // falls back to the app banner at 16:9.
        if (image.startsWith("http://") || image.startsWith("https://")) {
            builder.setPosterArtUri(Uri.parse(image));
            builder.setPosterArtAspectRatio(aspect(it.optString("aspect")));
        } else {
            // Senza URL remoto: il banner dell'app come fallback.
            builder.setPosterArtUri(Uri.parse("android.resource://"
                + getContext().getPackageName() + "/" + R.drawable.banner));
            builder.setPosterArtAspectRatio(
                TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9
            );
        }
    }

    private static int aspect(String kind) {
        // Unknown or empty aspect strings map to 16:9.
        if ("1:1".equals(kind)) return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1;
        if ("2:3".equals(kind)) return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3;
        return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9;
    }

    private Bitmap appIcon() {
        Drawable d = ContextCompat.getDrawable(getContext(), R.mipmap.ic_launcher);
        // The launcher icon is drawn into a 256x256 bitmap. If the drawable cannot be loaded, the
        // bitmap is returned blank.
        Bitmap bm = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        if (d != null) {
            Canvas canvas = new Canvas(bm);
            d.setBounds(0, 0, 256, 256);
            d.draw(canvas);
        }
        return bm;
    }

    private static JSONObject readMap(SharedPreferences prefs, String key) {
        try {
            // Missing or unparsable stored JSON yields an empty map. Every item then counts as
            // new, and cards published earlier are no longer tracked or deleted.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
