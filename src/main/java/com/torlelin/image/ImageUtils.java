package com.torlelin.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain pixel work on screen images.
 */
public class ImageUtils {

    /**
     * A copy with its own pixels (a sub-image shares its parent's).
     */
    public static BufferedImage cloneImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    /**
     * The part of the image inside the rectangle, clipped to the image.
     */
    public static BufferedImage crop(BufferedImage image, Rectangle area) {
        Rectangle r = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        return cloneImage(image.getSubimage(r.x, r.y, r.width, r.height));
    }

    /**
     * Blank when a grid of samples x samples points all lie within tolerance (per colour channel)
     * of the image's first pixel.
     */
    public static boolean isBlank(BufferedImage image, int tolerance, int samples) {
        int first = image.getRGB(0, 0);
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                int x = i * (image.getWidth() - 1) / Math.max(1, samples - 1);
                int y = j * (image.getHeight() - 1) / Math.max(1, samples - 1);
                if (channelDistance(first, image.getRGB(x, y)) > tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Similar when the images have the same size and at most threshold percent of their pixels
     * differ.
     */
    public static boolean isSimilar(BufferedImage a, BufferedImage b, int threshold) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }
        long differing = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if ((a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF)) {
                    differing++;
                }
            }
        }
        return differing * 100 <= (long) threshold * a.getWidth() * a.getHeight();
    }

    /**
     * Where the template appears in the area of the screen (a plain template match): every
     * position where each row of the template differs from the screen by at most maxDifference
     * (0..255) per channel on average; of overlapping positions the closest one is kept.
     */
    public static List<Rectangle> findAll(BufferedImage screen, BufferedImage template, Rectangle area, int maxDifference) {
        Rectangle r = area.intersection(new Rectangle(screen.getWidth(), screen.getHeight()));
        int w = template.getWidth();
        int h = template.getHeight();
        int[] tpl = template.getRGB(0, 0, w, h, null, 0, w);
        int[] scr = r.isEmpty() ? new int[0] : screen.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
        long rowBudget = (long) maxDifference * 3 * w;
        // The rows that differ most from their own first pixel are compared first, so a wrong
        // position is given up early.
        Integer[] rows = new Integer[h];
        long[] spread = new long[h];
        for (int ty = 0; ty < h; ty++) {
            rows[ty] = ty;
            for (int tx = 0; tx < w; tx++) {
                spread[ty] += channelSum(tpl[ty * w], tpl[ty * w + tx]);
            }
        }
        Arrays.sort(rows, (a, b) -> Long.compare(spread[b], spread[a]));
        List<Rectangle> found = new ArrayList<>();
        List<Long> scores = new ArrayList<>();
        for (int y = 0; y + h <= r.height; y++) {
            for (int x = 0; x + w <= r.width; x++) {
                long sum = 0;
                boolean match = true;
                for (int i = 0; i < h && match; i++) {
                    int ty = rows[i];
                    int row = (y + ty) * r.width + x;
                    long rowSum = 0;
                    for (int tx = 0; tx < w && rowSum <= rowBudget; tx++) {
                        rowSum += channelSum(tpl[ty * w + tx], scr[row + tx]);
                    }
                    match = rowSum <= rowBudget;
                    sum += rowSum;
                }
                if (match) {
                    add(found, scores, new Rectangle(r.x + x, r.y + y, w, h), sum);
                }
            }
        }
        return found;
    }

    private static void add(List<Rectangle> found, List<Long> scores, Rectangle match, long score) {
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i).intersects(match)) {
                if (score < scores.get(i)) {
                    found.set(i, match);
                    scores.set(i, score);
                }
                return;
            }
        }
        found.add(match);
        scores.add(score);
    }

    /** The largest difference of the two colours' red, green and blue. */
    public static int channelDistance(int a, int b) {
        return Math.max(Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)),
                Math.max(Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)), Math.abs((a & 0xFF) - (b & 0xFF))));
    }

    private static int channelSum(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }
}
