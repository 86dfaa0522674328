package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RootResultStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  /**
   * Sets the step marker to stepNone before swapping in the success content.
   */
  override fun invoke(builder: Wizard.Builder) {
    builder.setStep(WizardActivity.stepNone)
    builder.setContent(RootSuccessStepConfigurer)
  }
}
