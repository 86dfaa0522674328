/* Stand-in for the AdMob SDK (Google Mobile Ads): only the members the app calls. */
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that never loads, so it shows nothing. */
public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(listener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
