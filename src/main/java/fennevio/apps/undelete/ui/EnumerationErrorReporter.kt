/*
 * Reports an enumeration error as an analytics custom event that carries the device's su version
 * and SELinux mode. The passed task is not used.
 */
package fennevio.apps.undelete.ui

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import tiny.lib.root.ipc.RootInfo
import tiny.lib.support.WeakTask

internal object EnumerationErrorReporter: (WeakTask<WizardActivity>) -> Unit {
    override fun invoke(weakTask: WeakTask<WizardActivity>) {
        // Any Throwable from the root queries or from analytics is caught and dropped, so
        // reporting never throws to the caller.
        try {
            val suVer = RootInfo.getSuVersion()
            val seLinux = RootInfo.getSelinuxMode()

            Answers.getInstance().let {
                it.logCustom(CustomEvent("EnumerationError")
                   .putCustomAttribute("Su", suVer)
                   .putCustomAttribute("SeLinux", seLinux)
                   .putCustomAttribute("Su_SeLinux", "$suVer/$seLinux")
                )
            }
        } catch (ex: Throwable) {
        }
    }
}
