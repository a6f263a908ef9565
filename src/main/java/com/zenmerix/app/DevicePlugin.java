/*
 * Exposes three calls to the web layer through the Capacitor bridge: a device description, and a
 * pair that encrypts and decrypts Base64 data with one AES-GCM key kept in the Android keystore.
 * wrap and unwrap share that key through key(), which creates it on first use, so earlier output
 * can only be unwrapped while the key under that alias still exists. Both crypto calls report
 * unavailable below Android 6.0 and reject on any exception.
 */
package com.zenmerix.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "NipoDevice")
public class DevicePlugin extends Plugin {

    private static final String KEY_ALIAS = "nipo_device_wrap";
    private static final String KEYSTORE = "AndroidKeyStore";

    @PluginMethod
    public void getInfo(PluginCall call) {
        Context ctx = getContext();
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();

        PackageManager pm = ctx.getPackageManager();
        UiModeManager uiMode = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        boolean fireTv = pm.hasSystemFeature("amazon.hardware.fire_tv");
        // The device counts as a TV if any one of these holds: the vendor TV feature, the
        // television UI mode, or the leanback feature.
        boolean tv = fireTv
                || (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        JSObject r = new JSObject();
        r.put("id", androidId == null ? "" : androidId);
        r.put("model", model);
        r.put("osVersion", "Android " + Build.VERSION.RELEASE);
        r.put("tv", tv);
        r.put("fireTv", fireTv);
        call.resolve(r);
    }

    // Output layout: [iv length][iv][ciphertext + tag], Base64 without line wraps.
    @PluginMethod
    public void wrap(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.unavailable("keystore");
            return;
        }
        try {
            byte[] plain = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh one; getIV returns it, and it is
            // written into the output because decryption needs the same value.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain);
            ByteBuffer buf = ByteBuffer.allocate(1 + iv.length + ct.length);
            // The IV length fits in one byte; with a 12-byte IV and a 5-byte input the buffer is 1
            // + 12 + 21 = 34 bytes, the ciphertext carrying the 16-byte tag.
            buf.put((byte) iv.length).put(iv).put(ct);
            JSObject r = new JSObject();
            r.put("data", Base64.encodeToString(buf.array(), Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("wrap failed", e);
        }
    }

    @PluginMethod
    public void unwrap(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            call.unavailable("keystore");
            return;
        }
        try {
            byte[] blob = Base64.decode(call.getString("data", ""), Base64.NO_WRAP);
            // The first byte is read unsigned; an empty blob throws here and ends in a reject like
            // any other failure.
            int ivLen = blob[0] & 0xFF;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits and the IV is read in place from the blob; doFinal then checks
            // the tag and throws if the data or key do not match.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 1, ivLen));
            byte[] plain = c.doFinal(blob, 1 + ivLen, blob.length - 1 - ivLen);
            JSObject r = new JSObject();
            r.put("data", Base64.encodeToString(plain, Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("unwrap failed", e);
        }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        // An existing key under the alias is reused; otherwise a 256-bit AES key limited to GCM
        // without padding is generated inside the keystore, which keeps it under the alias for
        // later calls.
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        g.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return g.generateKey();
    }
}
