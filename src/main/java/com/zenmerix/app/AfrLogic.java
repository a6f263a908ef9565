package com.zenmerix.app;

import java.util.Arrays;
import java.util.List;

final class AfrLogic {

    // Standard video frame rates a measured or declared rate is snapped to.
    static final float[] STANDARD = { 23.976f, 24f, 25f, 29.97f, 30f, 47.952f, 48f, 50f, 59.94f, 60f };
    // Relative tolerance for the second, looser mode search.
    private static final double LOOSE = 0.0015;
    // Relative tolerance for the first, tight mode search.
    private static final double EXACT = 0.0005;
    // Modes above this refresh rate are never picked.
    private static final float MAX_HZ = 120.5f;

    private AfrLogic() {}

    // Nearest standard rate within 1.5 % relative error, or 0 if none is that close.
    static float snap(float hz) {
        // Written as !(hz > 1f) so that NaN, zero and negative rates all return 0.
        if (!(hz > 1f)) return 0f;
        float best = 0f;
        // Starting at 1.5 % means a candidate must be strictly closer than that to win. For
        // example, 59.8 is off by 0.23 % from 59.94 and 0.33 % from 60, so it snaps to 59.94.
        double bestErr = 0.015;
        for (float c : STANDARD) {
            double err = Math.abs(hz - c) / c;
            // Strict comparison, so on equal error the earlier entry in STANDARD is kept.
            if (err < bestErr) {
                best = c;
                bestErr = err;
            }
        }
        return best;
    }

    // The mode to switch to for a wanted rate: the highest refresh at the current resolution
    // that is an integer multiple (k >= 1) of the wanted rate within tolerance; on a tie the
    // current mode is kept. The exact tolerance is tried first, then the loose one.
    static int pick(List<Mode> modes, Mode current, float wanted) {
        // -1 means no mode to switch to. This covers a missing current mode and a NaN or sub-1
        // rate.
        if (current == null || !(wanted > 1f)) return -1;
        // Any exact match beats a loose one, even at a lower refresh. For wanted 23.976, a 24 Hz
        // mode is 0.1 % off and only qualifies in the loose pass, while 47.952 Hz matches exactly
        // with k = 2.
        int id = best(modes, current, wanted, EXACT);
        if (id >= 0) return id;
        return best(modes, current, wanted, LOOSE);
    }

    private static int best(List<Mode> modes, Mode current, float wanted, double tol) {
        int bestId = -1;
        float bestHz = 0f;
        for (Mode m : modes) {
            // Only modes with the current resolution are considered, so a switch never changes
            // resolution.
            if (m.width != current.width || m.height != current.height) continue;
            if (m.hz > MAX_HZ) continue;
            // For wanted 25 and a 60 Hz mode, round(2.4) gives k = 2 and a target of 50 Hz, which
            // the tolerance check then rejects.
            long k = Math.round(m.hz / wanted);
            // k is 0 when the mode runs below half the wanted rate.
            if (k < 1) continue;
            double target = (double) k * wanted;
            // The error is relative to k times the wanted rate, so the allowed slack grows with
            // the multiple.
            if (Math.abs(m.hz - target) / target > tol) continue;
            // Refreshes within 0.001 Hz count as equal. An equal mode replaces the best only when
            // it is the current mode, so the current mode wins a tie in either order.
            if (m.hz > bestHz + 0.001f
                    || (Math.abs(m.hz - bestHz) <= 0.001f && m.id == current.id)) {
                bestId = m.id;
                bestHz = m.hz;
            }
        }
        return bestId;
    }

    static final class Mode {
        final int id, width, height;
        final float hz;

        Mode(int id, int width, int height, float hz) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.hz = hz;
        }
    }

    // Frame rate estimate from the median of recent frame intervals, snapped to a standard rate.
    static final class Estimator {
        /**
         * A ring of the last 48 accepted intervals; 24 are needed before a rate is reported.
         */
        private static final int SIZE = 48;
        private static final int NEEDED = 24;
        private final long[] gaps = new long[SIZE];
        private int count, next;
        /**
         * MIN_VALUE marks that no earlier timestamp exists, so the first add stores no interval.
         */
        private long last = Long.MIN_VALUE;

        synchronized void reset() {
            count = 0;
            next = 0;
            last = Long.MIN_VALUE;
        }

        // Intervals outside 10..125 ms are ignored.
        synchronized void add(long ptsUs) {
            if (last != Long.MIN_VALUE) {
                long gap = ptsUs - last;
                // 10..125 ms covers 100 down to 8 fps. Negative or huge gaps from seeks or
                // reordering fall outside and are dropped.
                if (gap >= 10_000 && gap <= 125_000) {
                    gaps[next] = gap;
                    next = (next + 1) % SIZE;
                    if (count < SIZE) count++;
                }
            }
            // Updated even when the gap was rejected, so the next interval is measured from this
            // frame.
            last = ptsUs;
        }

        synchronized boolean ready() {
            return count >= NEEDED;
        }

        // The snapped median interval, or 0 if nothing recognisable yet.
        synchronized float fps() {
            if (count < NEEDED) return 0f;
            // Until the ring first wraps, next equals count, so the first count slots are exactly
            // the filled ones.
            long[] sorted = Arrays.copyOf(gaps, count);
            Arrays.sort(sorted);
            // For an even count this takes the upper middle, e.g. index 12 of 24.
            long median = sorted[count / 2];
            // A median of 41708 µs gives 23.976 fps. The range check keeps the median at 10000 or
            // more, so there is no division by zero.
            return snap(1_000_000f / median);
        }
    }
}
