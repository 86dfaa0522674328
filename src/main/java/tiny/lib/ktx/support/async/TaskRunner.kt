package tiny.lib.ktx.support.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/** Runs tasks on the main thread and hands back their futures; inline when already there. */
class TaskRunner(private val handler: Handler) {
    fun submit(task: () -> Any?): Future<Any?> {
        val future = FutureTask<Any?> { task() }
        if (Looper.myLooper() == handler.looper) future.run() else handler.post(future)
        return future
    }

    companion object {
        @JvmStatic
        val default: TaskRunner by lazy { TaskRunner(Handler(Looper.getMainLooper())) }
    }
}
