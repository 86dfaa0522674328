/* Stand-in for the AdMob SDK (Google Mobile Ads): only the members the app calls. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
