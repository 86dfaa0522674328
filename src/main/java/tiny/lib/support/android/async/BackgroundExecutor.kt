package tiny.lib.support.android.async

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The app's background threads: a pool for I/O and one serial thread for ordered work. */
class BackgroundExecutor private constructor() : Executor {
    private val io: ExecutorService = Executors.newCachedThreadPool()
    private val serial: ExecutorService = Executors.newSingleThreadExecutor()

    override fun execute(command: Runnable) = io.execute(command)

    fun io(): ExecutorService = io

    fun serial(): ExecutorService = serial

    companion object {
        private val instance = BackgroundExecutor()

        @JvmStatic
        fun getInstance() = instance
    }
}
