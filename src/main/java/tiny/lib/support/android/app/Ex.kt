package tiny.lib.support.android.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import tiny.lib.misc.AppContext
import java.util.concurrent.Future
import tiny.lib.ktx.support.async.TaskRunner
import tiny.lib.support.android.async.BackgroundExecutor
import tiny.lib.ui.dialogs.alert.AlertDialogs

/** The application context as an object, with the app's executors; TinyApplication attaches it. */
@SuppressLint("StaticFieldLeak")
object Ex : ContextWrapper(null) {
    /** The same object, as Java callers name it. */
    @JvmField
    val app = this

    fun attach(base: Context) {
        if (baseContext == null) attachBaseContext(base)
    }

    fun executors() = BackgroundExecutor.getInstance()

    fun getExecutor() = Tasks

    /** Readies the dialog helpers to show on the activity in front. */
    fun ensureReady() = AlertDialogs.prepare()

    /** submit runs a task on the main thread (at once when already there); post runs one in the background. */
    object Tasks {
        fun submit(task: () -> Unit): Future<Any?> = TaskRunner.default.submit(task)

        fun post(task: () -> Unit) = BackgroundExecutor.getInstance().execute { task() }
    }

    fun checkMainThread() = check(Thread.currentThread() === AppContext.getMainThread()) { "Not on the main thread" }
}
