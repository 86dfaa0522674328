/*
 * Passes the imageScan string resource to the builder's setNextTextRes. This is the same single
 * call that ImageScanStepConfigurer makes.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object ImageScanAltStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    override fun invoke(builder: Wizard.Builder) {
        builder.setNextTextRes(R.string.imageScan)
    }
}
