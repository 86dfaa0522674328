/*
 * Reads the su version and SELinux mode from RootInfo and logs them as an Answers custom event
 * named EnumerationSuccess.
 */
package fennevio.apps.undelete.ui

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import kotlin.jvm.internal.Lambda
import tiny.lib.root.ipc.RootInfo
import tiny.lib.support.WeakTask

internal object AnswersEnumerationLogger : Lambda<Unit>(1), Function1<WeakTask<WizardActivity>, Unit> {

    override fun invoke(receiver: WeakTask<WizardActivity>) {
        // Any Throwable from the root queries or from logging is caught here, so this call never
        // throws.
        try {
            val su = RootInfo.getSuVersion()
            val seLinux = RootInfo.getSelinuxMode()
            // The third attribute joins the two values with a slash: su "A" and mode "B" give
            // "A/B".
            Answers.getInstance().logCustom(CustomEvent("EnumerationSuccess").putCustomAttribute("Su", su).putCustomAttribute("SeLinux", seLinux).putCustomAttribute("Su_SeLinux", su + '/' + seLinux))
        } catch (ignored: Throwable) {
            // analytics failures must not affect the wizard
        }

    }
}
