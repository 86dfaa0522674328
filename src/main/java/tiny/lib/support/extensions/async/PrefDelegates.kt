package tiny.lib.support.extensions.async

import android.os.Handler
import android.os.Looper
import android.preference.Preference
import tiny.lib.misc.app.ExPreferenceDialogFragment
import java.util.concurrent.Executor
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Preference lookups for preference dialogs, and the main thread as an executor. */
object PrefDelegates {
    /** Runs each task on the main thread, after the work under way there. */
    val worker = Executor { Handler(Looper.getMainLooper()).post(it) }

    /** The dialog's preference whose key is the property's name; a required one must be there. */
    fun <T : Preference> preference(required: Boolean = true) = object : ReadOnlyProperty<ExPreferenceDialogFragment, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: ExPreferenceDialogFragment, property: KProperty<*>): T =
                thisRef.preferenceScreen.findPreference(property.name).also { check(it != null || !required) { property.name } } as T
    }
}
