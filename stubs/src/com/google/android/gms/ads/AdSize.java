/*
 * Stand-in for AdSize of the Google Mobile Ads SDK (com.google.android.gms.ads) for this project;
 * play-services-ads is served by no registry reachable here. Written from this app's caller
 * (MainActivity.getAdSize), not from the SDK's sources: a width and height in dp, nothing more.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as asked (dp) for the current orientation. The stand-in's own height rule:
     * 15% of the width, kept between 50 and 90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int w = Math.max(0, width);
        // Ignores context; the SDK derives the height from the device's screen.
        int h = Math.max(50, Math.min(90, w * 15 / 100));
        return new AdSize(w, h);
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
