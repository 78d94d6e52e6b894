/*
 * Stand-in for the Mobile Ads interstitial (an ad service is not rebuilt here): an ad never
 * loads, so isLoaded() stays false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        // Always false here, whereas the real ad reports true once one has loaded.
        return false;
    }

    public void show() {
    }
}
