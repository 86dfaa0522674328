/*
 * Looks up the ImageView with id icon in the captured item view on each call. It throws
 * NullPointerException if the view has none.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.ImageView
import fennevio.apps.undelete.R
import kotlin.jvm.internal.Lambda

internal class IconViewFinder(private val itemView: View) : Lambda<ImageView>(0), Function0<ImageView> {

    public override fun invoke(): ImageView {
        return itemView.findViewById<ImageView>(R.id.icon)!!
    }
}
