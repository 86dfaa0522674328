/* Stand-in for the StartApp ad SDK: only the members the app calls. Ads never load, so nothing shows. */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A banner that shows nothing: it reports that no ad was received. */
public class Banner extends View {
    public Banner(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(Banner.this);
            }
        });
    }
}
