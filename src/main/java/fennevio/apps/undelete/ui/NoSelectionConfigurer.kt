/*
 * Disables the wizard's next action, then registers AcceptAll as the goNextIf condition, which
 * passes for every builder.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object NoSelectionConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  override fun invoke(builder: Wizard.Builder) {
    builder.setNextEnabled(false)
    builder.goNextIf(AcceptAll)
  }
}
