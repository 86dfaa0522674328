/* Stand-in for the StartApp ad SDK: only the members the app calls. Ads never load, so nothing shows. */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/** An interstitial that never loads: loads fail and shows are not displayed. */
public class StartAppAd implements Ad {
    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) listener.adNotDisplayed(this);
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle out) {
    }

    public void onRestoreInstanceState(Bundle state) {
    }

    public void onBackPressed() {
    }
}
