@file:JvmName("Async")

package tiny.lib.support

import java.lang.ref.WeakReference
import java.util.concurrent.Future
import tiny.lib.support.android.async.BackgroundExecutor

/**
 * Runs task in the background with a weak hold on this; task hands results to the main thread
 * through WeakTask.submit, which skips them once this is gone. Errors go to onError.
 */
fun <T> T.doAsync(onError: ((Throwable) -> Unit)? = null, task: WeakTask<T>.() -> Any?): Future<*> {
    val weakTask = WeakTask(WeakReference(this))
    return BackgroundExecutor.getInstance().io().submit {
        try {
            weakTask.task()
        } catch (e: Throwable) {
            onError?.invoke(e) ?: LogUtils.logError(this as Any, "doAsync", e)
        }
    }
}
