package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.affiliate.AffiliateSteps;

import uy.kohesive.injekt.api.FullTypeReference;

// Captures the generic type used to look up the affiliate provider.
public final class AffiliateProviderType extends FullTypeReference<AffiliateSteps> {
    /**
     * Package-private, so only code in this package creates it.
     */
    AffiliateProviderType() {
    }
}
