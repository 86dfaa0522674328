package fennevio.apps.undelete.ui.base

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo

/** The frame of a row's thumbnail, holding the found file it shows and the volume it was found on. */
class ThumbnailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var item: StorageEntry? = null
    var volume: VolumeInfo? = null
}
