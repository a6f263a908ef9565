package com.zenmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {

    private HttpServer server;
    private final Set<String> fetched = new ConcurrentSkipListSet<>();
    private Harness h;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            fetched.add(ex.getRequestURI().getPath());
            byte[] body = new byte[188 * 64];
            for (int i = 0; i < body.length; i += 188) body[i] = 0x47;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A device with these decoder instance counts, as the start line gives them. */
    private void decoders(int avc, int hevc) throws Exception {
        h = Harness.start("{\"host\":\"start\",\"decoders\":{\"avc\":" + avc
                + ",\"hevc\":" + hevc + "}}", false);
    }

    private JSONObject item(String key) throws Exception {
        return new JSONObject().put("key", key).put("name", key.toUpperCase())
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + key);
    }

    // Opens the multiview with tiles over items a, b, c; returns what the call printed.
    private List<String> open(JSONObject options) throws Exception {
        options.put("items", Harness.array(item("a"), item("b"), item("c")));
        return h.line(new JSONObject().put("plugin", "NativePlayer").put("method", "multiview")
                .put("options", options).toString());
    }

    private static String toast(int res, Object... args) {
        return "toast " + RuntimeEnvironment.getApplication().getString(res, args);
    }

    private List<String> keys(String... keys) throws Exception {
        List<String> printed = new ArrayList<>();
        for (String k : keys) printed.addAll(h.line("{\"host\":\"key\",\"key\":\"" + k + "\"}"));
        return printed;
    }

    private static JSONObject data(List<String> printed, String id) throws Exception {
        return Harness.reply(printed, id).getJSONObject("data");
    }

    @Test
    public void tilesPlayMoveTakeAPickAndCloseWithBackOrPlay() throws Exception {
        decoders(4, 4);
        open(new JSONObject().put("tiles", Harness.array("a", "b")));
        String id = h.lastCallbackId();
        assertTrue(fetched.toString(), fetched.containsAll(List.of("/a", "/b")));
        // Right to b, down into the pick row (it opens on b), right to c, pick: c replaces b.
        keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        List<String> printed = h.line("{\"host\":\"back\"}");
        JSONObject back = data(printed, id);
        assertEquals("back", back.getString("action"));
        assertEquals("[\"a\",\"c\"]", back.getJSONArray("tiles").toString());
        assertEquals(1, back.getInt("focus"));
        assertFalse(back.has("list"));

        open(new JSONObject().put("tiles", Harness.array("a", "b")));
        JSONObject play = data(keys("DPAD_RIGHT", "DPAD_CENTER"), h.lastCallbackId());
        assertEquals("play", play.getString("action"));
        assertEquals("b", play.getString("id"));
        assertEquals(1, play.getInt("focus"));
    }

    @Test
    public void categoryListFillsThePickRowAndAPickAddsATile() throws Exception {
        decoders(4, 4);
        JSONArray cats = Harness.array(new JSONObject().put("key", "all").put("name", "All"),
                new JSONObject().put("key", "news").put("name", "News"));
        open(new JSONObject().put("tiles", Harness.array("a"))
                .put("categories", cats).put("category", "all"));
        String id = h.lastCallbackId();
        List<String> printed = keys("DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("news", data(printed, "2").getString("key"));
        assertEquals("news", data(printed, "3").getString("key"));
        h.line(new JSONObject().put("plugin", "NativePlayer").put("method", "setList")
                .put("options", new JSONObject().put("key", "news")
                        .put("items", Harness.array(item("d")))).toString());
        keys("DPAD_DOWN", "DPAD_CENTER");
        assertTrue(fetched.toString(), fetched.contains("/d"));
        JSONObject back = data(h.line("{\"host\":\"back\"}"), id);
        assertEquals("[\"a\",\"d\"]", back.getJSONArray("tiles").toString());
        assertEquals(1, back.getInt("focus"));
        assertEquals("news", back.getString("list"));
    }

    @Test
    public void maxRefusesAnAddedTile() throws Exception {
        decoders(4, 4);
        open(new JSONObject().put("tiles", Harness.array("a", "b")).put("max", 2));
        String id = h.lastCallbackId();
        // Pick row, up to the layout line, Four tiles, down to the channels, pick.
        List<String> printed = keys("DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER",
                "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(printed.toString(), printed.contains(toast(R.string.mv_premium)));
        h.line("{\"host\":\"back\"}");
        JSONObject back = data(h.line("{\"host\":\"back\"}"), id);
        assertEquals("[\"a\",\"b\"]", back.getJSONArray("tiles").toString());
    }

    @Test
    public void decoderCountsGiveThePlan() throws Exception {
        // One AVC instance: no multiview, back at once with the tiles as given.
        decoders(1, 0);
        List<String> printed = open(new JSONObject().put("tiles", Harness.array("a", "b")));
        JSONObject back = data(printed, h.lastCallbackId());
        assertEquals("back", back.getString("action"));
        assertEquals("[\"a\",\"b\"]", back.getJSONArray("tiles").toString());
        assertTrue(printed.toString(), printed.contains(toast(R.string.mv_impossible)));
    }

    @Test
    public void fewDecodersLimitThePlan() throws Exception {
        // Two AVC and one HEVC instance: four tiles asked, two kept, both warnings shown.
        decoders(2, 1);
        List<String> printed =
                open(new JSONObject().put("tiles", Harness.array("a", "b", "c", "a")));
        String id = h.lastCallbackId();
        assertTrue(printed.toString(), printed.contains(toast(R.string.mv_limited, 2)));
        assertTrue(printed.toString(), printed.contains(toast(R.string.mv_no_decoder)));
        JSONObject back = data(h.line("{\"host\":\"back\"}"), id);
        assertEquals("[\"a\",\"b\"]", back.getJSONArray("tiles").toString());
    }

    @Test
    public void layoutRules() {
        MultiviewLayout.Plan p = MultiviewLayout.plan(4, -1, -1);
        assertTrue(p.tiles == 4 && p.maxHeight == 540 && !p.limited && !p.hevcShort);
        p = MultiviewLayout.plan(1, -1, -1);
        assertTrue(p.tiles == 2 && p.maxHeight == 720);
        p = MultiviewLayout.plan(4, 3, 4);
        assertTrue(p.tiles == 2 && p.maxHeight == 720 && p.limited && !p.hevcShort);
        assertFalse(MultiviewLayout.plan(2, 3, -1).limited);
        assertEquals(MultiviewLayout.IMPOSSIBLE, MultiviewLayout.plan(2, 1, 4).tiles);
        assertTrue(MultiviewLayout.plan(4, -1, 3).hevcShort);
        assertFalse(MultiviewLayout.plan(4, 2, 2).hevcShort);

        // 2x2: blocked moves stay, down from the bottom row is -1; the empty cell is not entered.
        assertEquals(0, MultiviewLayout.move(4, 0, MultiviewLayout.UP));
        assertEquals(0, MultiviewLayout.move(4, 0, MultiviewLayout.LEFT));
        assertEquals(1, MultiviewLayout.move(4, 1, MultiviewLayout.RIGHT));
        assertEquals(2, MultiviewLayout.move(4, 0, MultiviewLayout.DOWN));
        assertEquals(-1, MultiviewLayout.move(4, 3, MultiviewLayout.DOWN));
        assertEquals(2, MultiviewLayout.move(3, 2, MultiviewLayout.RIGHT));
        assertEquals(-1, MultiviewLayout.move(2, 0, MultiviewLayout.DOWN));

        assertArrayEquals(new int[] {968, 277, 936, 526},
                MultiviewLayout.rect(2, 1, 1920, 1080, 16));
        assertArrayEquals(new int[] {968, 548, 936, 516},
                MultiviewLayout.rect(4, 3, 1920, 1080, 16));

        assertTrue(MultiviewLayout.overLimit(2, 1, 2));
        assertFalse(MultiviewLayout.overLimit(1, 1, 2));
        assertFalse(MultiviewLayout.overLimit(9, 1, 0));
    }
}
