/*
 * Type token that keys the AffiliateSteps singleton in Injekt registration.
 */
package fennevio.apps.undelete.affiliate;

import uy.kohesive.injekt.api.FullTypeReference;

public final class AffiliateScope extends FullTypeReference<AffiliateSteps> {
    AffiliateScope() {}
}
