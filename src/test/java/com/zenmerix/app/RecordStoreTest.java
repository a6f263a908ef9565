/*
 * Robolectric tests of RecordStore's stored list of recording entries: update applies
 * RecordService.patch objects to one entry, and recover settles entries left by an earlier run
 * against the set of ids still running. Before each test the static cache and listener are
 * cleared, and add writes entries that all start with an empty urls array.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** RecordStore.update's patches and recover of an earlier run's entries. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() {
        // The store caches its file per process; each test has a new files folder.
        ReflectionHelpers.setStaticField(RecordStore.class, "cache", null);
        // Clears any change listener an earlier test set, so no notifications reach it.
        RecordStore.listener = null;
    }

    private void add(String id, String status, long stopAt, long bytes) throws Exception {
        RecordStore.add(context, new JSONObject().put("id", id).put("status", status)
            .put("stopAt", stopAt).put("bytes", bytes).put("urls", new JSONArray()));
    }

    @Test
    public void updateRemovesNullKeysAndDropsUrlsOnceFinished() throws Exception {
        add("a", "scheduled", 0, 0);
        // While recording, urls stay and the patched entry is returned.
        assertTrue(RecordStore.update(context, "a",
            RecordService.patch("status", "recording", "error", "x")).has("urls"));
        // A null value deletes the error key, and the done status drops urls.
        assertEquals("{\"id\":\"a\",\"status\":\"done\",\"stopAt\":0,\"bytes\":0}",
            RecordStore.update(context, "a", RecordService.patch("status", "done", "error", null))
                .toString());
        // An unknown id gives null rather than an exception.
        assertNull(RecordStore.update(context, "missing", RecordService.patch("bytes", 1)));
    }

    @Test
    public void recoverClosesEntriesThatCannotRunAnyMore() throws Exception {
        add("salvaged", "recording", 0, 100);
        add("empty", "recording", 0, 0);
        add("alive", "recording", 0, 0);
        add("missed", "scheduled", 0, 0);
        add("later", "scheduled", System.currentTimeMillis() + 60_000, 0);
        // Only "alive" counts as still running: the recording with bytes is done, partial and
        // app-closed; the empty one failed app-closed; the past scheduled one failed missed; the
        // future one stays scheduled.
        RecordStore.recover(context, Set.of("alive"));
        assertEquals("[done app-closed true, failed app-closed , recording  , failed missed , "
            + "scheduled  ]", RecordStore.all(context).stream().map(r -> r.optString("status")
            + " " + r.optString("error") + " " + r.optString("partial")).toList().toString());
    }
}
