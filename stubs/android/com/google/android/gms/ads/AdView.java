/*
 * The library's setAdSize and setAdUnitId, which its loadAd needs set first, are absent here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' AdView (not served by any package registry here): an empty
 * view that never loads an ad, so its listener's onAdLoaded is never called and the screens
 * keep it hidden (the layouts declare it gone).
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * No ad ever loads, so the listener is never called.
     */
    public void setAdListener(AdListener adListener) {
    }

    /**
     * No ad service: nothing is loaded.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
