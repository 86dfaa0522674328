@file:JvmName("ViewBinder")

package tiny.lib.misc.app

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds a view of the activity's content (or a fragment's view), found on first use by id, or by the property's name. */
fun <T : View> Activity.bindView(id: Int? = null): ReadOnlyProperty<Activity, T> = bound(id, { it }) { activity, viewId -> activity.findViewById<T>(viewId) }

fun <T : View> Fragment.bindView(id: Int? = null): ReadOnlyProperty<Fragment, T> = bound(id, { it.activity!! }) { fragment, viewId -> fragment.view!!.findViewById<T>(viewId) }

private fun <R : Any, T : View> bound(id: Int?, context: (R) -> Context, find: (R, Int) -> T?) = object : ReadOnlyProperty<R, T> {
    private var view: T? = null

    override fun getValue(thisRef: R, property: KProperty<*>): T = view ?: find(thisRef,
            id ?: context(thisRef).let { it.resources.getIdentifier(property.name, "id", it.packageName) })!!.also { view = it }
}

/** Java's forms of bindView, as Kotlin's default arguments have them: bit 1 of mask leaves the id out. */
fun <T : View> bindView(activity: Activity, id: Int?, mask: Int, marker: Any?): ReadOnlyProperty<Activity, T> = activity.bindView(if (mask and 1 != 0) null else id)

fun <T : View> bindView(fragment: Fragment, id: Int?, mask: Int, marker: Any?): ReadOnlyProperty<Fragment, T> = fragment.bindView(if (mask and 1 != 0) null else id)
