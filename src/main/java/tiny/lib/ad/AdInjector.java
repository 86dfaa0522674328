/*
 * Places banner ads into activity layouts and loads, caches and shows interstitial ads through the
 * providers held in an AdConfig. A banner call resolves a container, wraps its first child in a
 * vertical LinearLayout, then adds or moves one tagged AdBannerView and binds it to a required,
 * preferred or any provider. Interstitials take two steps that share cachedProviders: a load puts
 * a provider there once its ad has loaded, and showInterstitial takes one out and shows it unless
 * the minimum interval has not passed. setConfig must be called before the ad methods, which read
 * config without a null check. Activity lifecycle hooks forward to config.lifecycleProviders and
 * mark the banners of a destroyed activity.
 */
package tiny.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tiny.lib.log.Log2;
import tiny.lib.misc.events.EventBus;
import tiny.lib.misc.view.LayoutParamsBuilder;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class AdInjector {
    /**
     * Sets where showBannerInView places the banner: Top inserts it at index 0 of the wrapper
     * layout, and Bottom appends it after the wrapped content.
     */
    public enum BannerPosition {
        Bottom,
        Top
    }

    private static final String TAG = "AdInjector";

    /**
     * These are identity tags: findViewWithTag compares tags with equals, which for a plain Object
     * is identity, so only views tagged by this class match.
     */
    @Nullable
    static final Object CONTAINER_TAG = new Object();
    @Nullable
    static final Object LAYOUT_TAG = new Object();

    /**
     * Must be set through setConfig before the ad methods run, because they dereference it without
     * a null check.
     */
    private AdConfig config;

    /**
     * Both timestamps come from SystemClock.elapsedRealtime in milliseconds. Each starts at 0, so
     * the first throttle check passes once the device has been up longer than
     * config.interstitialInterval.
     */
    private long lastInterstitialLoad;
    private long lastInterstitialShown;

    /**
     * Holds providers whose interstitial has finished loading and has not been shown yet. The load
     * listeners add to it, and showInterstitial removes the provider it picks.
     */
    private final Set<AdProvider> cachedProviders = new HashSet<AdProvider>();
    /**
     * Holds each banner view this injector created, paired with its activity, so that
     * onActivityDestroy can mark the banners of a destroyed activity. Entries are only ever added.
     */
    private final Set<WeakPair<AdBannerView>> activeBanners = new HashSet<WeakPair<AdBannerView>>();

    /**
     * Passed to AdConfig.providersFor to pick the provider list for a banner, and stored on the
     * AdBannerView.
     */
    public enum BannerType {
        Banner,
        MR,
        RichMedia
    }

    /**
     * Holds both references weakly so that the activeBanners set does not keep an activity or its
     * views alive. It has no equals or hashCode override, so each pair is a separate set entry.
     */
    public static class WeakPair<T> {
        public final WeakReference<Activity> activityRef;
        public final WeakReference<T> targetRef;

        public WeakPair(Activity activity, T t) {
            this(new WeakReference<Activity>(activity), new WeakReference<T>(t));
        }

        public WeakPair(WeakReference<Activity> activityRef, WeakReference<T> targetRef) {
            this.activityRef = activityRef;
            this.targetRef = targetRef;
        }
    }

    /**
     * The returned injector has no config, so setConfig must be called before any ad method.
     */
    @NonNull
    public static AdInjector create() {
        return new AdInjector();
    }

    @Nullable
    public AdBannerView showBanner(@NonNull Activity activity, BannerPosition where) {
        return showBanner(activity, where, null, null, BannerType.Banner);
    }

    @Nullable
    public AdBannerView showBanner(@NonNull Activity activity, int viewId, BannerPosition where, @Nullable Class<? extends AdProvider> required,
                                   @Nullable Class<? extends AdProvider> preferred, @NonNull BannerType type) {
        // findViewById returns null when no view has that id, and showBannerInView then returns
        // null.
        View view = activity.findViewById(viewId);
        return showBannerInView(activity, view, where, required, preferred, type);
    }

    @Nullable
    public AdBannerView showBannerInView(@NonNull Activity activity, @Nullable View container, BannerPosition where,
                                         Class<? extends AdProvider> required, Class<? extends AdProvider> preferred, BannerType type) {
        return showBannerInView(activity, container, where, required, preferred, type, null);
    }

    /**
     * Returns null without touching any view when banners are disabled in config.adTypes or when
     * the container is missing or is not a ViewGroup.
     */
    @Nullable
    public AdBannerView showBannerInView(@NonNull Activity activity, @Nullable View container, BannerPosition where,
                                         Class<? extends AdProvider> required, Class<? extends AdProvider> preferred, BannerType type, @Nullable String placementId) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Banner) || container == null || !(container instanceof ViewGroup))
            return null;

        int index = -1;

        ViewGroup parent = (ViewGroup) container;

        // Wrap the first child in a vertical layout so the banner can sit above or below it
        LinearLayout ll = (LinearLayout) parent.findViewWithTag(LAYOUT_TAG);
        // A later call finds the wrapper by LAYOUT_TAG and reuses it, so the content is wrapped
        // only once. When the parent has no child, no wrapper is made and ll stays null;
        // addBannerToGroup then fails inside its try block and returns null.
        if (ll == null) {
            View mainChild = parent.getChildAt(0);

            if (mainChild != null) {
                parent.removeView(mainChild);

                ll = new LinearLayout(activity);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
                ll.setTag(LAYOUT_TAG);
                ll.setOrientation(LinearLayout.VERTICAL);
                // A weight of 1 lets the content take all the height left over after the
                // wrap_content banner.
                ll.addView(mainChild, LayoutParamsBuilder.create().weight(1f).build());

                parent.addView(ll);
            }
        }

        // The default index of -1 makes ViewGroup.addView append, which puts the banner below the
        // content for Bottom; 0 puts it above the content for Top.
        if (where == BannerPosition.Top) {
            index = 0;
        }

        return addBannerToGroup(activity, ll, index, LayoutParamsBuilder.sized(LayoutParamsBuilder.MATCH_PARENT, LayoutParamsBuilder.WRAP_CONTENT).build(), required, preferred, type, placementId);
    }

    /**
     * android.R.id.content is the frame that holds the activity's setContentView layout, so that
     * layout becomes the wrapped first child.
     */
    @Nullable
    public AdBannerView showBanner(@NonNull Activity activity, BannerPosition where,
                                   @Nullable Class<? extends AdProvider> required, @Nullable Class<? extends AdProvider> preferred, @NonNull BannerType type) {
        View container = activity.findViewById(android.R.id.content);
        return showBannerInView(activity, container, where, required, preferred, type);
    }

    /**
     * Returns null when a required provider class is not found among the providers for this banner
     * type, or when any step throws. A preferred class that is not found is only logged.
     */
    @Nullable
    public AdBannerView addBannerToGroup(Activity activity, @NonNull ViewGroup group, int index, @NonNull ViewGroup.LayoutParams params,
                                         @Nullable Class<? extends AdProvider> required, @Nullable Class<? extends AdProvider> preferred, @NonNull BannerType type, @Nullable String placementId) {
        try {
            AdProvider req = null;
            if (required != null) {
                req = config.findProvider(config.providersFor(type), required);
                if (req == null) {
                    Log2.error(TAG, "Can't  find required provider for %s", required.getName());
                    return null;
                }
            }

            AdProvider pref = null;
            if (preferred != null) {
                pref = config.findProvider(config.providersFor(type), preferred);
                if (pref == null) {
                    Log2.error(TAG, "Can't  find preferred provider for %s", preferred.getName());
                }
            }

            // findViewWithTag searches the group and all its descendants, so the banner view
            // already in the group is reused rather than a second one added.
            AdBannerView container = findBanner(group);
            Log2.debug(TAG, "Found container: %s", container);

            if (container == null) {
                container = new AdBannerView(group.getContext(), activity, config);
                container.setTag(CONTAINER_TAG);
                container.setBannerType(type);
                container.setPlacementId(placementId);

                group.addView(container, index, params);
                activeBanners.add(new WeakPair<AdBannerView>(activity, container));
            } else {
                // An existing banner is removed and re-added at the new index with the new params,
                // so a repeat call can move it from bottom to top. It is hidden with GONE during
                // the move and set to VISIBLE afterwards.
                container.setBannerType(type);
                container.setPlacementId(placementId);
                container.setVisibility(View.GONE);
                group.removeView(container);
                group.addView(container, index, params);
                container.setVisibility(View.VISIBLE);
            }

            // The binding follows the classes that were asked for. A found required provider is
            // bound directly. A preferred class goes to bindPreferred even when its lookup
            // returned null. With neither class given, bindAny is used.
            if (req != null) {
                container.bindProvider(req);
            } else if (preferred != null) {
                container.bindPreferred(pref);
            } else {
                container.bindAny();
            }

            return container;
        } catch (Exception e) {
            Log2.error(TAG, e);
        }
        return null;
    }

    /**
     * Scans config.providers from index to the end and returns the first provider whose isReady is
     * true. Example: with providers A, B, C, index 1, B not ready and C ready, the result is C; an
     * index at or past the end gives null.
     */
    @Nullable
    private AdProvider findReadyProvider(int index) {
        int count = config.providers.size();
        for (int i = index; i < count; ++i) {
            AdProvider provider = config.providers.get(i);
            if (provider.isReady()) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Returns true when it finds an already cached provider or starts a load, and false when
     * interstitials are disabled, no provider matches, or an exception is thrown. A required class
     * is looked up in config.providers with no fallback, while a preferred class that is not found
     * falls back to the ready scan.
     */
    private boolean loadInterstitialFrom(final Activity activity, final int index, @Nullable final AdCallback callback, @Nullable final Class<? extends AdProvider> required, @Nullable final Class<? extends AdProvider> preferred, @Nullable final String placementId) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return false;

        try {
            AdProvider provider = null;
            if (required != null) {
                provider = config.findProvider(config.providers, required);
                if (provider == null) {
                    Log2.error(TAG, "Can't find required provider of type %s", required.getName());
                    return false;
                }
            } else if (preferred != null) {
                provider = config.findProvider(config.providers, preferred);
                if (provider == null) {
                    provider = findReadyProvider(index);
                }
            } else {
                provider = findReadyProvider(index);
            }

            if (provider == null)
                return false;

            // A provider that is already cached is not loaded again, and the callback hears
            // onAdLoaded at once.
            if (cachedProviders.contains(provider)) {
                if (callback != null) {
                    callback.onAdLoaded();
                }
                return true;
            }

            final AdProvider target = provider;
            final AdEvents cb = new AdEvents() {
                @Override
                public void onLoadFailed(AdProvider provider) {
                    // Re-registers this listener on the failed provider before any retry.
                    provider.setListener(this);

                    // Fall through to the next provider only when none was asked for
                    if (required == null && preferred == null) {
                        // The retry scans from index + 1 and recurses on each further failure.
                        // Example: a load from index 0 fails, so the next scan starts at 1. Once
                        // findReadyProvider runs past the end of the list it returns null, and the
                        // chain ends without calling the callback.
                        loadInterstitialFrom(activity, index + 1, callback, required, preferred, placementId);
                    }
                }

                @Override
                public void onShowFailed() {
                    if (callback != null) {
                        callback.onAdFailed();
                    }
                }

                @Override
                public void onLoaded(AdProvider provider) {
                    Log2.debug(TAG, "Cached ad for %s", provider);
                    // Storing the provider here is what lets showInterstitial find it later.
                    cachedProviders.add(provider);

                    if (callback != null) {
                        callback.onAdLoaded();
                    }
                }

                @Override
                public void onClosed() {
                    // Re-registers this listener on the provider when its ad closes.
                    target.setListener(this);
                    if (callback != null) {
                        callback.onAdDismissed();
                    }
                }
            };

            target.load(activity, config, cb, placementId);

            return true;
        } catch (Exception e) {
            Log2.error(TAG, e);
        }

        return false;
    }

    /**
     * Starts a load from the first ready provider, with no required or preferred class.
     */
    public void loadInterstitial(Activity activity, AdCallback callback) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        loadInterstitialFrom(activity, 0, callback, null, null, null);
    }

    public void loadInterstitial(Activity activity, AdCallback callback, @Nullable String placementId) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        loadInterstitialFrom(activity, 0, callback, null, null, placementId);
    }

    public boolean showInterstitial(Activity activity, @Nullable AdCallback cb) {
        return showInterstitial(activity, cb, null, null, null);
    }

    /**
     * Returns the provider's showInterstitial result only when an ad is actually shown, and false
     * otherwise. A required class must be in the cache with that exact class (getClass().equals,
     * so a subclass does not match), or the call fails. A preferred class uses its cached instance
     * if there is one; otherwise any cached provider is taken, in HashSet iteration order. With an
     * empty cache, nothing is shown or loaded.
     */
    public boolean showInterstitial(Activity activity, @Nullable final AdCallback cb, @Nullable Class<? extends AdProvider> required, @Nullable Class<? extends AdProvider> preferred, @Nullable String placementId) {
        try {
            AdProvider provider = null;
            if (required != null) {
                for (AdProvider ap : cachedProviders) {
                    if (ap.getClass().equals(required)) {
                        provider = ap;
                        break;
                    }
                }

                if (provider == null) {
                    Log2.error(TAG, "Can't find required provider of type %s", required.getName());
                    return false;
                }
            } else if (preferred != null) {
                for (AdProvider ap : cachedProviders) {
                    if (ap.getClass().equals(preferred)) {
                        provider = ap;
                        break;
                    }
                }
            }

            if (provider == null && !cachedProviders.isEmpty()) {
                provider = cachedProviders.iterator().next();
            }
            // The chosen ad is used up, however it was chosen.
            cachedProviders.remove(provider);

            if (provider != null) {
                // Shows the ad only when more than config.interstitialInterval ms have passed
                // since the last show. Example: with an interval of 60000, a last show at 100000
                // and now at 150000, the gap is 50000, so the ad is not shown. The time is
                // recorded before the provider is called, whatever the provider returns.
                if (config.adTypes.isEnabled(AdConfig.AdType.Interstitial) && provider != null
                        && SystemClock.elapsedRealtime() - lastInterstitialShown > config.interstitialInterval) {
                    lastInterstitialShown = SystemClock.elapsedRealtime();

                    return provider.showInterstitial(activity, config, new AdEvents() {
                        @Override
                        public void onLoaded(AdProvider provider) {
                            if (cb != null) {
                                cb.onAdLoaded();
                            }
                        }

                        @Override
                        public void onClosed() {
                            if (cb != null) {
                                cb.onAdDismissed();
                            }
                        }

                        @Override
                        public void onLoadFailed(AdProvider provider) {
                        }

                        @Override
                        public void onShowFailed() {
                            if (cb != null) {
                                cb.onAdFailed();
                            }
                        }
                    }, placementId);
                }

                // Reached when the ad is throttled or interstitials are disabled. The picked
                // provider has already left cachedProviders, so a fresh load starts from the first
                // ready provider and false is returned.
                loadInterstitial(activity, cb, placementId);
            }

            return false;
        } catch (Exception e) {
            Log2.error(TAG, e);
        }
        return false;
    }

    /**
     * Returns null when no view under group carries CONTAINER_TAG, or when the tagged view is not
     * an AdBannerView.
     */
    @Nullable
    private AdBannerView findBanner(@NonNull ViewGroup group) {
        View child = group.findViewWithTag(CONTAINER_TAG);
        return child instanceof AdBannerView ? (AdBannerView) child : null;
    }

    public AdConfig getConfig() {
        return config;
    }

    public void setConfig(AdConfig config) {
        this.config = config;
    }

    public void onAdsReEnabled() {
        // Posts the event name to EventBus; nothing in this class subscribes to it.
        EventBus.post("ADS_RE_ENABLE_EVENT");
    }

    /**
     * Like the other lifecycle hooks, this forwards only when interstitials are enabled, and calls
     * config.lifecycleProviders in list order.
     */
    public void onActivityStart(Activity activity) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        for (AdProvider provider : config.lifecycleProviders) {
            provider.onActivityStart(activity);
        }
    }

    public void onActivityStop(Activity activity) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        for (AdProvider provider : config.lifecycleProviders) {
            provider.onActivityStop(activity);
        }
    }

    public void onActivityCreate(Activity activity, Bundle state) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        for (AdProvider provider : config.lifecycleProviders) {
            provider.onActivityCreate(activity, state);
        }
    }

    public void onActivitySaveState(Activity activity, Bundle out) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial))
            return;

        for (AdProvider provider : config.lifecycleProviders) {
            provider.onActivitySaveState(activity, out);
        }
    }

    public void onActivityDestroy(Activity activity) {
        // Unlike the other hooks, this one runs when either banners or interstitials are enabled.
        if (config.adTypes.isEnabled(AdConfig.AdType.Banner) || config.adTypes.isEnabled(AdConfig.AdType.Interstitial)) {
            for (AdProvider provider : config.lifecycleProviders) {
                provider.show(activity, "");
            }
        }

        // Banners are matched to the activity by reference, and a cleared weak reference yields
        // null, so it matches no live activity. The pairs stay in activeBanners afterwards.
        for (WeakPair<AdBannerView> wp : activeBanners) {
            Activity ac = wp.activityRef.get();
            if (ac == activity) {
                AdBannerView abv = wp.targetRef.get();
                if (abv != null)
                    abv.setDestroyed(true);
            }
        }
    }

    /**
     * Is throttled by lastInterstitialLoad with <=, so a call exactly interval ms after the last
     * one is ignored. The timestamp is updated even when no provider succeeds, and the loop stops
     * at the first preload provider whose tryShow returns true.
     */
    public void preloadInterstitial(Activity activity, String placementId) {
        if (!config.adTypes.isEnabled(AdConfig.AdType.Interstitial)
                || SystemClock.elapsedRealtime() - lastInterstitialLoad <= config.interstitialInterval)
            return;

        lastInterstitialLoad = SystemClock.elapsedRealtime();
        for (AdProvider provider : config.preloadProviders) {
            if (provider.tryShow(activity, placementId)) {
                return;
            }
        }
    }
}
