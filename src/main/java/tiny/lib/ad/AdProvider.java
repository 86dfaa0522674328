/*
 * Defines the contract for one ad network adapter. AdInjector drives interstitials through load,
 * showInterstitial, tryShow and the activity hooks, and gets results back through AdEvents; the
 * banner methods take the AdBannerView they act on.
 */
package tiny.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

public interface AdProvider {
    void setListener(AdEvents events);

    void bindBanner(AdBannerView container);

    void unbindBanner(@NonNull AdBannerView container);

    void refreshBanner(@NonNull AdBannerView container);

    void loadBanner(AdBannerView banner, AdInjector.BannerType type, String placementId);

    boolean isDestroyed();

    boolean isEnabled();

    boolean isLoaded();

    boolean isPending();

    void load(Activity activity, AdConfig config, AdEvents events, String placementId);

    boolean showInterstitial(Activity activity, AdConfig config, AdEvents events, String placementId);

    /**
     * AdInjector's preload stops at the first provider that returns true here.
     */
    boolean tryShow(Activity activity, String placementId);

    void show(Activity activity, String placementId);

    /**
     * AdInjector's fallback scan picks the first provider, in config order, that returns true
     * here.
     */
    boolean isReady();

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityCreate(Activity activity, Bundle state);

    void onActivitySaveState(Activity activity, Bundle out);
}
