/*
 * Adapts the StartApp SDK to the AdProvider interface. Each loadBanner call creates a new Banner
 * view, while interstitials go through one lazily created StartAppAd kept in ad. The SDK is
 * initialised at most once per provider, on the first call that needs it, with the appId and
 * returnAds values set by then through the chained setters. Activity lifecycle callbacks pass
 * pause, resume and saved state on to ad once it exists, and onActivityStart creates ad when
 * returnAds is on.
 */
package tiny.lib.startapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import tiny.lib.ad.AdBannerView;
import tiny.lib.ad.AdConfig;
import tiny.lib.ad.AdEvents;
import tiny.lib.ad.AdInjector;
import tiny.lib.ad.AdProvider;
import tiny.lib.misc.view.LayoutParamsBuilder;

public class StartAppProvider implements AdProvider {

  /**
   * Created by getAd and shared by load, showInterstitial, tryShow and the lifecycle callbacks;
   * stays null until getAd runs while interstitialEnabled or returnAds is set.
   */
  private StartAppAd ad;

  /**
   * Passed to SDK initialisation; also makes getAd create and preload ad, and is what isEnabled
   * reports.
   */
  private boolean returnAds;

  /**
   * Lets getAd create ad; isReady reports it.
   */
  private boolean interstitialEnabled;

  /**
   * Set after the first SDK initialisation so initSdkOnce never initialises twice.
   */
  private boolean initialized = false;

  /**
   * Only reported through isLoaded; loadBanner does not check it.
   */
  private boolean bannerEnabled = true;

  /**
   * When non-null, initialisation uses the StartAppSDK.init overload that also takes this ID.
   */
  private String devId;

  private String appId;

  /**
   * appId is read only at the first SDK initialisation, so it must be set before any loadBanner,
   * load, showInterstitial or onActivityStart call. Returns this for chaining, like the other
   * setters.
   */
  public StartAppProvider setAppId(String appId) {
    this.appId = appId;
    return this;
  }

  public StartAppProvider setReturnAds(boolean returnAds) {
    this.returnAds = returnAds;
    return this;
  }

  public StartAppProvider setInterstitialEnabled(boolean interstitialEnabled) {
    this.interstitialEnabled = interstitialEnabled;
    return this;
  }

  public StartAppProvider setBannerEnabled(boolean bannerEnabled) {
    this.bannerEnabled = bannerEnabled;
    return this;
  }

  @Override
  public void loadBanner(final AdBannerView adBanner, AdInjector.BannerType type, String placement) {
    // The SDK is initialised before the Banner view below is created.
    Activity activity = adBanner.getActivity();
    initSdk(activity);

    // A new Banner is created on every call; earlier banners added to the same AdBannerView stay
    // in place.
    Banner banner = new Banner(adBanner.getContext());
    banner.setBannerListener(new BannerListener() {
      @Override
      public void onReceiveAd(View view) {
        adBanner.onLoaded(StartAppProvider.this);
      }

      @Override
      public void onFailedToReceiveAd(View view) {
        adBanner.onFailed(StartAppProvider.this);
      }

      @Override
      public void onClick(View view) {

      }
    });

    // The banner is anchored at the bottom, centred horizontally.
    adBanner.addView(banner, LayoutParamsBuilder.newBuilder().gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).build());
  }

  @Override
  public void bindBanner(AdBannerView adBanner) {

  }

  @Override
  public void load(Activity activity, AdConfig config, final AdEvents events, String placement) {
    // getAd returns null unless interstitialEnabled or returnAds is set: then there is no ad to
    // load.
    StartAppAd startAppAd = getAd(activity);
    if (startAppAd == null) {
      events.onFailed(this);
      return;
    }
    // This request's outcome goes to events. When getAd has just created ad with returnAds on, it
    // has already started an unlistened loadAd before this one.
    startAppAd.loadAd(new AdEventListener() {
      @Override
      public void onReceiveAd(Ad ad) {
        events.onLoaded(StartAppProvider.this);
      }

      @Override
      public void onFailedToReceiveAd(Ad ad) {
        events.onFailed(StartAppProvider.this);
      }
    });
  }

  @Override
  public boolean showInterstitial(
      Activity activity, AdConfig config, final AdEvents events, String placement) {
    // The return value is StartApp's own result of showAd, false when there is no ad. Failure
    // after that point arrives through adNotDisplayed.
    StartAppAd startAppAd = getAd(activity);
    // When getAd returns null, the method returns false and events gets no callback at all.
    return startAppAd != null && startAppAd.showAd(new AdDisplayListener() {
      @Override
      public void adHidden(Ad ad) {
        events.onClosed();
      }

      @Override
      public void adDisplayed(Ad ad) {
        events.onOpened();
      }

      @Override
      public void adClicked(Ad ad) {

      }

      @Override
      public void adNotDisplayed(Ad ad) {
        events.onFailed(StartAppProvider.this);
      }
    });
  }

  @Override
  public boolean isReady() {
    // Reports the flag, not whether an ad has loaded.
    return interstitialEnabled;
  }

  @Override
  public boolean isLoaded() {
    // Reports bannerEnabled only.
    return bannerEnabled;
  }

  @Override
  public boolean isPending() {
    return false;
  }

  @Override
  public boolean isDestroyed() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    // Mirrors returnAds.
    return returnAds;
  }

  @Override
  public void unbindBanner(@NonNull AdBannerView banner) {

  }

  @Override
  public void refreshBanner(@NonNull AdBannerView banner) {

  }

  @Override
  public void setListener(AdEvents listener) {

  }

  @Override
  public void onActivityStop(Activity activity) {
    // Lifecycle calls reach the SDK only once ad exists.
    if (ad != null) {
      ad.onPause();
    }
  }

  @Override
  public void onActivityStart(Activity activity) {
    // With no ad yet but returnAds on, getAd is sure to create ad, since returnAds is one of its
    // conditions, so the onResume call that follows has an object.
    if (ad != null) {
      ad.onResume();
    } else if (returnAds) {
      getAd(activity);
      ad.onResume();
    }
  }

  @Override
  public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
    // Saved state is restored only into an ad that already exists; an ad created later never sees
    // this bundle.
    if (ad != null) {
      ad.onRestoreInstanceState(savedInstanceState);
    }
  }

  @Override
  public void onActivitySaveState(Activity activity, Bundle outState) {
    if (ad != null) {
      ad.onSaveInstanceState(outState);
    }
  }

  @Override
  public boolean tryShow(Activity activity, String point) {
    // Passes the back press to ad and returns true whenever ad exists, whether or not an ad is on
    // screen.
    if (ad != null) {
      ad.onBackPressed();
      return true;
    }
    return false;
  }

  @Override
  public void show(Activity activity, String point) {
  }

  /**
   * Public entry point so callers can initialise the SDK early; repeated calls do nothing.
   */
  public void initSdk(Activity activity) {
    initSdkOnce(activity);
  }

  private void initSdkOnce(Activity activity) {
    // Only the first call's activity is used for initialisation.
    if (!initialized) {
      if (devId != null) {
        StartAppSDK.init(activity, devId, appId, returnAds);
      } else {
        StartAppSDK.init(activity, appId, returnAds);
      }
      initialized = true;
    }
  }

  private StartAppAd getAd(Activity activity) {
    initSdk(activity);
    // With both flags off, no ad is created and null is returned unless ad was created earlier.
    if (interstitialEnabled || returnAds) {
      if (ad == null) {
        ad = new StartAppAd(activity);
        // With returnAds on, the new ad starts loading immediately, before any load call.
        if (returnAds) {
          ad.loadAd();
        }
      }
    }
    // An ad created earlier is returned even if both flags have since been turned off.
    return ad;
  }
}
