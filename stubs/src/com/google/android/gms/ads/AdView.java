/*
 * Stand-in for AdView of the Google Mobile Ads SDK (com.google.android.gms.ads) for this project;
 * play-services-ads is served by no registry reachable here. Written from this app's caller
 * (MainActivity: AdView(context), adUnitId, adSize, loadAd), not from the SDK's sources.
 * An empty FrameLayout that keeps its ad unit id and size, makes no network call and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** Does nothing: no ad is fetched or shown. */
    public void loadAd(AdRequest request) {
        // Unset size or unit id passes here; the SDK's loadAd throws IllegalStateException then.
        if (request == null) {
            throw new NullPointerException("request");
        }
    }
}
