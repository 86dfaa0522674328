/*
 * Configures a wizard builder for the storage step. It sets the title, the enumeration text and a
 * help entry with its own title and body resources.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object StorageStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  override fun invoke(builder: Wizard.Builder) {
    builder.setTitleRes(R.string.wizardStorageTitle)
    builder.setTextRes(R.string.wizardStorageEnumText)
    builder.setHelp(R.string.helpStorageScreenTitle, R.string.helpStorageScreen)
  }
}
