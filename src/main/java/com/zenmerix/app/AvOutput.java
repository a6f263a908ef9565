/*
 * Connects the rules in AudioOutputPolicy and AfrLogic to the platform. It reads the AV settings
 * from a private preferences file and asks the audio sink which encodings it accepts. It asks
 * MediaCodecList which bitstream formats a device decoder handles, and combines both answers
 * through AudioOutputPolicy.allowed into capabilities that prefer decoding over passthrough.
 * Display modes are turned into AfrLogic.Mode values, so a mode id chosen from modes() and
 * current() can be applied with preferMode; below Android 6.0 the mode calls return empty or null,
 * or do nothing.
 */
package com.zenmerix.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.exoplayer.audio.AudioCapabilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Android-specific audio/display output plumbing: AV settings prefs, sink capability queries,
 * and the platform glue around MediaCodec/Display/WindowManager.
 */
final class AvOutput {

    static final String PREF_AFR = "afr_mode";
    static final String PREF_PASSTHROUGH = "passthrough";
    static final int AFR_OFF = 0, AFR_SEAMLESS = 1, AFR_ALWAYS = 2;
    static final String[] AFR_NAMES = { "off", "seamless", "always" };

    private AvOutput() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("nipo_player", Context.MODE_PRIVATE);
    }

    static int afrMode(SharedPreferences p) {
        int mode = p.getInt(PREF_AFR, AFR_OFF);
        // A stored value outside 0..2, such as 5, falls back to AFR_OFF.
        return (mode >= 0 && mode <= AFR_ALWAYS) ? mode : AFR_OFF;
    }

    static boolean passthroughAuto(SharedPreferences p) {
        return p.getBoolean(PREF_PASSTHROUGH, false);
    }

    static int afrIndex(String name) {
        // This works because AFR_NAMES lists the names in the order of the AFR_ constants; an
        // unknown or null name gives AFR_OFF.
        for (int i = 0; i < AFR_NAMES.length; i++) if (AFR_NAMES[i].equals(name)) return i;
        return AFR_OFF;
    }

    static int[] sinkEncodings(Context context) {
        AudioCapabilities caps = AudioCapabilities.getCapabilities(context);
        List<Integer> list = new ArrayList<>();
        int[] candidates = { AudioOutputPolicy.PCM_16BIT,
                AudioOutputPolicy.PCM_FLOAT,
                AudioOutputPolicy.AC3,
                AudioOutputPolicy.E_AC3,
                AudioOutputPolicy.E_AC3_JOC,
                AudioOutputPolicy.DTS,
                AudioOutputPolicy.DTS_HD,
                AudioOutputPolicy.DOLBY_TRUEHD,
                AudioOutputPolicy.AC4 };
        // Only candidates the current sink reports as supported are kept, in the candidate order
        // above.
        for (int c : candidates) {
            if (caps.supportsEncoding(c)) list.add(c);
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /**
     * Bitstream encodings some decoder on the device can consume; the raw PCM pseudo-decoders
     * do not count. Empty if the codec query fails.
     */
    static Set<Integer> decodable() {
        Set<Integer> out = new HashSet<>();
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            int[] bases = { AudioOutputPolicy.AC3, AudioOutputPolicy.E_AC3, AudioOutputPolicy.E_AC3_JOC,
                    AudioOutputPolicy.DTS, AudioOutputPolicy.DTS_HD,
                    AudioOutputPolicy.DOLBY_TRUEHD, AudioOutputPolicy.AC4 };
            // Each base is added at most once: the inner loop stops at the first decoder that is
            // not an encoder, not a raw PCM decoder, and lists the base's MIME type.
            for (int base : bases) {
                String mime = AudioOutputPolicy.mimeOf(base);
                for (MediaCodecInfo info : infos) {
                    if (info.isEncoder()) continue;
                    if (info.getName().startsWith("OMX.google.raw")) continue; // raw PCM pseudo-decoders
                    if (supports(info, mime)) { out.add(base); break; }
                }
            }
        } catch (RuntimeException ignored) {}
        return out;
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) return true;
        }
        return false;
    }

    /**
     * Sink capabilities without the encodings a device decoder can handle, so those are
     * decoded instead of passed through.
     */
    static AudioCapabilities decodeFirstCapabilities(Context context) {
        AudioCapabilities raw = AudioCapabilities.getCapabilities(context);
        // keepAll is false, so any bitstream format a device decoder handles is removed and PCM
        // stays; if decodable() comes back empty, every sink encoding is kept. The maximum channel
        // count is taken unchanged from the unfiltered capabilities.
        int[] encodings = AudioOutputPolicy.allowed(sinkEncodings(context), decodable(), false);
        return new AudioCapabilities(encodings, raw.getMaxChannelCount());
    }

    /**
     * Decoder instances per codec ({avc, hevc}); -1 = unknown. The first hardware decoder's
     * count is used; without one, a software decoder's count capped at 4, or 0 if there is none.
     */
    static int[] decoderInstances() {
        // The instance count query needs API level 23, so older releases report both counts as
        // unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return new int[]{ -1, -1 };
        return new int[]{ instances("video/avc"), instances("video/hevc") };
    }

    private static int instances(String mime) {
        try {
            MediaCodecInfo sw = null;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder() || !supports(info, mime)) continue;
                // The first hardware decoder in list order decides at once; software decoders are
                // only a fallback, and only the first one is remembered.
                if (!isSoftware(info))
                    return info.getCapabilitiesForType(mime).getMaxSupportedInstances();
                if (sw == null) sw = info;
            }
            // With only a software decoder that reports, say, 16 instances, the result is 4; a
            // runtime failure of the query returns -1, the same as unknown.
            return sw != null ? Math.min(4, sw.getCapabilitiesForType(mime).getMaxSupportedInstances()) : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean isSoftware(MediaCodecInfo info) {
        // Before Android 10 there is no software-only flag, so the name is matched against common
        // software prefixes; Locale.ROOT keeps the lower-casing independent of the device
        // language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isSoftwareOnly();
        String name = info.getName().toLowerCase(Locale.ROOT);
        return name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw.");
    }

    // ---------- Display mode helpers (Android 6.0+) ----------

    static List<AfrLogic.Mode> modes(Display display) {
        List<AfrLogic.Mode> out = new ArrayList<>();
        // An empty list leaves AfrLogic.pick with nothing to match, so it returns -1; a null from
        // current() has the same effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || display == null) return out;
        for (Display.Mode mode : display.getSupportedModes()) {
            out.add(new AfrLogic.Mode(mode.getModeId(), mode.getPhysicalWidth(),
                    mode.getPhysicalHeight(), mode.getRefreshRate()));
        }
        return out;
    }

    static AfrLogic.Mode current(Display display) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || display == null) return null;
        Display.Mode mode = display.getMode();
        return new AfrLogic.Mode(mode.getModeId(), mode.getPhysicalWidth(),
                mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    static Display display(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return activity.getDisplay();
        return activity.getWindowManager().getDefaultDisplay();
    }

    static void preferMode(Activity activity, int modeId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Skipping an unchanged id avoids a needless setAttributes call and the window update that
        // follows it.
        if (lp.preferredDisplayModeId == modeId) return;
        lp.preferredDisplayModeId = modeId;
        activity.getWindow().setAttributes(lp);
    }

    static float refreshOf(List<AfrLogic.Mode> modes, int id) {
        for (AfrLogic.Mode m : modes) if (m.id == id) return m.hz;
        // Returns 0 when the id is not in the list, for example the -1 that pick returns when
        // nothing matches.
        return 0f;
    }

    static String hz(float fps) {
        // Locale.ROOT fixes the decimal point the patterns rely on; trailing zeros and then a bare
        // point are stripped, so 50 gives "50 Hz" and 59.94 gives "59.94 Hz".
        return String.format(Locale.ROOT, "%.3f", fps)
                .replaceAll("0+$", "").replaceAll("\\.$", "") + " Hz";
    }
}
