/*
 * Fetches the AffiliateSteps instance from Injekt and returns it as Any. An anonymous
 * FullTypeReference subclass carries the generic type.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.affiliate.AffiliateSteps
import kotlin.jvm.internal.Lambda

object ObjectMapperProvider : Lambda<Any>(0), Function0<Any> {

    public override fun invoke(): Any {
        return uy.kohesive.injekt.Injekt.getInstance((object : uy.kohesive.injekt.api.FullTypeReference<AffiliateSteps>() {

        }).type)
    }
}
