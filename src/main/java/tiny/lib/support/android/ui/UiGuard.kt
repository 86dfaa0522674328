package tiny.lib.support.android.ui

import tiny.lib.log.Log2
import tiny.lib.misc.AppContext
import tiny.lib.ui.dialogs.alert.AlertDialogs

/** Checks made before touching views or showing dialogs. */
object UiGuard {
    /** Logs a view change requested off the main thread; the caller then posts it there. */
    @JvmStatic
    fun check() {
        if (Log2.DEBUG && Thread.currentThread() !== AppContext.uiThread()) Log2.debug("UiGuard", "View change off the main thread")
    }

    @JvmStatic
    fun beforeDialog() = AlertDialogs.prepare()
}
