// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize. Google Mobile Ads
// (play-services-ads) is not served on Maven Central; this plain stand-in serves no ad.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full screen width; the height follows the screen (-1 and -2 as in the served class). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
