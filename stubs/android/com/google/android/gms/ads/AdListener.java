package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (Play services ads are not served by any package
 * registry here). The stand-in AdView never loads an ad, so onAdLoaded is never called.
 */
public abstract class AdListener {

    /**
     * The library's onAdFailedToLoad, onAdOpened and onAdClosed are absent here.
     */
    public void onAdLoaded() {
    }
}
