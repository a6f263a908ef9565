package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startAnswersEveryPluginAndMarksTv() throws Exception {
        Harness h = Harness.start("{\"host\":\"start\",\"tv\":true}", false);
        for (String call : new String[] {
                "{\"plugin\":\"NipoDevice\",\"method\":\"getInfo\"}",
                "{\"plugin\":\"NativePlayer\",\"method\":\"getAvOptions\"}",
                "{\"plugin\":\"TvHome\",\"method\":\"takeLaunchLink\"}",
                "{\"plugin\":\"Recorder\",\"method\":\"list\"}"}) {
            List<String> printed = h.line(call);
            JSONObject reply = Harness.reply(printed, h.lastCallbackId());
            assertTrue(call + " -> " + printed, reply != null && reply.getBoolean("success"));
        }
        String ua = h.front().findViewById(com.getcapacitor.android.R.id.webview) == null ? ""
            : ((android.webkit.WebView) h.front().findViewById(com.getcapacitor.android.R.id.webview))
                .getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" NipoTV"));
    }
}
