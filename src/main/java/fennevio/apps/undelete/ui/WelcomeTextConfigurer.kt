/*
 * Sets the welcome title and text resources on a wizard builder. WelcomeStepConfigurer calls it as
 * its whole body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object WelcomeTextConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    override fun invoke(builder: Wizard.Builder) {
        builder.setTitleRes(R.string.wizardWelcomeTitle)
        builder.setTextRes(R.string.wizardWelcomeText)
    }
}
