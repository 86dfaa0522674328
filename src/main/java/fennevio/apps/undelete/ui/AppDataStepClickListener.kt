package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal class AppDataStepClickListener(private val builder: Wizard.Builder) : View.OnClickListener {

  /**
   * Any click on the view jumps directly to stepAppData through the captured builder.
   */
  public override fun onClick(view: View) {
    builder.goTo(WizardActivity.getStepAppData())
  }
}
