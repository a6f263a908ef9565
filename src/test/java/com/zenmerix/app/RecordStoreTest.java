package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store rules: patches, dropping stream URLs, and closing out an earlier run's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecordStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() throws Exception {
        // The store caches its file per process; each test has a new files folder.
        Field cache = RecordStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        RecordStore.listener = null;
    }

    private void add(String id, String status, long stopAt, long bytes) throws Exception {
        RecordStore.add(context, new JSONObject().put("id", id).put("status", status)
                .put("stopAt", stopAt).put("bytes", bytes).put("urls", new JSONArray().put("u")));
    }

    @Test
    public void updateRemovesNullKeysAndDropsUrlsOnceFinished() throws Exception {
        add("a", "scheduled", 0, 0);
        RecordStore.update(context, "a", RecordService.patch("status", "recording", "error", "x"));
        assertTrue(RecordStore.get(context, "a").has("urls"));
        RecordStore.update(context, "a", RecordService.patch("status", "done", "error", null));
        JSONObject a = RecordStore.get(context, "a");
        assertFalse(a.has("error"));
        assertFalse(a.has("urls"));
        assertEquals("done", a.getString("status"));
        assertNull(RecordStore.update(context, "missing", RecordService.patch("bytes", 1)));
    }

    @Test
    public void recoverClosesEntriesThatCannotRunAnyMore() throws Exception {
        long now = System.currentTimeMillis();
        add("salvaged", "recording", now + 60_000, 100);
        add("empty", "recording", now + 60_000, 0);
        add("alive", "recording", now + 60_000, 0);
        add("missed", "scheduled", now - 1, 0);
        add("later", "scheduled", now + 60_000, 0);
        RecordStore.recover(context, Collections.singleton("alive"));
        JSONObject salvaged = RecordStore.get(context, "salvaged");
        assertEquals("done", salvaged.getString("status"));
        assertTrue(salvaged.getBoolean("partial"));
        assertEquals("app-closed", salvaged.getString("error"));
        assertEquals("failed", RecordStore.get(context, "empty").getString("status"));
        assertEquals("recording", RecordStore.get(context, "alive").getString("status"));
        JSONObject missed = RecordStore.get(context, "missed");
        assertEquals("failed", missed.getString("status"));
        assertEquals("missed", missed.getString("error"));
        assertFalse(missed.has("urls"));
        assertEquals("scheduled", RecordStore.get(context, "later").getString("status"));
    }
}
