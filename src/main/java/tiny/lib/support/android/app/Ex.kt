package tiny.lib.support.android.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import tiny.lib.misc.AppContext
import tiny.lib.support.android.async.BackgroundExecutor

/** The application context as an object, with the app's executors; TinyApplication attaches it. */
@SuppressLint("StaticFieldLeak")
object Ex : ContextWrapper(null) {
    fun attach(base: Context) {
        if (baseContext == null) attachBaseContext(base)
    }

    fun executors() = BackgroundExecutor.getInstance()

    fun checkMainThread() = check(Thread.currentThread() === AppContext.getMainThread()) { "Not on the main thread" }
}
