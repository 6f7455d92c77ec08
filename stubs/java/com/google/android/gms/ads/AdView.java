/*
 * Plain stand-in for the banner view of the Google Mobile Ads SDK (com.google.android.gms.ads),
 * which cannot be had in this build. It holds the size, unit id and request it is given and shows
 * nothing: no ad is fetched or drawn. Only the members the app calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize = null;
    private String adUnitId = null;
    private AdRequest lastRequest = null;
    private boolean paused = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Keeps the request; the stand-in loads nothing, so the view stays empty. */
    public void loadAd(AdRequest request) {
        this.lastRequest = request;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        lastRequest = null;
        removeAllViews();
    }
}
