package fennevio.apps.undelete.ui.base

import tiny.lib.misc.app.ExKtFragment

/** The fragment that does a JobActivity's work: it hears when the screen goes to the background and may hold Back. */
abstract class JobFragment : ExKtFragment() {
    open fun onStateChanged(state: JobActivity.VisibilityState) {}

    /** Whether Back may leave the screen now. */
    open fun canGoBack() = true
}
