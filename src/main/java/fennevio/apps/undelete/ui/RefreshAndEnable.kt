/*
 * Tells the captured volume adapter its data changed, then disables next on the wizard builder
 * while making both back and next visible.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal class RefreshAndEnable(private val adapter: WizardActivity.VolumeAdapter) : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

    public override fun invoke(builder: Wizard.Builder) {
        adapter.notifyDataSetChanged()
        builder.setNextEnabled(false)
        builder.setBackVisible(true)
        builder.setNextVisible(true)
    }
}
