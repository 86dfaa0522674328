/*
 * Passes the tryAgain string resource to the builder's setNextTextRes and makes no other builder
 * calls.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RetryStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    override fun invoke(builder: Wizard.Builder) {
        builder.setNextTextRes(R.string.tryAgain)
    }
}
