/*
 * Delegates entirely to WelcomeTextConfigurer, so the welcome step gets only its title and text
 * resources.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object WelcomeStepConfigurer : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  override fun invoke(builder: Wizard.Builder) {
    WelcomeTextConfigurer(builder)
  }
}
