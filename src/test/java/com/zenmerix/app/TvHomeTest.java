/*
 * Tests the TvHome bridge plugin against the TV provider behind Robolectric's content resolver.
 * Each test starts the harness, sends sync calls with Watch Next and Favorites items built by
 * items, and checks the provider tables one column at a time. Some tests change the tables between
 * syncs as the launcher would, then check how the next sync reacts. Each test sets h, and sync
 * uses it to send calls and find their replies.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TvHome.sync: the Watch Next row and the Favorites channel in the launcher's TV provider. */
@RunWith(RobolectricTestRunner.class)
public class TvHomeTest {

    private static final String TV = "{\"host\":\"start\",\"tv\":true}";
    private static final Uri CHANNELS = Channels.CONTENT_URI;
    private static final Uri PROGRAMS = PreviewPrograms.CONTENT_URI;
    private static final Uri WATCH_NEXT = WatchNextPrograms.CONTENT_URI;
    /**
     * The same resolver the app writes through, so rows the plugin inserts show up here.
     */
    private final ContentResolver resolver =
        RuntimeEnvironment.getApplication().getContentResolver();
    private Harness h;

    /** The page's items for those keys. */
    private static JSONArray items(long engagement, String image, String... keys)
            throws Exception {
        JSONArray items = new JSONArray();
        for (String key : keys) {
            // Each item gets title T plus its key, a play link, the given engagement time and
            // image, and a 2:3 aspect.
            items.put(new JSONObject().put("key", key).put("title", "T " + key)
                .put("link", "nipo://play?k=" + key).put("lastEngagementMs", engagement)
                .put("image", image).put("aspect", "2:3"));
        }
        return items;
    }

    /** Syncs through the bridge and returns the reply's data as text. */
    private String sync(JSONArray watchNext, JSONArray favorites, String name) throws Exception {
        JSONObject options = new JSONObject().put("watchNext", watchNext)
            .put("favorites", favorites).put("channelName", name);
        List<String> printed = h.line(new JSONObject().put("plugin", "TvHome")
            .put("method", "sync").put("options", options).toString());
        // The reply is found by the callback id of the call just sent.
        return Harness.reply(printed, h.lastCallbackId()).getJSONObject("data").toString();
    }

    /** One column of a provider table, as text. */
    private String column(Uri table, String name) {
        List<String> values = new ArrayList<>();
        // No selection, so every row of the table is listed in the provider's order, giving text
        // such as [a, b].
        try (Cursor c = resolver.query(table, new String[] {name}, null, null, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values.toString();
    }

    @Test
    public void syncPublishesThenPrunesAndRenames() throws Exception {
        h = Harness.start(TV, false);
        // The first sync publishes both lists; with no name given, the channel is called Favorites
        // and holds both programs.
        assertEquals("{\"supported\":true,\"watchNext\":2,\"favorites\":2}",
            sync(items(1000, "", "a", "b"), items(0, "", "x", "y"), null));
        assertEquals("[Favorites]", column(CHANNELS, "display_name"));
        // Strips the list brackets from the single channel id.
        String channel = column(CHANNELS, "_id").replaceAll("[\\[\\]]", "");
        assertEquals("[" + channel + ", " + channel + "]", column(PROGRAMS, "channel_id"));
        assertEquals("[a, b]", column(WATCH_NEXT, "internal_provider_id"));

        // A second sync with fewer items drops the missing rows and renames the channel.
        assertEquals("{\"supported\":true,\"watchNext\":1,\"favorites\":1}",
            sync(items(2000, "", "b"), items(0, "", "y"), "Faves"));
        assertEquals("[Faves]", column(CHANNELS, "display_name"));
        assertEquals("[y]", column(PROGRAMS, "internal_provider_id"));
        assertEquals("[b]", column(WATCH_NEXT, "internal_provider_id"));
    }

    @Test
    public void phoneIsUnsupported() throws Exception {
        // Started without the tv flag, the plugin reports no support and counts nothing.
        h = Harness.start(null, false);
        assertEquals("{\"supported\":false,\"watchNext\":0,\"favorites\":0}",
            sync(items(1, "", "a"), items(0, ""), null));
    }

    @Test
    public void removedCardComesBackOnlyWithNewerEngagement() throws Exception {
        h = Harness.start(TV, false);
        sync(items(1000, "", "a"), items(0, ""), null);
        String id = column(WATCH_NEXT, "_id");
        // The user removes the card: the launcher clears its browsable flag.
        ContentValues hidden = new ContentValues();
        // Clearing browsable on every Watch Next row acts as the user removing the card.
        hidden.put(WatchNextPrograms.COLUMN_BROWSABLE, 0);
        resolver.update(WATCH_NEXT, hidden, null, null);
        // The same engagement time leaves the hidden row as it was: same id, browsable 0.
        sync(items(1000, "", "a"), items(0, ""), null);
        assertEquals(id + "[0]", column(WATCH_NEXT, "_id") + column(WATCH_NEXT, "browsable"));
        // A newer engagement time yields a fresh, browsable row under a new id.
        sync(items(5000, "", "a"), items(0, ""), null);
        assertNotEquals(id, column(WATCH_NEXT, "_id"));
        assertEquals("[1]", column(WATCH_NEXT, "browsable"));
    }

    @Test
    public void lostChannelIsRecreatedWithItsPrograms() throws Exception {
        h = Harness.start(TV, false);
        sync(items(0, ""), items(0, "", "x"), null);
        String id = column(CHANNELS, "_id");
        // The user deletes the channel on the launcher; its programs go with it.
        resolver.delete(CHANNELS, null, null);
        // After every channel is deleted, the next sync creates a new one, and its programs point
        // at the new id.
        sync(items(0, ""), items(0, "", "x"), null);
        assertNotEquals(id, column(CHANNELS, "_id"));
        assertEquals(column(CHANNELS, "_id"), column(PROGRAMS, "channel_id"));
    }

    @Test
    public void imageUrlIsUsedElseTheBanner() throws Exception {
        h = Harness.start(TV, false);
        // The https image is used for the Favorites program with the item's 2:3 aspect; the ftp
        // one is not, and the Watch Next card gets the app's banner at 16:9.
        sync(items(1000, "ftp://img/a.png", "a"), items(0, "https://img/x.png", "x"), null);
        assertEquals("[https://img/x.png][" + PreviewPrograms.ASPECT_RATIO_2_3 + "]",
            column(PROGRAMS, "poster_art_uri") + column(PROGRAMS, "poster_art_aspect_ratio"));
        assertEquals("[android.resource://com.zenmerix.app/" + R.drawable.banner + "]["
            + WatchNextPrograms.ASPECT_RATIO_16_9 + "]", column(WATCH_NEXT, "poster_art_uri")
            + column(WATCH_NEXT, "poster_art_aspect_ratio"));
    }
}
