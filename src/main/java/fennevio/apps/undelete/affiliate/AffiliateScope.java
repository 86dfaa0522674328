package fennevio.apps.undelete.affiliate;

import g.a.a.a.a_2;

public final class AffiliateScope extends a_2<AffiliateSteps> {
    /**
     * Package-private, so only code in this package can create this scope.
     */
    AffiliateScope() {}
}
