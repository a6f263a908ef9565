package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.List;

/** Auto frame rate through NativePlayer.play, then AfrLogic's rules. */
@RunWith(RobolectricTestRunner.class)
public class AfrTest {

    @Test
    public void a25FpsStreamSwitchesTo50HzOnlyWithThePurchaseFlag() throws Exception {
        // MP4 declares the 25 fps rate.
        byte[] mp4 = getClass().getResourceAsStream("afr25.mp4").readAllBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, mp4.length);
            ex.getResponseBody().write(mp4);
            ex.close();
        });
        server.start();
        // Mode 1 (in use) is 60 Hz, 2 is 50 Hz.
        Harness h = Harness.start("{modes:[[1920,1080,60],[1920,1080,50],[1920,1080,24]]}", false);
        h.line("{plugin:NativePlayer,method:setAvOptions,options:{afr:always}}");
        String play = "{plugin:NativePlayer,method:play,options:{live:false,items:[{url:'http://"
                + "127.0.0.1:" + server.getAddress().getPort() + "/f'}],afr:";
        var app = RuntimeEnvironment.getApplication();
        for (boolean afr : new boolean[] {false, true}) {
            List<String> printed = h.line(play + afr + "}}");
            var player = h.front();
            assertEquals(afr,
                    printed.contains("toast " + app.getString(R.string.afr_switched, "50 Hz")));
            // Without the flag the stored "always" only says it needs Premium.
            assertEquals(!afr, printed.contains("toast " + app.getString(R.string.afr_premium)));
            assertEquals(afr ? 2 : 0, player.getWindow().getAttributes().preferredDisplayModeId);
            h.line("{host:back}");
            // Leaving restores the 60 Hz mode it found.
            assertEquals(afr ? 1 : 0, player.getWindow().getAttributes().preferredDisplayModeId);
        }
        server.stop(0);
    }

    private static AfrLogic.Mode mode(int id, int width, float hz) {
        return new AfrLogic.Mode(id, width, width * 9 / 16, hz);
    }

    @Test
    public void snapTakesTheNearestRateAndPickTheBestModeAtTheCurrentResolution() {
        // 59.8 is within 1.5 % of both 59.94 and 60; 40 of none.
        assertEquals(59.94f, AfrLogic.snap(59.8f), 0f);
        assertEquals(0f, AfrLogic.snap(40f), 0f);
        AfrLogic.Mode hd60 = mode(1, 1920, 60f);
        // An exact 23.976 beats a higher loose 48 Hz, which is taken only without it.
        assertEquals(2, AfrLogic.pick(List.of(hd60, mode(2, 1920, 23.976f), mode(3, 1920, 48f)),
                hd60, 23.976f));
        assertEquals(3, AfrLogic.pick(List.of(hd60, mode(3, 1920, 48f)), hd60, 23.976f));
        // k multiples: 100 Hz (4 x 25) beats 50 Hz; 60 Hz is no multiple of 25.
        assertEquals(4, AfrLogic.pick(List.of(hd60, mode(2, 1920, 50f), mode(4, 1920, 100f)),
                hd60, 25f));
        // Other resolutions, or no current mode: no switch.
        assertEquals(-1, AfrLogic.pick(List.of(hd60, mode(5, 3840, 50f)), hd60, 25f));
        assertEquals(-1, AfrLogic.pick(List.of(hd60), null, 30f));
        // Of equal modes the current one wins, in either order.
        AfrLogic.Mode twin = mode(6, 1920, 60f);
        assertEquals(1, AfrLogic.pick(List.of(twin, hd60), hd60, 30f));
        assertEquals(6, AfrLogic.pick(List.of(twin, hd60), twin, 30f));
    }

    @Test
    public void estimatorTakesTheMedianOfIntervalsInsideTheGapFilter() {
        AfrLogic.Estimator e = new AfrLogic.Estimator();
        long t = 0;
        // 24 frames at 25 fps: 23 intervals; a seek forward and one back add none.
        for (int i = 0; i < 24; i++, t += 40_000) e.add(t);
        e.add(t += 5_000_000);
        e.add(t -= 1_000_000);
        assertFalse(e.ready());
        assertEquals(0f, e.fps(), 0f);
        // The next interval is measured from the frame after the seek.
        e.add(t += 40_000);
        assertTrue(e.ready());
        // 11 intervals at 50 fps pull a mean to 29.97, not the median.
        for (int i = 0; i < 11; i++) e.add(t += 20_000);
        assertEquals(25f, e.fps(), 0f);
    }
}
