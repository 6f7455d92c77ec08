/*
 * Plain stand-in for the banner size of the Google Mobile Ads SDK (com.google.android.gms.ads),
 * which cannot be had in this build. Only the size the app uses is here.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** Full screen width, height chosen by the device (-1 and -2 as in the SDK). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
