package tiny.lib.support.extensions.async

import android.preference.Preference
import tiny.lib.kt.ext.ex.ExThreadsExtension
import tiny.lib.misc.app.ExPreferenceDialogFragment
import java.util.concurrent.Executor
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Preference lookups for preference dialogs, and the main thread as an executor. */
object PrefDelegates {
    /** The main thread: runs each task there after the work under way, and applies the lines of its sink there in order. */
    object worker : Executor {
        private val handler = ExThreadsExtension.handler(null, null, 1, null)

        override fun execute(task: Runnable) {
            handler.post(task)
        }

        fun create() = this

        fun subscribe(delayMillis: Long, apply: (String) -> Unit) = ExThreadsExtension.Handler.dispatcher(handler, delayMillis, apply, 0, null)
    }

    /**
     * The dialog's preference whose key is the property's name; a required one must be there. The
     * preference first found is kept, so it stays reachable after it is taken off the screen.
     */
    fun <T : Preference> preference(required: Boolean = true) = object : ReadOnlyProperty<ExPreferenceDialogFragment, T> {
        private var found: Preference? = null

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: ExPreferenceDialogFragment, property: KProperty<*>): T =
                (found ?: thisRef.preferenceScreen.findPreference(property.name).also { found = it })
                        .also { check(it != null || !required) { property.name } } as T
    }
}

/** Hands the line to the sink, which applies it on the main thread. */
fun String.appendTo(sink: ExThreadsExtension.Handler.Dispatcher<String>) = sink.dispatch(this)
