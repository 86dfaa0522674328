/*
 * Looks up the TextView with id title in the captured item view on each call. It throws
 * NullPointerException if the view has none.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.TextView
import fennevio.apps.undelete.R
import kotlin.jvm.internal.Lambda

internal class TitleViewFinder(private val itemView: View) : Lambda<TextView>(0), Function0<TextView> {

  public override fun invoke(): TextView {
    return itemView.findViewById<TextView>(R.id.title)!!
  }
}
