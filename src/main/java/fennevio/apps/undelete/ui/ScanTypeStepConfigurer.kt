/*
 * Configures a wizard builder for the scan-type step. It sets the title and text resources, plus a
 * help entry given as a title resource and a body resource.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object ScanTypeStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    override fun invoke(builder: Wizard.Builder) {
        builder.setTitleRes(R.string.wizardTitleScanType)
        builder.setTextRes(R.string.wizardScanType)
        builder.setHelp(R.string.helpScanTypeScreenTitle, R.string.helpScanTypeScreen)
    }
}
