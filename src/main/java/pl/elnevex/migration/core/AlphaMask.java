/*
 * Answers whether a point in normalised (u, v) coordinates lands on a set pixel of a
 * width-by-height bitmask stored as hex digits.
 */
package pl.elnevex.migration.core;

public final class AlphaMask {
    private final int width;
    private final int height;
    private final String bits;

    public AlphaMask(int width, int height, String bits) {
        // There must be one hex digit per four pixels, rounded up; a 5x3 mask of 15 pixels needs 4
        // digits.
        if (width <= 0 || height <= 0
                || bits.length() != (width * height + 3) / 4) {
            throw new IllegalArgumentException("Invalid mask");
        }
        this.width = width;
        this.height = height;
        this.bits = bits;
    }

    public boolean hit(float u, float v) {
        if (u < 0 || u >= 1 || v < 0 || v >= 1) return false;
        // Row-major index; u=0.5, v=0.25 on an 8x4 mask gives row 1, column 4, pixel 12.
        int pixel = (int) (v * height) * width + (int) (u * width);
        // Each hex digit packs four pixels, most significant bit first.
        return (Character.digit(bits.charAt(pixel / 4), 16) & (8 >> (pixel % 4))) != 0;
    }
}
