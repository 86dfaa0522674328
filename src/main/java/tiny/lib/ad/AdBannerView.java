/*
 * State is the provider bound now and the destroyed flag. bindProvider loads through the new
 * provider with the banner type and placement id already set, so setBannerType and setPlacementId
 * must come before a bind. Providers call back onLoaded, onError or onFailed; a failure walks on
 * through the config's list, and the view is hidden when the list runs out.
 */
package tiny.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import tiny.lib.log.Log2;

/**
 * The container a banner shows in. It asks its bound provider for a banner and, when that fails,
 * the next enabled provider of the config in turn.
 */
public class AdBannerView extends LinearLayout {
    private final Activity activity;
    private final AdConfig config;
    private AdInjector.BannerType bannerType = AdInjector.BannerType.Banner;
    private String placementId;
    private AdProvider current;
    /**
     * Once this is true, bindProvider returns at once, so no failure can start another load.
     */
    private boolean destroyed;

    public AdBannerView(Context context, Activity activity, AdConfig config) {
        super(context);
        setOrientation(VERTICAL);
        this.activity = activity;
        this.config = config;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setBannerType(AdInjector.BannerType type) {
        bannerType = type;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
        // Only the provider is unbound; current keeps its value and the shown views stay.
        if (destroyed && current != null) current.unbindBanner(this);
    }

    public View getCurrentAdView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void bindProvider(AdProvider provider) {
        if (destroyed || provider == null) return;
        // Binding the provider already bound skips the unbind and keeps its views, then loads
        // again.
        if (current != null && current != provider) {
            current.unbindBanner(this);
            removeAllViews();
        }
        current = provider;
        provider.loadBanner(this, bannerType, placementId);
        provider.bindBanner(this);
    }

    public void bindPreferred(AdProvider provider) {
        if (provider != null) bindProvider(provider);
        else bindAny();
    }

    public void bindAny() {
        AdProvider next = nextAfter(null);
        if (next != null) bindProvider(next);
    }

    private AdProvider nextAfter(AdProvider provider) {
        List<AdProvider> list = config.providersFor(bannerType);
        // A null provider starts at 0, and so does one missing from the list, since indexOf gives
        // -1; with A, B and C where B is disabled, a failure of A returns C.
        for (int i = provider == null ? 0 : list.indexOf(provider) + 1; i < list.size(); i++) {
            if (list.get(i).isEnabled()) return list.get(i);
        }
        return null;
    }

    public void onLoaded(AdProvider provider) {
        setVisibility(VISIBLE);
    }

    public void onError(AdProvider provider, String error) {
        Log2.debug("AdBannerView", "Banner of %s failed: %s", provider, error);
        onFailed(provider);
    }

    public void onFailed(AdProvider provider) {
        AdProvider next = nextAfter(provider);
        // The search never wraps round to the start, so once the last enabled provider fails the
        // banner is hidden.
        if (next != null) bindProvider(next);
        else setVisibility(GONE);
    }
}
