/*
 * Takes a wizard builder and a volume, ignores the volume, and moves the builder's wizard forward
 * one step.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.base.wizard.Wizard

internal object DismissAction : (Wizard.Builder, VolumeInfo) -> Unit {
    override fun invoke(w: Wizard.Builder, volumeInfo: VolumeInfo) {
        w.wizard.next()
    }
}
