/*
 * Stand-in for AdRequest of the Google Mobile Ads SDK (com.google.android.gms.ads) for this project;
 * play-services-ads is served by no registry reachable here. Written from this app's caller
 * (MainActivity.loadBanner: AdRequest.Builder().build()), not from the SDK's sources. It carries
 * nothing: the stand-in AdView never requests an ad.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
