package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object RootResultStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  /**
   * Marks the path from the welcome step to this one, then sets the success content.
   */
  override fun invoke(builder: Wizard.Builder) {
    builder.path(WizardActivity.getStepNone(), WizardActivity.getStepRootSuccess())
    RootSuccessStepConfigurer(builder)
  }
}
