package fennevio.apps.undelete.ui;

import uy.kohesive.injekt.api.FullTypeReference;

import tiny.lib.ad.AdInjector;

// Captures the generic type used to look up the ad injector.
public final class ReturnAdsType extends FullTypeReference<AdInjector> {
    /**
     * Package-private, so only code in this package creates it.
     */
    ReturnAdsType() {
    }
}
