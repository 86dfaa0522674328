/*
 * Sets the title and text resources of a wizard builder for the app-data list step. The text is
 * the same scan text that AppDataScanConfigurer uses.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object AppDataStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {
    override fun invoke(builder: Wizard.Builder) {
        builder.setTitleRes(R.string.wizardAppDataListTitle)
        builder.setTextRes(R.string.wizardAppDataScanText)
    }
}
