package com.zenmerix.app;

/**
 * The multiview grid's arithmetic: tile rectangles, neighbour navigation, and how many tiles
 * the decoders allow.
 */
final class MultiviewLayout {

    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, IMPOSSIBLE = 0;

    private MultiviewLayout() {}

    static int cols(int n) {
        // Always two columns; n is ignored.
        return 2;
    }

    static int rows(int n) {
        // Four or more tiles form a 2x2 grid; fewer use a single row.
        return n >= 4 ? 2 : 1;
    }

    /** Index after a remote arrow; -1 if moving down leads nowhere, the same index for other blocked moves. */
    static int move(int count, int i, int dir) {
        int cols = cols(count), rows = rows(count);
        int r = i / cols, c = i % cols;
        switch (dir) {
            case UP:    return r > 0 ? i - cols : i;
            case LEFT:  return c > 0 ? i - 1 : i;
            // The i + 1 < count check prevents moving into an empty cell.
            case RIGHT: return c < cols - 1 && i + 1 < count ? i + 1 : i;
            // Covers DOWN and any unrecognised direction.
            default:    return r < rows - 1 ? i + cols : -1;
        }
    }

    // [x, y, width, height] of a tile - a single row holds 16:9 tiles centred vertically.
    static int[] rect(int count, int i, int screenW, int screenH, int pad) {
        int cols = cols(count), rows = rows(count);
        // With 1920x1080 and pad 16, each cell is (1920 - 48) / 2 = 936 wide. One row gives a
        // height of min(526, 1048) = 526 at y = 277; two rows give (1080 - 48) / 2 = 516.
        int cellW = (screenW - (cols + 1) * pad) / cols;
        int cellH = rows == 1
                ? Math.min(cellW * 9 / 16, screenH - 2 * pad)
                : (screenH - (rows + 1) * pad) / rows;
        int offsetY = rows == 1 ? (screenH - cellH) / 2 : pad;
        return new int[]{ pad + (i % cols) * (cellW + pad),
                offsetY + (i / cols) * (cellH + pad), cellW, cellH };
    }

    static boolean overLimit(int size, int add, int limit) {
        // A limit of 0 or less means unlimited.
        return limit > 0 && size + add > limit;
    }

    /**
     * Tile count and height cap from the decoder instance counts (-1 = unknown). Fewer than 2
     * AVC instances allow no multiview, fewer than 4 at most 2 tiles. hevcShort is set when the
     * known HEVC instances do not cover all tiles.
     */
    static Plan plan(int count, int avcInstances, int hevcInstances) {
        // Any count below 4 is planned as 2 tiles, including 0 and 1.
        int wanted = count >= 4 ? 4 : 2;
        int maxTiles = wanted;
        boolean limited = false;
        // An unknown AVC count (-1) imposes no limit.
        if (avcInstances >= 0) {
            if (avcInstances < 2) return new Plan(0, 0, true, false);
            if (avcInstances < 4) {
                maxTiles = 2;
                limited = wanted > 2;
            }
        }
        // An HEVC shortage is only reported; it never lowers the tile count.
        boolean hevcShort = hevcInstances >= 0 && hevcInstances < maxTiles;
        // Four tiles are capped at 540 lines, two at 720.
        return new Plan(maxTiles, maxTiles == 4 ? 540 : 720, limited, hevcShort);
    }

    static final class Plan {
        final int tiles, maxHeight;
        final boolean limited, hevcShort;

        Plan(int tiles, int maxHeight, boolean limited, boolean hevcShort) {
            this.tiles = tiles;
            this.maxHeight = maxHeight;
            this.limited = limited;
            this.hevcShort = hevcShort;
        }
    }
}
