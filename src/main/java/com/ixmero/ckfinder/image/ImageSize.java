package com.ixmero.ckfinder.image;

import java.io.Serializable;

/**
 * Target dimensions and quality; width and height are stored non-negative.
 */
public class ImageSize implements Serializable {

    private int width = 0;
    private int height = 0;
    private int quality = 80;

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public ImageSize setWidth(int width) {
        // Negative widths are stored as their absolute value.
        this.width = Math.abs(width);

        return this;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public ImageSize setHeight(int height) {
        this.height = Math.abs(height);

        return this;
    }

    /**
     * @return the quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * @param quality Quality in the range of [1,100]
     */
    public ImageSize setQuality(int quality) {
        // Clamped to 1..100 after abs, so -150 becomes 100 and 0 becomes 1.
        this.quality = Math.max(1, Math.min(100, Math.abs(quality)));

        return this;
    }
}
