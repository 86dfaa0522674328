package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object NextStepConfigurer : Lambda<Unit>(2), Function2<Wizard.Builder, VolumeInfo, Unit> {

  /**
   * Always advances to stepRestoreType, whatever volume is passed in.
   */
  override fun invoke(builder: Wizard.Builder, it: VolumeInfo) {
    builder.goTo(WizardActivity.getStepRestoreType())
  }
}
