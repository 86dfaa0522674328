/* Stand-in for the StartApp ad SDK: only the members the app calls. Ads never load, so nothing shows. */
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String devId, String appId, boolean returnAds) {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
