package fennevio.apps.undelete.ui.fragments.base

import android.os.Handler
import android.support.v4.app.Fragment
import android.view.View
import fennevio.apps.undelete.ui.base.PagedRecyclerAdapter
import fennevio.apps.undelete.ui.base.SelectableViewHolder

/** Places ad rows between the pages of a list: the adapter's headers. */
interface NativeAdsController {
    /** The handler ads are delivered on; setting it starts loading. */
    var handler: Handler?

    fun bindHeader(holder: SelectableViewHolder, position: Int)

    /** A header row's holder: selectable, as PagedRecyclerAdapter tells headers apart by that. */
    fun getTestViewHolder(view: View): SelectableViewHolder = object : SelectableViewHolder(view, true) {}

    fun destroy()
}

/**
 * The found-files list's ad rows. The native ad network (StartApp, a stand-in) serves no native
 * ads, so the adapter keeps no header rows and nothing is bound.
 */
class ListNativeAdsController(fragment: Fragment, private val adapter: PagedRecyclerAdapter<*, *>) : NativeAdsController {
    override var handler: Handler? = null

    override fun bindHeader(holder: SelectableViewHolder, position: Int) {}

    override fun destroy() = adapter.setHeaderCount(0)
}
