package tiny.lib.ktx.support.async

import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import tiny.lib.misc.AppContext

/** Runs tasks on the main thread and hands back their futures; inline when already there. */
class TaskRunner {
    fun submit(task: () -> Any?): Future<Any?> {
        val future = FutureTask<Any?> { task() }
        AppContext.runOnUiThread(future)
        return future
    }

    companion object {
        @JvmStatic
        val default = TaskRunner()
    }
}
