package com.galratix.galratixLib.ColorNo33.galratixCameraFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 画像の色数を maxColors 色以下に減らす（メディアンカット）
 */
class ColorQuantizer {

    private final int[] pixels;
    private final int maxColors;
    private final HashMap<Integer, Integer> colorMap = new HashMap<>();

    ColorQuantizer(int[] pixels, int maxColors) {
        this.pixels = pixels;
        this.maxColors = Math.max(1, maxColors);
    }

    /**
     * Splits the distinct colours into at most maxColors boxes, each time cutting the box with the
     * widest channel at its pixel-weighted median, and maps every colour to its box's mean. The
     * colours are sorted first, so the same pixels always give the same result.
     */
    void quantize() {
        HashMap<Integer, Integer> counts = new HashMap<>();
        for (int p : pixels) {
            Integer c = counts.get(p);
            counts.put(p, c == null ? 1 : c + 1);
        }
        int[] colors = new int[counts.size()];
        int n = 0;
        for (Integer c : counts.keySet()) colors[n++] = c;
        Arrays.sort(colors);
        int[] weights = new int[colors.length];
        for (int i = 0; i < colors.length; i++) weights[i] = counts.get(colors[i]);

        ArrayList<int[]> boxes = new ArrayList<>();
        boxes.add(newBox(colors, 0, colors.length));
        while (boxes.size() < maxColors) {
            int best = -1;
            for (int b = 0; b < boxes.size(); b++) {
                if (boxes.get(b)[2] > 0 && (best < 0 || boxes.get(b)[2] > boxes.get(best)[2])) best = b;
            }
            // 分けられる箱がもうない（どの箱もRGBが1色だけ）
            if (best < 0) break;
            int[] box = boxes.get(best);
            sortByChannel(colors, weights, box[0], box[1], box[3]);
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) total += weights[i];
            long sum = 0;
            int cut = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                sum += weights[i];
                cut = i + 1;
                if (sum * 2 >= total) break;
            }
            boxes.set(best, newBox(colors, box[0], cut));
            boxes.add(newBox(colors, cut, box[1]));
        }

        for (int[] box : boxes) {
            long a = 0, r = 0, g = 0, bl = 0, total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                long w = weights[i];
                a += (colors[i] >>> 24) * w;
                r += (colors[i] >> 16 & 0xff) * w;
                g += (colors[i] >> 8 & 0xff) * w;
                bl += (colors[i] & 0xff) * w;
                total += w;
            }
            int mean = (int) ((a + total / 2) / total) << 24 | (int) ((r + total / 2) / total) << 16
                    | (int) ((g + total / 2) / total) << 8 | (int) ((bl + total / 2) / total);
            for (int i = box[0]; i < box[1]; i++) colorMap.put(colors[i], mean);
        }
    }

    /** {from, to, widest channel range, that channel's shift} */
    private static int[] newBox(int[] colors, int from, int to) {
        int bestRange = 0, bestShift = 16;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int min = 255, max = 0;
            for (int i = from; i < to; i++) {
                int v = colors[i] >> shift & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > bestRange) {
                bestRange = max - min;
                bestShift = shift;
            }
        }
        return new int[]{from, to, bestRange, bestShift};
    }

    private static void sortByChannel(int[] colors, int[] weights, int from, int to, int shift) {
        long[] keyed = new long[to - from];
        for (int i = from; i < to; i++) {
            keyed[i - from] = (long) (colors[i] >> shift & 0xff) << 32 | (i - from);
        }
        Arrays.sort(keyed);
        int[] c = Arrays.copyOfRange(colors, from, to);
        int[] w = Arrays.copyOfRange(weights, from, to);
        for (int i = 0; i < keyed.length; i++) {
            int src = (int) keyed[i];
            colors[from + i] = c[src];
            weights[from + i] = w[src];
        }
    }

    /** 量子化した色で pixels を書き換える */
    void applyTo(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            Integer c = colorMap.get(pixels[i]);
            if (c != null) pixels[i] = c;
        }
    }
}
