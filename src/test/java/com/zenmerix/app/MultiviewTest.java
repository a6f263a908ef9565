/*
 * Tests the native player's multiview through Harness. Each test starts a local HTTP server that
 * answers every path with the same body and records which paths were fetched. It then opens the
 * multiview over items a, b, c, drives it with remote keys and checks the reply fields and the
 * toasts. The Harness is started lazily by the first open and reused by the later lines of a test,
 * while layoutRules calls MultiviewLayout directly without one.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {

    private HttpServer server;
    /**
     * The server's handler threads add paths while the test thread reads them, so the set must be
     * concurrent.
     */
    private final Set<String> fetched = new ConcurrentSkipListSet<>();
    private Harness h;
    // The multiview call's callback id.
    private String id;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and item reads it back so each URL points here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            fetched.add(ex.getRequestURI().getPath());
            // The body is 64 packets of 188 bytes, 12032 bytes in all, each starting with 0x47,
            // the MPEG transport stream packet size and sync byte.
            byte[] body = new byte[188 * 64];
            for (int i = 0; i < body.length; i += 188) body[i] = 0x47;
            // Giving the exact length before writing makes this a fixed-length response that ends
            // with close.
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

    private String item(String key) {
        return "{key:" + key + ",url:'http://127.0.0.1:" + server.getAddress().getPort() + "/"
                + key + "'}";
    }

    // Opens the multiview over items a, b, c, the first time on a device with start's decoders.
    private List<String> open(String start, String options) throws Exception {
        // The start line's decoders take effect only on this first call; later opens reuse the
        // same running activity.
        if (h == null) h = Harness.start(start, false);
        List<String> printed = h.line("{plugin:NativePlayer,method:multiview,options:{"
                + options + ",items:[" + item("a") + "," + item("b") + "," + item("c") + "]}}");
        // lastCallbackId is the id of the post just made, kept so that back and the assertions can
        // find the multiview's reply among later lines.
        id = h.lastCallbackId();
        return printed;
    }

    private List<String> keys(String... keys) throws Exception {
        List<String> printed = new ArrayList<>();
        for (String k : keys) printed.addAll(h.line("{host:key,key:" + k + "}"));
        return printed;
    }

    private static JSONObject data(List<String> printed, String id) throws Exception {
        // If no printed line carries that id, reply returns null and this throws.
        return Harness.reply(printed, id).getJSONObject("data");
    }

    private JSONObject back() throws Exception {
        return data(h.line("{host:back}"), id);
    }

    // The reply's action, tiles, focus, id and list ("-" when absent).
    private static String closed(JSONObject data) throws Exception {
        // For example, a back closing over tiles a and c with focus on the second gives back
        // ["a","c"] 1 - -.
        return data.getString("action") + " " + data.get("tiles") + " " + data.getInt("focus")
                + " " + data.optString("id", "-") + " " + data.optString("list", "-");
    }

    private static String toast(int res, Object... args) {
        // This formats the resource as the app does, so the line equals the one Harness prints for
        // the toast.
        return "toast " + RuntimeEnvironment.getApplication().getString(res, args);
    }

    @Test
    public void tilesPlayMoveTakeAPickAndCloseWithBackOrPlay() throws Exception {
        open(null, "tiles:[a,b]");
        assertTrue(fetched.containsAll(List.of("/a", "/b")));
        // Right to b, down into the pick row (it opens on b), right to c, pick: c replaces b.
        keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("back [\"a\",\"c\"] 1 - -", closed(back()));
    }

    @Test
    public void categoryListFillsThePickRowAndAPickAddsATile() throws Exception {
        open(null, "tiles:[a],category:all,categories:[{key:all},{key:news}]");
        List<String> printed = keys("DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
        // Ids 2 and 3 belong to the category and list listeners that Harness adds at start, before
        // the multiview call, so these are event lines and not replies.
        assertEquals("news news",
                data(printed, "2").getString("key") + " " + data(printed, "3").getString("key"));
        // This answers the list event, filling the news pick row with the single item d.
        h.line("{plugin:NativePlayer,method:setList,options:{key:news,items:[" + item("d") + "]}}");
        keys("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("back [\"a\",\"d\"] 1 - news", closed(back()));
    }

    @Test
    public void maxRefusesAnAddedTileAndCenterPlaysTheFocusedTile() throws Exception {
        open(null, "tiles:[a,b],max:2");
        // Pick row, up to the layout line, Four tiles, down to the channels, pick.
        List<String> printed = keys("DPAD_DOWN", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER",
                "DPAD_DOWN", "DPAD_CENTER");
        // With max 2 already reached, the third tile is refused with the premium toast.
        assertTrue(printed.contains(toast(R.string.mv_premium)));
        h.line("{host:back}");
        List<String> play = keys("DPAD_RIGHT", "DPAD_CENTER");
        // Center on the right tile closes with action play, focus 1 and the played tile's key as
        // id.
        assertEquals("play [\"a\",\"b\"] 1 b -", closed(data(play, id)));
    }

    @Test
    public void oneAvcDecoderAllowsNoMultiview() throws Exception {
        List<String> printed = open("{decoders:{avc:1}}", "tiles:[a,b]");
        // With a single AVC decoder the reply comes back at once, with no keys pressed and focus
        // 0.
        assertTrue(printed.contains(toast(R.string.mv_impossible)));
        assertEquals("back [\"a\",\"b\"] 0 - -", closed(data(printed, id)));
    }

    @Test
    public void fewDecodersLimitThePlan() throws Exception {
        // Four tiles asked, two kept, both warnings shown.
        List<String> printed = open("{decoders:{avc:2,hevc:1}}", "tiles:[a,b,c,a]");
        // The limited warning is formatted with the two tiles that were kept.
        assertTrue(printed.contains(toast(R.string.mv_limited, 2)));
        assertTrue(printed.contains(toast(R.string.mv_no_decoder)));
        assertEquals("back [\"a\",\"b\"] 0 - -", closed(back()));
    }

    @Test
    public void layoutRules() {
        // Unknown counts limit nothing; fewer than four tiles are planned as two.
        MultiviewLayout.Plan p = MultiviewLayout.plan(4, -1, -1);
        assertTrue(p.tiles == 4 && p.maxHeight == 540 && !p.limited && !p.hevcShort);
        p = MultiviewLayout.plan(1, -1, -1);
        assertTrue(p.tiles == 2 && p.maxHeight == 720);
        // Two tiles asked are not limited; HEVC is short only of the tiles kept.
        assertFalse(MultiviewLayout.plan(2, 3, -1).limited);
        assertFalse(MultiviewLayout.plan(4, 2, 2).hevcShort);

        // 2x2: blocked moves stay, down from the bottom row is -1; the empty cell is not entered.
        assertEquals(0, MultiviewLayout.move(4, 0, MultiviewLayout.UP));
        assertEquals(0, MultiviewLayout.move(4, 0, MultiviewLayout.LEFT));
        assertEquals(1, MultiviewLayout.move(4, 1, MultiviewLayout.RIGHT));
        assertEquals(2, MultiviewLayout.move(4, 0, MultiviewLayout.DOWN));
        assertEquals(-1, MultiviewLayout.move(4, 3, MultiviewLayout.DOWN));
        assertEquals(2, MultiviewLayout.move(3, 2, MultiviewLayout.RIGHT));

        // These figures agree with a 16-pixel margin: 968 is 960 plus 8, 936 is 1920 minus 968
        // minus 16, and the two-tile row is centred, since 277 plus half of 526 is 540.
        assertArrayEquals(new int[] {968, 277, 936, 526},
                MultiviewLayout.rect(2, 1, 1920, 1080, 16));
        assertArrayEquals(new int[] {968, 548, 936, 516},
                MultiviewLayout.rect(4, 3, 1920, 1080, 16));
        // The limit is reached, not passed; 0 is none.
        assertFalse(MultiviewLayout.overLimit(1, 1, 2) || MultiviewLayout.overLimit(9, 1, 0));
    }
}
