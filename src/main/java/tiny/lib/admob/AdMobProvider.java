/*
 * Adapts Google Mobile Ads banners and interstitials to the AdProvider interface and forwards SDK
 * callbacks to the library's AdBannerView and AdEvents listeners. A banner's AdView is created
 * once per AdBannerView, and later calls resume or pause that view instead of making a new one. A
 * single InterstitialAd is kept in a field: load creates it and requests an ad, and
 * showInterstitial shows it only after the SDK reports it loaded. Both ad kinds build their
 * requests with buildRequest, so every request carries the same test-device list.
 */
package tiny.lib.admob;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.ad.AdBannerView;
import tiny.lib.ad.AdConfig;
import tiny.lib.ad.AdEvents;
import tiny.lib.ad.AdInjector;
import tiny.lib.ad.AdProvider;
import tiny.lib.misc.view.LayoutParamsBuilder;

public class AdMobProvider implements AdProvider {

  /**
   * Chosen at construction; isReady and isLoaded answer from it alone.
   */
  public enum AdType {
    Banner, Interstitial, All
  }

  /**
   * Device IDs that buildRequest appends, in list order, to every banner and interstitial request.
   */
  private final List<String> testDeviceIds = new ArrayList<>();

  /**
   * One unit ID serves both the banner and the interstitial.
   */
  private String adUnitId;
  private final AdType adType;

  public AdMobProvider(AdType adType, String adUnitId) {
    this.adUnitId = adUnitId;
    this.adType = adType;
  }

  @Override
  public void loadBanner(final AdBannerView banner, AdInjector.BannerType bannerType, String placement) {

    // When the banner already holds an AdView, it is resumed rather than replaced, so repeated
    // loadBanner calls never stack a second AdView into the same banner.
    final View v = banner.getCurrentAdView();
    if (v instanceof AdView) {
      ((AdView) v).resume();
    } else {
      // The new view is added to the banner at full width and content height.
      AdView adView = new AdView(banner.getContext());
      banner.addView(adView, LayoutParamsBuilder.create(
          LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).build());

      // The listener is attached before loadAd so the result of the request below reaches the
      // banner; an error code such as 3 is passed on as the string "3".
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          banner.onError(AdMobProvider.this, Integer.toString(errorCode));
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          banner.onLoaded(AdMobProvider.this);
        }
      });
      // Ad size and unit ID are set before loadAd, which the Google Mobile Ads SDK requires.
      adView.setAdSize(AdSize.SMART_BANNER);

      adView.setAdUnitId(adUnitId);
      adView.loadAd(buildRequest());
    }
  }

  /**
   * Starts from a builder with one fixed test-device entry, then adds each entry of testDeviceIds.
   */
  private AdRequest buildRequest() {
    AdRequest.Builder builder = new AdRequest.Builder()
        .addTestDevice("YOUR_TEST_DEVICE_ID");
    for (int i = 0, l = testDeviceIds.size(); i < l; i++) {
      builder.addTestDevice(testDeviceIds.get(i));
    }
    return builder.build();
  }

  @Override
  public void bindBanner(@NonNull AdBannerView banner) {
    // Pauses the banner's AdView; nothing happens when the current view is null or is not an
    // AdView.
    final View v = banner.getCurrentAdView();
    if (v instanceof AdView) {
      ((AdView) v).pause();
    }
  }

  @Override
  public void load(Activity activity, AdConfig config, @NonNull final AdEvents events, String placement) {
    // A new request is made only when there is no interstitial yet or it has not finished loading;
    // an already loaded ad is reported at once without a new request.
    if (interstitial == null || !interstitial.isLoaded()) {
      if (interstitial == null) {
        // Created lazily with the activity passed on the first call; later calls reuse this
        // instance.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adUnitId);
      }

      // The listener is replaced on every call, so only the latest events object receives
      // callbacks. This listener is the only one that reports onLoaded.
      interstitial.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          events.onFailed(AdMobProvider.this);
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
          events.onOpened();
        }

        @Override
        public void onAdClosed() {
          super.onAdClosed();
          events.onClosed();
        }

        @Override
        public void onAdLoaded() {
          super.onAdLoaded();
          events.onLoaded(AdMobProvider.this);
        }
      });

      interstitial.loadAd(buildRequest());
    } else {
      events.onLoaded(this);
    }
  }

  /**
   * Shared by load and showInterstitial; null until load first runs.
   */
  private InterstitialAd interstitial;

  @Override
  public boolean showInterstitial(
      Activity activity, AdConfig config, @NonNull final AdEvents events, String placement) {

    // The ad is shown only when the SDK reports it loaded; otherwise events gets onFailed and the
    // method returns false.
    boolean ret = interstitial != null && interstitial.isLoaded();
    if (ret) {
      // Replaces the load listener with one that has no onAdLoaded, so the events passed here get
      // only the fail, open and close callbacks of the show.
      interstitial.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
          super.onAdFailedToLoad(errorCode);
          events.onFailed(AdMobProvider.this);
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
          events.onOpened();
        }

        @Override
        public void onAdClosed() {
          super.onAdClosed();
          events.onClosed();
        }
      });
      interstitial.show();
    } else {
      events.onFailed(this);
    }
    return ret;
  }

  @Override
  public boolean isReady() {
    // Reports the configured ad type, not load state: true for Interstitial or All.
    return adType == AdType.All || adType == AdType.Interstitial;
  }

  @Override
  public boolean isLoaded() {
    // True for Banner or All, independent of whether a banner has loaded.
    return adType == AdType.All || adType == AdType.Banner;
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
    return false;
  }

  @Override
  public void unbindBanner(@NonNull AdBannerView banner) {
    // Resumes the banner's AdView if the banner holds one.
    final View v = banner.getCurrentAdView();
    if (v instanceof AdView) {
      ((AdView) v).resume();
    }
  }

  @Override
  public void refreshBanner(@NonNull AdBannerView banner) {
    // Pauses the existing AdView rather than requesting a new ad.
    final View v = banner.getCurrentAdView();
    if (v instanceof AdView) {
      ((AdView) v).pause();
    }
  }

  @Override
  public void setListener(AdEvents listener) {
  }

  @Override
  public void onActivityStart(Activity activity) {
  }

  @Override
  public void onActivityStop(Activity activity) {
  }

  @Override
  public void onActivityCreate(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivitySaveState(Activity activity, Bundle outState) {

  }

  @Override
  public boolean tryShow(Activity activity, String point) {
    // Always false; show below does nothing.
    return false;
  }

  @Override
  public void show(Activity activity, String point) {

  }
}
