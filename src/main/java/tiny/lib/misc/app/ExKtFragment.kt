/*
 * Inflates the fragment's view from the layout that a @ContentView names. It checks the class
 * first and then each superclass, so the most derived annotated class wins, and it resolves the
 * "R.layout.name" text to an id at run time.
 */
package tiny.lib.misc.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.utils.StringResolver

/** A fragment that shows the layout its class's @ContentView names (the most derived one that names one). */
open class ExKtFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var type: Class<*>? = javaClass
        while (type != null) {
            val layout = type.getAnnotation(ContentView::class.java)
            if (layout != null) {
                val name = if (layout.value.isEmpty()) layout.layout else layout.value
                // The view is not attached here; the fragment manager adds the returned view to
                // container itself.
                return inflater.inflate(StringResolver.resolveId(context, name), container, false)
            }
            type = type.superclass
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
