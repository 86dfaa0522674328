@file:JvmName("ViewBinder")

package tiny.lib.misc.app

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds a view of the activity's content (or a fragment's view), found on first use by id, or by the property's name. */
fun <T : View> Activity.bindView(id: Int? = null): ReadOnlyProperty<Activity, T> = object : ReadOnlyProperty<Activity, T> {
    private var view: T? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): T = view ?: thisRef.findViewById<T>(
            id ?: thisRef.resources.getIdentifier(property.name, "id", thisRef.packageName))!!.also { view = it }
}

fun <T : View> Fragment.bindView(id: Int? = null): ReadOnlyProperty<Fragment, T> = object : ReadOnlyProperty<Fragment, T> {
    private var view: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T = view ?: thisRef.view!!.findViewById<T>(
            id ?: thisRef.resources.getIdentifier(property.name, "id", thisRef.activity!!.packageName))!!.also { view = it }
}
