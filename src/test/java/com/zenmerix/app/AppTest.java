/*
 * Robolectric tests that drive the app through Harness. Each test starts the activity with a JSON
 * start line, or null for a plain phone start, then sends plugin calls as JSON lines and finds the
 * replies in the printed output by callback id. The call helper builds a plugin line and insists
 * on a reply. The serve helper starts a local HTTP server, and insets feeds fake window insets to
 * the WebView. The server field is shared by serve and the @After method, which stops the server
 * after every test.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** App start, deep links, NipoDevice.getInfo and the NativePlayer calls that need no player. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Set only by serve, so it stays null in tests that never start a server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Builds the plugin line by string concatenation, so options must already be valid JSON text.
     * The reply is matched against the harness's last callback id.
     */
    private static JSONObject call(Harness h, String plugin, String method, String options)
            throws Exception {
        List<String> printed = h.line("{\"plugin\":\"" + plugin + "\",\"method\":\"" + method
            + "\",\"options\":" + options + "}");
        JSONObject reply = Harness.reply(printed, h.lastCallbackId());
        // The message carries the method and everything printed, so a missing reply fails here
        // with context instead of a NullPointerException later.
        assertTrue(method + " -> " + printed, reply != null);
        return reply;
    }

    @Test
    public void startAnswersEveryPluginAndMarksTv() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        // The first round only checks that each plugin answers with success on a TV start.
        assertTrue(call(h, "NipoDevice", "getInfo", "{}").getBoolean("success"));
        assertTrue(call(h, "NativePlayer", "getAvOptions", "{}").getBoolean("success"));
        assertTrue(call(h, "TvHome", "takeLaunchLink", "{}").getBoolean("success"));
        assertTrue(call(h, "Recorder", "list", "{}").getBoolean("success"));
        WebView web = ((MainActivity) h.front()).getBridge().getWebView();
        // A TV start appends " NipoTV" to the WebView's user agent; phoneKeepsTheUserAgent checks
        // the opposite.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" NipoTV"));
        JSONObject info = call(h, "NipoDevice", "getInfo", "{}").getJSONObject("data");
        assertTrue(info.getBoolean("tv"));
        assertEquals("Android 15", info.getString("osVersion"));
    }

    @Test
    public void phoneKeepsTheUserAgent() throws Exception {
        Harness h = Harness.start(null, false);
        WebView web = ((MainActivity) h.front()).getBridge().getWebView();
        assertFalse(web.getSettings().getUserAgentString().endsWith(" NipoTV"));
        assertFalse(call(h, "NipoDevice", "getInfo", "{}").getJSONObject("data").getBoolean("tv"));
        // Off TV the open keyboard is kept out of the page too.
        insets(web, true);
        // With the keyboard open, the bottom margin is the 300 px keyboard inset rather than the
        // 48 px navigation bar.
        assertEquals(300, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);
    }

    @Test
    public void tvKeepsBarsOutAndTellsThePageTheKeyboardClosed() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        WebView web = ((MainActivity) h.front()).getBridge().getWebView();
        insets(web, true);
        insets(web, false);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        // The keyboard was opened and then closed, so only the bars remain: 24 px at the top and
        // 48 px at the bottom.
        assertEquals(24, margins.topMargin);
        assertEquals(48, margins.bottomMargin);
        // The wait line gives the posted script time to run; the page then receives the
        // nipo-ime-hidden event.
        assertTrue(h.line("{\"host\":\"wait\",\"ms\":100}")
            .contains("js window.dispatchEvent(new Event('nipo-ime-hidden'))"));
    }

    // Status and navigation bars of 24 and 48 px, and a 300 px keyboard when it is open.
    private static void insets(WebView web, boolean keyboard) {
        // The IME visibility is set together with its height, so open and closed differ in both
        // size and visible state.
        ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard ? 300 : 0))
            .setVisible(WindowInsetsCompat.Type.ime(), keyboard).build());
    }

    @Test
    public void savedStateDropsThePluginCallKeys() throws Exception {
        Harness h = Harness.start(null, false);
        // The folder picker is open, so Capacitor saves the waiting call with the state.
        h.line("{\"plugin\":\"Recorder\",\"method\":\"chooseFolder\",\"options\":{}}");
        Bundle saved = new Bundle();
        ((MainActivity) h.front()).onSaveInstanceState(saved);
        // The plugin id stays in the saved state, while neither the call options key nor the call
        // bundle key is present.
        assertEquals("Recorder", saved.getString("capacitorLastActivityPluginId"));
        assertFalse(saved.containsKey("capacitorLastPluginCallOptions"));
        assertFalse(saved.containsKey("capacitorLastPluginCallBundle"));
    }

    @Test
    public void launchLinkIsTakenOnceAndARunningLinkFiresTheEvent() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"link\":\"nipo://play?x=1\"}", false);
        assertEquals("nipo://play?x=1",
            call(h, "TvHome", "takeLaunchLink", "{}").getJSONObject("data").getString("link"));
        // The second take has no link, because a launch link is handed out only once.
        assertFalse(call(h, "TvHome", "takeLaunchLink", "{}").getJSONObject("data").has("link"));
        // Callback id 4 is the page's listener for TvHome "link".
        List<String> printed = h.line("{\"host\":\"link\",\"uri\":\"nipo://play?x=2\"}");
        // A link that arrives while the app runs fires the listener and is also kept for the next
        // takeLaunchLink.
        assertTrue(printed.toString(), Harness.reply(printed, "4") != null);
        assertEquals("nipo://play?x=2",
            call(h, "TvHome", "takeLaunchLink", "{}").getJSONObject("data").getString("link"));
        // nipo://home is left to the normal start.
        printed = h.line("{\"host\":\"link\",\"uri\":\"nipo://home\"}");
        assertEquals(null, Harness.reply(printed, "4"));
    }

    @Test
    public void avOptionsAreStored() throws Exception {
        Harness h = Harness.start(null, false);
        call(h, "NativePlayer", "setAvOptions", "{\"afr\":\"always\",\"passthrough\":\"auto\"}");
        JSONObject data = call(h, "NativePlayer", "getAvOptions", "{}").getJSONObject("data");
        assertEquals("always", data.getString("afr"));
        assertEquals("auto", data.getString("passthrough"));
        // The second call sends only passthrough, and afr stays "always", so setAvOptions merges
        // keys instead of replacing the stored set.
        call(h, "NativePlayer", "setAvOptions", "{\"passthrough\":\"off\"}");
        data = call(h, "NativePlayer", "getAvOptions", "{}").getJSONObject("data");
        assertEquals("always", data.getString("afr"));
        assertEquals("off", data.getString("passthrough"));
    }

    /**
     * /moved answers 302 pointing to /file.ts, /file.ts returns "G-stream-bytes" as video/mp2t,
     * and any other path gets 404. Port 0 lets the system pick a free port, which the returned
     * base URL includes.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", "/file.ts");
                // A length of -1 tells HttpServer to send no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/file.ts")) {
                // ISO-8859-1 gives one byte per character, so the body is exactly 14 bytes.
                byte[] body = "G-stream-bytes".getBytes(StandardCharsets.ISO_8859_1);
                ex.getResponseHeaders().add("Content-Type", "video/mp2t");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void probeFollowsRedirectsAndReportsRefusal() throws Exception {
        String base = serve();
        Harness h = Harness.start(null, false);
        JSONObject data = call(h, "NativePlayer", "probe", "{\"url\":\"" + base + "/moved\"}")
            .getJSONObject("data");
        // The probe followed the redirect, so status, content type and the head of the body all
        // come from /file.ts.
        assertEquals(200, data.getInt("status"));
        assertEquals("video/mp2t", data.getString("contentType"));
        assertEquals("G-stream-bytes", data.getString("head"));
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // probe's connection is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        data = call(h, "NativePlayer", "probe", "{\"url\":\"http://127.0.0.1:" + port + "/\"}")
            .getJSONObject("data");
        // A refused connection reports status 0 together with an error field, instead of failing
        // the call.
        assertEquals(0, data.getInt("status"));
        assertTrue(data.has("error"));
    }

    @Test
    public void downloadLandsInTheCacheAndA404LeavesNoPart() throws Exception {
        String base = serve();
        Harness h = Harness.start(null, false);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        JSONObject reply = call(h, "NativePlayer", "download",
            "{\"url\":\"" + base + "/moved\",\"name\":\"a b.ts\"}");
        // 14 is the length of "G-stream-bytes", fetched through the redirect.
        assertEquals(14, reply.getJSONObject("data").getInt("bytes"));
        // The requested name "a b.ts" is stored as "a_b.ts", with the space replaced by an
        // underscore.
        byte[] file = Files.readAllBytes(new File(cache, "a_b.ts").toPath());
        assertEquals("G-stream-bytes", new String(file, StandardCharsets.ISO_8859_1));
        reply = call(h, "NativePlayer", "download",
            "{\"url\":\"" + base + "/gone\",\"name\":\"x\"}");
        assertFalse(reply.getBoolean("success"));
        // The 404 fails the call, and no x.part file remains in the cache directory.
        assertFalse(new File(cache, "x.part").exists());
    }

    @Test
    public void audioOutputPolicyKeepsPcmAndNamesEachFormatOnce() {
        int[] sink = {AudioOutputPolicy.PCM_16BIT, AudioOutputPolicy.AC3, AudioOutputPolicy.E_AC3,
            AudioOutputPolicy.DTS};
        // A format the device decodes itself is dropped unless keepAll; PCM always stays.
        assertArrayEquals(new int[] {AudioOutputPolicy.PCM_16BIT, AudioOutputPolicy.E_AC3,
            AudioOutputPolicy.DTS}, AudioOutputPolicy.allowed(sink, Set.of(AudioOutputPolicy.AC3,
            AudioOutputPolicy.PCM_16BIT), false));
        // With keepAll set, the sink list comes back unchanged even though the device decodes AC3.
        assertArrayEquals(sink,
            AudioOutputPolicy.allowed(sink, Set.of(AudioOutputPolicy.AC3), true));
        // An empty decoded set drops nothing.
        assertArrayEquals(sink, AudioOutputPolicy.allowed(sink, Set.of(), false));
        // names skips PCM_FLOAT and the unknown value 99, lists AC3 only once although it appears
        // twice, and labels E_AC3_JOC as "E-AC3 (Atmos)".
        assertEquals(Arrays.asList("AC3", "E-AC3 (Atmos)"), AudioOutputPolicy.names(new int[] {
            AudioOutputPolicy.PCM_FLOAT, AudioOutputPolicy.AC3, AudioOutputPolicy.E_AC3_JOC,
            AudioOutputPolicy.AC3, 99}));
    }
}
