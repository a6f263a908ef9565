/*
 * Gives the platform's AudioFormat encoding constants short names and holds the plain rules around
 * them. It filters a sink's encoding list against the bitstream formats a device decoder can
 * handle, maps a bitstream encoding to the MIME type used to search for decoders, and maps
 * encodings to labels. PCM is treated separately throughout: it is never filtered out, has no MIME
 * type here and gets no label.
 */
package com.zenmerix.app;

import android.media.AudioFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class AudioOutputPolicy {

    static final int DOLBY_TRUEHD = AudioFormat.ENCODING_DOLBY_TRUEHD;
    static final int DTS_HD = AudioFormat.ENCODING_DTS_HD;
    static final int AC4 = AudioFormat.ENCODING_AC4;
    static final int E_AC3_JOC = AudioFormat.ENCODING_E_AC3_JOC;
    static final int AC3 = AudioFormat.ENCODING_AC3;
    static final int E_AC3 = AudioFormat.ENCODING_E_AC3;
    static final int DTS = AudioFormat.ENCODING_DTS;
    static final int PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    static final int PCM_8BIT = AudioFormat.ENCODING_PCM_8BIT;
    static final int PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT;
    static final int PCM_24BIT = AudioFormat.ENCODING_PCM_24BIT_PACKED;
    static final int PCM_32BIT = AudioFormat.ENCODING_PCM_32BIT;

    /** @param decodable encodings a decoder on the device handles; unless keepAll is set they
     *  are dropped from the list, PCM always stays. An empty set keeps every encoding. */
    static int[] allowed(int[] encodings, Set<Integer> decodable, boolean keepAll) {
        List<Integer> out = new ArrayList<>();
        for (int e : encodings) {
            // The input order survives, so a sink list of {PCM_16BIT, AC3, DTS} with AC3 decodable
            // and keepAll false gives {PCM_16BIT, DTS}.
            if (isPcm(e) || keepAll || !decodable.contains(e)) out.add(e);
        }
        int[] result = new int[out.size()];
        for (int k = 0; k < result.length; k++) result[k] = out.get(k);
        return result;
    }

    static String mimeOf(int encoding) {
        switch (encoding) {
            case AC3: return "audio/ac3";
            case E_AC3: return "audio/eac3";
            case E_AC3_JOC: return "audio/eac3-joc";
            case DTS: return "audio/vnd.dts";
            case DTS_HD: return "audio/vnd.dts.hd";
            case DOLBY_TRUEHD: return "audio/true-hd";
            case AC4: return "audio/ac4";
            // PCM and any encoding not listed above give null.
            default: return null;
        }
    }

    static List<String> names(int[] encodings) {
        List<String> out = new ArrayList<>();
        for (int e : encodings) {
            String name = switch (e) {
                case AC3 -> "AC3";
                case E_AC3 -> "E-AC3";
                case E_AC3_JOC -> "E-AC3 (Atmos)";
                case DTS -> "DTS";
                case DTS_HD -> "DTS-HD";
                case DOLBY_TRUEHD -> "TrueHD";
                case AC4 -> "AC-4";
                default -> null;
            };
            // Encodings without a label, such as PCM, are skipped, and a repeated encoding adds
            // its label once, keeping first-seen order.
            if (name != null && !out.contains(name)) out.add(name);
        }
        return out;
    }

    static boolean isPcm(int encoding) {
        return encoding == PCM_16BIT || encoding == PCM_8BIT || encoding == PCM_FLOAT
                || encoding == PCM_24BIT || encoding == PCM_32BIT;
    }

    private AudioOutputPolicy() {}
}
