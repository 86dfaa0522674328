/*
 * Sets the restore-type step's title and text resources on a wizard builder and makes no other
 * builder calls.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RestoreTypeStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    override fun invoke(builder: Wizard.Builder) {
        builder.setTitleRes(R.string.wizardTitleRestoreType)
        builder.setTextRes(R.string.wizardRestoreType)
    }
}
