package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (not served by any package registry here): it
 * never loads, so isLoaded() stays false and show() does nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped, where the library needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * No ad service: nothing is loaded.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
