package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** TvHome.sync: the Watch Next row and the Favorites channel in the launcher's TV provider. */
@RunWith(RobolectricTestRunner.class)
public class TvHomeTest {

    private final ContentResolver resolver =
        RuntimeEnvironment.getApplication().getContentResolver();

    private static JSONObject item(String key, long engagement, String image) throws Exception {
        return new JSONObject().put("key", key).put("title", "T " + key)
            .put("link", "nipo://play?k=" + key).put("lastEngagementMs", engagement)
            .put("image", image).put("aspect", "2:3");
    }

    private static JSONObject sync(Harness h, JSONArray watchNext, JSONArray favorites, String name)
            throws Exception {
        JSONObject options =
            new JSONObject().put("watchNext", watchNext).put("favorites", favorites);
        if (name != null) options.put("channelName", name);
        List<String> printed = h.line(new JSONObject().put("plugin", "TvHome").put("method", "sync")
            .put("options", options).toString());
        JSONObject reply = Harness.reply(printed, h.lastCallbackId());
        assertTrue(printed.toString(), reply != null && reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private List<ContentValues> rows(Uri table) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = resolver.query(table, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    @Test
    public void syncPublishesThenPrunesAndRenames() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        JSONObject out = sync(h, Harness.array(item("a", 1000, ""), item("b", 2000, "")),
            Harness.array(item("x", 0, ""), item("y", 0, "")), null);
        assertEquals("{\"supported\":true,\"watchNext\":2,\"favorites\":2}", out.toString());
        List<ContentValues> channels = rows(TvContract.Channels.CONTENT_URI);
        assertEquals(1, channels.size());
        assertEquals("Favorites",
            channels.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        List<ContentValues> programs = rows(PreviewPrograms.CONTENT_URI);
        assertEquals(2, programs.size());
        for (ContentValues p : programs) {
            assertEquals(channels.get(0).getAsLong("_id"),
                p.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID));
        }
        assertEquals(2, rows(WatchNextPrograms.CONTENT_URI).size());

        out = sync(h, Harness.array(item("b", 2000, "")), Harness.array(item("y", 0, "")), "Faves");
        assertEquals(1, out.getInt("watchNext"));
        assertEquals(1, out.getInt("favorites"));
        channels = rows(TvContract.Channels.CONTENT_URI);
        assertEquals("Faves", channels.get(0).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals("y", rows(PreviewPrograms.CONTENT_URI).get(0)
            .getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID));
        assertEquals("b", rows(WatchNextPrograms.CONTENT_URI).get(0)
            .getAsString(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID));
    }

    @Test
    public void phoneIsUnsupported() throws Exception {
        Harness h = Harness.start(null, false);
        JSONObject out = sync(h, Harness.array(item("a", 1, "")), new JSONArray(), null);
        assertEquals("{\"supported\":false,\"watchNext\":0,\"favorites\":0}", out.toString());
    }

    @Test
    public void removedCardComesBackOnlyWithNewerEngagement() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        sync(h, Harness.array(item("a", 1000, "")), new JSONArray(), null);
        long id = rows(WatchNextPrograms.CONTENT_URI).get(0).getAsLong("_id");
        // The user removes the card: the launcher clears its browsable flag.
        ContentValues hidden = new ContentValues();
        hidden.put(WatchNextPrograms.COLUMN_BROWSABLE, 0);
        resolver.update(TvContract.buildWatchNextProgramUri(id), hidden, null, null);

        assertEquals(1, sync(h, Harness.array(item("a", 1000, "")), new JSONArray(), null)
            .getInt("watchNext"));
        List<ContentValues> rows = rows(WatchNextPrograms.CONTENT_URI);
        assertEquals(1, rows.size());
        assertEquals(0, (int) rows.get(0).getAsInteger(WatchNextPrograms.COLUMN_BROWSABLE));

        sync(h, Harness.array(item("a", 5000, "")), new JSONArray(), null);
        rows = rows(WatchNextPrograms.CONTENT_URI);
        assertEquals(1, rows.size());
        assertNotEquals(id, (long) rows.get(0).getAsLong("_id"));
        assertEquals(1, (int) rows.get(0).getAsInteger(WatchNextPrograms.COLUMN_BROWSABLE));
    }

    @Test
    public void lostChannelIsRecreatedWithItsPrograms() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        sync(h, new JSONArray(), Harness.array(item("x", 0, "")), null);
        long id = rows(TvContract.Channels.CONTENT_URI).get(0).getAsLong("_id");
        // The user deletes the channel on the launcher; its programs go with it.
        resolver.delete(TvContract.buildChannelUri(id), null, null);

        assertEquals(1, sync(h, new JSONArray(), Harness.array(item("x", 0, "")), null)
            .getInt("favorites"));
        List<ContentValues> channels = rows(TvContract.Channels.CONTENT_URI);
        assertEquals(1, channels.size());
        long recreated = channels.get(0).getAsLong("_id");
        assertNotEquals(id, recreated);
        List<ContentValues> programs = rows(PreviewPrograms.CONTENT_URI);
        assertEquals(1, programs.size());
        assertEquals(recreated,
            (long) programs.get(0).getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID));
    }

    @Test
    public void imageUrlIsUsedElseTheBanner() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        sync(h, Harness.array(item("a", 1000, "ftp://img/a.png")),
            Harness.array(item("x", 0, "https://img/x.png")), null);
        ContentValues program = rows(PreviewPrograms.CONTENT_URI).get(0);
        assertEquals("https://img/x.png",
            program.getAsString(PreviewPrograms.COLUMN_POSTER_ART_URI));
        assertEquals(PreviewPrograms.ASPECT_RATIO_2_3,
            (int) program.getAsInteger(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));
        ContentValues card = rows(WatchNextPrograms.CONTENT_URI).get(0);
        assertEquals("android.resource://com.zenmerix.app/" + R.drawable.banner,
            card.getAsString(WatchNextPrograms.COLUMN_POSTER_ART_URI));
        assertEquals(WatchNextPrograms.ASPECT_RATIO_16_9,
            (int) card.getAsInteger(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO));
    }
}
