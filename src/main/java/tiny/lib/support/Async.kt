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

/** Java's form of doAsync, as Kotlin's default arguments have it: bit 1 of mask leaves onError out. */
fun <T> doAsync(receiver: T, onError: ((Throwable) -> Unit)?, task: (WeakTask<T>) -> Any?, mask: Int, marker: Any?): Future<*> =
        receiver.doAsync(if (mask and 1 != 0) null else onError, task)
