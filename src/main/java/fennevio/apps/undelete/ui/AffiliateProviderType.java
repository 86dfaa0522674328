package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.affiliate.AffiliateSteps;

import g.a.a.a.a_2;

// Captures the generic type used to look up the affiliate provider.
public final class AffiliateProviderType extends a_2<AffiliateSteps> {
    /**
     * Package-private, so only code in this package creates it.
     */
    AffiliateProviderType() {
    }
}
