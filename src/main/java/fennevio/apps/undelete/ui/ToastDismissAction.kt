package fennevio.apps.undelete.ui

import fennevio.apps.undelete.util.FileRecoveryManager

internal object ToastDismissAction: () -> Unit {
    override fun invoke() {
        // Stops the shared recovery manager's scan every time this runs.
        FileRecoveryManager.instance.cancelScan()
    }
}
