package fennevio.apps.undelete.ui.base

import tiny.lib.misc.AppContext
import tiny.lib.misc.app.ExKtFragment
import tiny.lib.support.android.async.BackgroundExecutor

/** The fragment that does a JobActivity's work: it hears when the screen goes to the background and may hold Back. */
abstract class JobFragment : ExKtFragment() {
    open fun onStateChanged(state: JobActivity.VisibilityState) {}

    /** Whether Back may leave the screen now. */
    open fun canGoBack() = true

    val hostActivity: JobActivity?
        get() = activity as? JobActivity

    /** What the fragment's job is and how it reports; setupJob fills it in and starts the job. */
    inner class JobContext {
        var showProgress = true
        var onComplete: () -> Unit = {}
        var job: () -> Unit = {}
        var notifications: NotificationBuilders? = null
            private set

        fun configureNotification(init: NotificationBuilders.() -> Unit) {
            notifications = NotificationBuilders(context!!, init)
        }
    }

    /** Runs the job in the background with the screen kept on; onComplete follows on the main thread. */
    fun setupJob(setup: JobContext.() -> Unit) {
        val job = JobContext().apply(setup)
        hostActivity?.acquireWakeLock()
        BackgroundExecutor.getInstance().execute {
            try {
                job.job()
            } finally {
                AppContext.post {
                    hostActivity?.releaseWakeLock()
                    job.onComplete()
                }
            }
        }
    }
}
