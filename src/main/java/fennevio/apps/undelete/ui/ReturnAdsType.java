package fennevio.apps.undelete.ui;

import g.a.a.a.a_2;

import tiny.lib.ad.AdInjector;

// Captures the generic type used to look up the ad injector.
public final class ReturnAdsType extends a_2<AdInjector> {
    /**
     * Package-private, so only code in this package creates it.
     */
    ReturnAdsType() {
    }
}
