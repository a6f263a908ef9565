/*
 * Tests the NipoDevice wrap and unwrap bridge calls: data goes in and comes back as Base64 under
 * data, and each reply is found by the harness's last callback id.
 */
package com.zenmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NipoDevice.wrap / unwrap with the AES-GCM key kept in the device keystore. */
@RunWith(RobolectricTestRunner.class)
public class WrapTest {

    private static JSONObject call(Harness h, String method, String data) throws Exception {
        JSONObject reply = Harness.reply(h.line(new JSONObject().put("plugin", "NipoDevice")
            .put("method", method).put("options", new JSONObject().put("data", data)).toString()),
            h.lastCallbackId());
        // A missing reply fails the test with the method name.
        assertTrue(method, reply != null);
        return reply;
    }

    @Test
    public void wrapRoundTripAndTamper() throws Exception {
        Harness h = Harness.start(null, false);
        String plain = Base64.encodeToString("secret token".getBytes("UTF-8"), Base64.NO_WRAP);
        String first = call(h, "wrap", plain).getJSONObject("data").getString("data");
        String second = call(h, "wrap", plain).getJSONObject("data").getString("data");
        // A new IV each time, so the same data never wraps the same way.
        assertNotEquals(first, second);
        assertEquals(plain, call(h, "unwrap", first).getJSONObject("data").getString("data"));
        assertEquals(plain, call(h, "unwrap", second).getJSONObject("data").getString("data"));

        byte[] blob = Base64.decode(first, Base64.NO_WRAP);
        // Flipping one bit of the wrapped blob must make unwrap fail, because AES-GCM checks the
        // data against its tag.
        blob[blob.length - 5] ^= 1;
        assertFalse(call(h, "unwrap", Base64.encodeToString(blob, Base64.NO_WRAP))
            .getBoolean("success"));
        // Empty input must fail too rather than unwrap to nothing.
        assertFalse(call(h, "unwrap", "").getBoolean("success"));
    }
}
