/* Stand-in for the StartApp ad SDK: only the members the app calls. Ads never load, so nothing shows. */
package com.startapp.android.publish.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
