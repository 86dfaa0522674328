/*
 * Sets the title and text resources for the root-test step on a wizard builder, with no help entry
 * or button changes.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RootTestStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  override fun invoke(builder: Wizard.Builder) {
    builder.setTitleRes(R.string.wizardRootTestTitle)
    builder.setTextRes(R.string.wizardRootTestText)
  }
}
