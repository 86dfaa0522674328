/*
 * Sets the root-success title and text resources on a wizard builder. RootResultStepConfigurer
 * calls it after marking its path.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RootSuccessStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  override fun invoke(builder: Wizard.Builder) {
    builder.setTitleRes(R.string.wizardSuccessTitle)
    builder.setTextRes(R.string.wizardRootSuccessText)
  }
}
