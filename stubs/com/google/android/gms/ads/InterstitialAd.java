/*
 * The context is ignored, and loadAd never fails, unlike AdMob's network load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for AdMob's InterstitialAd, which is not served: loadAd marks it loaded at once, and
 * show logs under the tag "InterstitialAd" that it was shown. No ad is fetched or drawn.
 */
public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "Shown " + adUnitId);
    }
}
