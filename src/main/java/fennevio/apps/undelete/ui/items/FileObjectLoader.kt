/*
 * Supplies thumbnails for a list of storage entries through the smoothie item loader, and builds
 * the list adapter that shows them. Smoothie asks `getItemParams` for the entry at a position and
 * checks `loadItemFromMemory` against the LRU cache. On a miss it calls `loadItem` off the UI
 * thread, then hands the drawable to `displayItem`, which sets it on the row's `ImageView`.
 * Decoding is chosen by file type: images are decoded directly, file categories 2 and 4 go through
 * a shared `MediaMetadataRetriever` on an IO executor, and EPUBs use their cover. The type icon is
 * the fallback. `FileObjectAdapter` shares the loader's cache, so a row shows a cached thumbnail
 * at once and otherwise the icon.
 */
package fennevio.apps.undelete.ui.items

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.base.ThumbnailView
import fennevio.apps.undelete.ui.fragments.FileListFragment.TintedDrawable
import fennevio.apps.undelete.util.BitmapUtils
import tiny.lib.misc.app.ExViewHolder
import android.util.LruCache as MemoryCache
import tiny.lib.support.LogUtils
import tiny.lib.support.SizeUtils
import tiny.lib.support.android.async.BackgroundExecutor
import java.util.Formatter
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import net.sf.jazzlib.ZipFile
import net.archive.zip.EntryZipFile
import nl.siegmann.epublib.epub.EpubReader

/**
 * Owns the single thumbnail cache and hands the same instance to every adapter made by
 * `createAdapter`.
 */
class FileObjectLoader (private val context: Context) : org.lucasr.smoothie.SimpleItemLoader<StorageEntry, Drawable>() {
    /**
     * Finds the row's views once. `getView` and `bindThumbnail` both recover it from a row view
     * via `ExViewHolder.getHolder`.
     */
    class ViewHolder (root: View): ExViewHolder(root) {
        val thumbnail = findView<View>(R.id.imagePanel) as ThumbnailView
        val image = findView<View>(R.id.image) as ImageView
        val name = findView<View>(R.id.name) as TextView
        val size = findView<View>(R.id.size) as TextView
        val advanced = findView<View>(R.id.advanced) as TextView
        private val debugInfo = findView<View>(R.id.debugInfo) as TextView
    }

    class FileObjectAdapter (context: Context,
                             private val cache: MemoryCache<StorageEntry, Drawable>,
                             public val volume: VolumeInfo?,
                             private val objects: List<StorageEntry>,
                             private val clicker: (Int) -> Unit,
                             private val previewOnClick: Boolean)
            : ArrayAdapter<StorageEntry>(context, 0, objects) {

        /**
         * Opens `PreviewActivity` for the clicked entry, passing the adapter's volume.
         */
        private class FileClickListener(private val item: StorageEntry,
                                        private val adapter: FileObjectAdapter,
                                        private val holder: ViewHolder) : View.OnClickListener {
            override fun onClick(view: View) {
                adapter.getContext().startActivity(PreviewActivity.intentFactory.createIntent(item, adapter.volume, false))
            }
        }

        /**
         * `sizeFormatter` writes into this builder. Both builders are shared by all rows and are
         * cleared before each row is formatted.
         */
        private val sizeBuilder = StringBuilder(100)
        private val inflater = LayoutInflater.from(context)
        private val sizeFormatter = Formatter(sizeBuilder)
        private val detailBuilder = StringBuilder(50)
        private val sizePrefix = context.getString(R.string.fileSizePrefix)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuse the holder attached to a recycled view, otherwise inflate a new row
            val holder =
                    (if (convertView == null) null
                    else ExViewHolder.getHolder(convertView) as ViewHolder?) ?:
                            ViewHolder(inflater.inflate(R.layout.file_object_list_item, parent, false)!!)

            val item = getItem(position)
            if (item == null) return holder.itemView

            holder.name.text = item.computeDisplayName()
            holder.thumbnail.item = item
            holder.thumbnail.volume = volume

            if (previewOnClick) {
                // A new listener is set on every bind because a recycled row may still carry the
                // previous entry's listener.
                holder.thumbnail.setOnClickListener(FileClickListener(item, this, holder))
            } else {
                // Preview is off, so click handling and the foreground are cleared rather than
                // left from an earlier configuration.
                holder.thumbnail.isClickable = false
                holder.thumbnail.foreground = null
            }

            sizeBuilder.setLength(0)
            detailBuilder.setLength(0)

            holder.size.text = sizePrefix + " " + BitmapUtils.formatFileSize(context, sizeFormatter, item.size, false)

            // Only the first searchable attribute key is shown. With none, the line is hidden, so
            // a recycled row never keeps another entry's metadata.
            val metaTag = item.attributes.keys.firstOrNull { it.searchable }

            if (metaTag == null) {
                holder.advanced.setVisibility(View.GONE)
            } else {
                holder.advanced.setVisibility(View.VISIBLE)
                holder.advanced.text = holder.itemView.context.getString(item.attributes.getTitleRes(metaTag)) + ": " + item.attributes.getDisplayValue(metaTag)
            }

            // Rows are recycled, so this always resets the image. A cache miss shows the type's
            // icon until the thumbnail loads, instead of the previous item's thumbnail.
            holder.image.setImageDrawable(cache.get(item) ?: typeIcon(context, item))
            return holder.itemView
        }

        /**
         * The id comes from the entry's flags; a null entry gets -1.
         */
        override fun getItemId(position: Int) = getItem(position)?.flags?.toLong() ?: -1L

        override fun hasStableIds() = true
    }

    companion object {
        /**
         * The type's icon in the thumbnails' colour. It is mutated before tinting, so the filter
         * applies only to this copy; SRC_ATOP keeps the icon's alpha, so only its shape is recolored.
         */
        fun typeIcon(context: Context, item: StorageEntry): Drawable =
                TintedDrawable(context.resources.getDrawable(item.fileType.thumbResId).mutate().apply {
                    setColorFilter(PorterDuffColorFilter(context.resources.getColor(R.color.thumbnails_color), PorterDuff.Mode.SRC_ATOP))
                })
    }

    // Limited to 30% of the maximum heap size
    class ThumbnailCache : MemoryCache<StorageEntry, Drawable>(Math.round(Runtime.getRuntime().maxMemory() * 0.3F)) {
        /**
         * Bitmaps are charged their byte size, rowBytes × height, to match the byte budget. For
         * example, a 100×100 ARGB_8888 bitmap costs 400 × 100 = 40000. Any other drawable, such as
         * a tinted type icon, costs 1.
         */
        override fun sizeOf(key: StorageEntry?, value: Drawable?): Int {
            return when (value) {
                is BitmapDrawable -> (value.bitmap?.rowBytes ?: 0) * (value.bitmap?.height ?: 0)
                else -> 1
            }
        }
    }

    /**
     * Runs on the IO executor. It leaves its drawable in the shared `Ref`, which `loadThumbnail`
     * reads after `get()` returns.
     */
    private class EmbeddedThumbnailTask (private val entry: StorageEntry,
                                         private val result: Ref.ObjectRef<Drawable>,
                                         private val loader: FileObjectLoader,
                                         private val requestedEntry: StorageEntry) : Runnable {
        override fun run () {
            try {
                val fd = entry.openFile()
                // Uses the loader's one lazily created retriever.
                loader.mmr.setDataSource(fd.fileDescriptor)

                // Embedded artwork is tried first. Then `getFrameAtTime()` with no time is tried,
                // then the frame at time 0. If all three are null, the `Ref` stays null and the
                // caller falls back to the icon.
                val data = loader.mmr.embeddedPicture

                if (data != null) {
                    val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    result.element = BitmapDrawable(bitmap)
                } else {
                    var bitmap = loader.mmr.getFrameAtTime();

                    if (bitmap != null) {
                        result.element = BitmapDrawable(bitmap)
                    } else {
                        bitmap = loader.mmr.getFrameAtTime(0)
                        if (bitmap != null) {
                            result.element = BitmapDrawable(bitmap)
                        }
                    }
                }

                fd.close()
            } catch (e: Exception) {
                // Failures are logged and swallowed, leaving the result null.
                LogUtils.logWarning(loader, "Error", e)
            }
        }
    }

    /**
     * A no-op default for the `clicker` parameter of `createAdapter`.
     */
    private object DefaultClicker : (Int) -> Unit {
        override fun invoke(p1: Int) {}
    }

    private val cache = ThumbnailCache()
    /**
     * Created only when the first embedded thumbnail is needed.
     */
    val mmr by lazy { MediaMetadataRetriever() }
    private val executor: ExecutorService = BackgroundExecutor.getInstance().io()

    override fun getItemParams(adapter: Adapter?, position: Int) = getFileObjectAt(adapter, position)

    /**
     * The cast assumes the adapter holds `StorageEntry` items at every position.
     */
    private fun getFileObjectAt(adapter: Adapter?, position: Int) = adapter?.getItem(position) as StorageEntry

    override fun loadItemFromMemory(item: StorageEntry?) = getCachedThumbnail(item)

    override fun displayItem(view: View?, thumbData: Drawable?, fromLoader: Boolean) {
        bindThumbnail(view, thumbData, fromLoader)
    }

    override fun loadItem(item: StorageEntry?) = loadThumbnail(item)

    private fun getCachedThumbnail(item: StorageEntry?) = cache.get(item)

    /**
     * Picks a decoder by file type, falls back to the type icon, and caches whatever it ends with.
     * A null item returns null without touching the cache.
     */
    private fun loadThumbnail(item: StorageEntry?): Drawable? {
        if (item == null) return null

        var result = Ref.ObjectRef<Drawable>()
        result.element = null

        when {
            item.fileType.category == 1 ->
                BitmapUtils.decodeFromFile(item, SizeUtils.formatCount(40), SizeUtils.formatCount(40))
                        ?.let { result.element = BitmapDrawable(it) }

            // Blocks the calling loader thread until the task finishes, so the `Ref` has been
            // written before it is read below.
            item.fileType.category == 2 || item.fileType.category == 4 ->
                executor.submit( EmbeddedThumbnailTask(item, result, this, item) ).get()

            item.fileType == FileType.APK -> {
                // APK files get the generic type icon
            }

            item.fileType == FileType.EPUB -> {
                val fd = item.openFile()
                try {
                    // Reads the EPUB through an `EntryZipFile` over the entry. The descriptor
                    // opened above is closed in `finally`, whether or not reading succeeds.
                    val book = EpubReader().readEpub(EntryZipFile(item, "some_epub.epub", false) as ZipFile, "UTF-8")
                    val cover = book.coverImage

                    if (cover != null) {
                        val bitmap = BitmapUtils.decodeFromBytes(cover.data, item,
                                SizeUtils.formatCount(40),
                                SizeUtils.formatCount(40))

                        if (bitmap != null) {
                            result.element = BitmapDrawable(bitmap)
                        }
                    }

                } catch (e: Throwable) {
                    // Any `Throwable`, errors included, is logged at info level, and the icon
                    // fallback below applies.
                    LogUtils.logInfo(this, "decodeThumbnail", e)
                } finally {
                    fd.close()
                }
            }
        }

        // After this, a non-null item never yields null. The icon is cached too, so later
        // `loadItemFromMemory` calls return it and decoding is not retried until that entry is
        // evicted.
        if (result.element == null) {
            result.element = typeIcon(context, item)
        }

        result.element?.let { cache.put(item, it) }

        return result.element
    }

    private fun bindThumbnail(view: View?, thumbData: Drawable?, fromLoader: Boolean) {
        if (view == null) return
        val holder = ExViewHolder.getHolder(view) as ViewHolder
        // Skips the set when the view already shows this drawable, avoiding a redundant update of
        // the `ImageView`.
        if (holder.image.getDrawable() != thumbData) {
            holder.image.setImageDrawable(thumbData)
        }
    }

    @JvmOverloads
    fun createAdapter(objects: List<StorageEntry>, volume: VolumeInfo? = null, clicker: (Int) -> Unit = DefaultClicker): FileObjectAdapter =
            FileObjectAdapter(context, cache, volume, objects, clicker, false)
}
