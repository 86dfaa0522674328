/*
 * Shows one category of scan results as a paged, selectable list and runs shred, share and upload
 * actions on the selected entries. In onViewCreated the fragment wraps its tab's SortedList from
 * FileRecoveryManager in ItemsAdapter. It also registers a listener that passes the list's change
 * events on to the adapter, and onDestroyView removes that listener and destroys the ads
 * controller. Row clicks in FileViewHolder change the adapter's selection, and its selection
 * listener starts or finishes the contextual action mode. That mode's menu items take a copy of
 * the selection on the background executor, show an unlock dialog or shred confirmation, and then
 * run the work in the background.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.util.SortedList
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView

import com.futuremind.recyclerviewfastscroll.FastScroller
import com.squareup.picasso.Picasso
import com.startapp.android.publish.ads.nativead.StartAppNativeAd

import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.AdGate
import fennevio.apps.undelete.ui.base.RewardAdActivity
import fennevio.apps.undelete.ui.base.PagedRecyclerAdapter
import fennevio.apps.undelete.ui.base.SelectableViewHolder
import fennevio.apps.undelete.ui.base.ThumbnailView
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.ui.fragments.base.ListNativeAdsController
import fennevio.apps.undelete.ui.fragments.base.NativeAdsController
import fennevio.apps.undelete.ui.widgets.DividerDecoration
import fennevio.apps.undelete.util.BitmapUtils
import fennevio.apps.undelete.util.FileRecoveryManager

import java.util.Formatter

import kotlin.properties.Delegates

import tiny.lib.misc.AppContext
import tiny.lib.support.LogUtils
import tiny.lib.support.android.async.BackgroundExecutor
import tiny.lib.ui.dialogs.alert.Alert
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ExKtFragment
import tiny.lib.misc.app.bindView

/**
 * List screen for one result category; it also implements AdGate so the action methods can show
 * unlock dialogs through the shared helper.
 */
@ContentView(layout = "R.layout.file_list_fragment")
class FileListFragment : ExKtFragment(), AdGate {

    /**
     * Non-null only while the contextual bar is shown; the selection listener sets it, and it is
     * cleared when the selection empties or the mode is destroyed.
     */
    private var actionMode: ActionMode? = null
    private var volume: VolumeInfo? = null
    /**
     * Key into resultMap; onDestroyView uses the same value so the listener is removed from the
     * list it was added to.
     */
    private var tabIndex: Int = 0
    /**
     * Taken from the EXTRA_SHRED_FILES argument and passed on to the preview intent.
     */
    private var showHidden: Boolean = false

    /**
     * First visible row recorded just before the preview is launched; it is restored only when
     * that preview returns RESULT_OK.
     */
    private var selectedPosition: Int = 0
    /**
     * Kept so onDestroyView can remove exactly the instance that was registered.
     */
    private var resultsListener: FileRecoveryManager.ResultsListener? = null

    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // If the fragment has no activity, nothing is inflated, but true is still returned, so
            // the mode starts with an empty menu.
            activity?.getMenuInflater()?.inflate(R.menu.files_list_action_mode, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Return false if nothing is done
            mode?.setTitle(getString(R.string.cab_selected, adapter.selected.size.toString()))
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // Ids not listed here are ignored, yet the click is still reported as handled.
            when (item?.itemId) {
                R.id.menu_item_shred -> deleteSelected()
                R.id.menu_item_select_all -> selectAll()

                R.id.menu_item_save -> shareSelected()
                R.id.menu_item_upload_gdrive -> uploadToGdrive(this@FileListFragment.activity)
                R.id.menu_item_upload_dropbox -> uploadToDropbox(this@FileListFragment.activity)
            }

            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Clear any selection
            actionMode = null
            // actionMode is nulled first, so any selection callback this clear triggers finds no
            // mode left to finish.
            adapter.clearSelection()
        }
    }
    /**
     * Resolved from the inflated view, so these views are only usable after onCreateView.
     */
    protected val itemsView: RecyclerView by bindView()
    protected val fastScroller: FastScroller by bindView()
    /**
     * Reading this before onViewCreated assigns it throws IllegalStateException.
     */
    private var adapter: ItemsAdapter by Delegates.notNull()

    private var layoutManager: LinearLayoutManager by Delegates.notNull()

    /**
     * Built on first access with the adapter, so it must not be touched before the adapter is
     * assigned; the first access is the handler assignment in onViewCreated.
     */
    private val anController: NativeAdsController by lazy { ListNativeAdsController(this, adapter) }
    private val startappNativeAds by lazy { StartAppNativeAd(activity) }

    /**
     * Forwards to the shared AdGate helper, with this fragment passed as the owner.
     */
    override fun showUnlockDialog(activity: Activity, unlocked: Boolean, titleRes: Int, messageRes: Int, buyRes: Int, cancelRes: Int,
                                  rewardCallback: (() -> Unit) -> Unit, allowReward: Boolean, allowPurchase: Boolean, onPurchased: () -> Unit) =
            AdGate.UnlockDialogs.showUnlockDialog(this, activity, unlocked, titleRes, messageRes, buyRes, cancelRes, rewardCallback, allowReward, allowPurchase, onPurchased)

    companion object {
        // Bundle key for the tab index, used for both arguments and saved state; other classes can
        // read it but not change it.
        var categoryKey: String = "category"
            private set
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager = LinearLayoutManager(activity)
        itemsView.layoutManager = layoutManager
        itemsView.itemAnimator = null
        itemsView.addItemDecoration(DividerDecoration(view!!.context, null))

        // Arguments win: getInt returns 0 for a missing key, so saved state is consulted only when
        // there are no arguments. For example, arguments without the key give 0 even if the saved
        // state holds 3.
        tabIndex = arguments?.getInt(categoryKey) ?: savedInstanceState?.getInt(categoryKey, 0) ?: 0
        // getBoolean defaults to false, so the field's own value survives only when arguments are
        // null.
        showHidden = arguments?.getBoolean(ScanActivity.EXTRA_SHRED_FILES) ?: showHidden
        volume = arguments?.getParcelable(ScanActivity.EXTRA_VOLUME)

        // The pair's first element is the SortedList the adapter reads; the second holds the
        // change listeners registered below.
        adapter = ItemsAdapter(FileRecoveryManager.instance.resultMap.get(tabIndex).first).apply {
            setPageSize(10)
        }

        anController.handler = FileRecoveryManager.instance.handler

        // Registered before the adapter is attached, so no change made after this point is missed.
        FileRecoveryManager.instance.resultMap.get(tabIndex).second.addListener(object : FileRecoveryManager.ResultsListener {
            override fun onItemsChanged(index: Int, count: Int) {
                // Content indices from the results list are translated with toAdapterPosition,
                // since the paged adapter also holds header rows from the ads controller.
                adapter.notifyItemRangeChanged(adapter.toAdapterPosition(index), count)
            }

            override fun onItemsInserted(startIndex: Int, count: Int) {
                adapter.notifyItemRangeInserted(adapter.toAdapterPosition(startIndex), count)
            }

            override fun onItemMoved(fromIndex: Int, toIndex: Int) {
                // Moves and removals are posted to the main thread, unlike the two events above,
                // which notify on the caller's thread.
                AppContext.post { adapter.notifyItemMoved(adapter.toAdapterPosition(fromIndex), adapter.toAdapterPosition(toIndex)) }
            }

            override fun onItemsRemoved(startIndex: Int, count: Int) {
                AppContext.post { adapter.notifyItemRangeRemoved(adapter.toAdapterPosition(startIndex), count) }
            }
        }.also { resultsListener = it })
        itemsView.adapter = adapter
        // The fast scroller is attached only after the adapter, so it sees the real item count.
        fastScroller.setRecyclerView(itemsView)
    }

    /**
     * Does nothing when every entry is already selected. The types are taken from the current
     * selection before the prompt opens: with two JPEGs and one PDF selected, "same type" selects
     * every entry whose type is one of those two, and with nothing selected it selects nothing.
     */
    private fun selectAll() {
        if (adapter.selected.size != adapter.items.size()) {
            val types = hashSetOf<FileType>()
            adapter.selected.forEach {
                types.add(it.fileType)
            }

            Alert.Builder().run {
                setTitle(R.string.select_all)
                setMessage(R.string.select_all_prompt)

                setPositiveButton(R.string.all) {
                    (0..(adapter.items.size() - 1)).forEach {
                        adapter.setSelected(adapter.items.get(it), true, false)
                    }
                }

                setNegativeButton(R.string.same_type) {
                    (0..(adapter.items.size() - 1)).forEach {
                        with(adapter.items.get(it)) {
                            if (types.contains(fileType))
                                adapter.setSelected(this, true, false)
                        }
                        adapter.notifyDataSetChanged()
                    }
                }

                create().show()
            }
        }
    }

    /**
     * The block runs on the executor's thread. The dialog is shown directly if that is the main
     * thread; otherwise it is posted there.
     */
    fun shareSelected() = withSelectedFiles { files ->
        // result is not used
        files.all { it.fileType.category == 1 }
        if (Thread.currentThread() == AppContext.getMainThread()) {
            // The host activity must be a RewardAdActivity or this cast throws. Rewarded ads and
            // purchase are both allowed. The final callback attaches the files on the background
            // executor, and is skipped when the host is not a ScanActivity.
            showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                BackgroundExecutor.getInstance().execute {
                    (activity as? ScanActivity)?.attachFiles(files)
                }
            })
        } else {
            AppContext.post(Runnable {
                showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                    BackgroundExecutor.getInstance().execute {
                        (activity as? ScanActivity)?.attachFiles(files)
                    }
                })
            })
        }
    }

    /**
     * The visible position is read on the main thread, then the shred confirmation runs on the
     * background executor. Its completion callback scrolls back to the saved row; any exception is
     * logged instead of propagated.
     */
    fun deleteSelected() = withSelectedFiles { files ->
        if (Thread.currentThread() == AppContext.getMainThread()) {
            val position = layoutManager.findFirstVisibleItemPosition()
            BackgroundExecutor.getInstance().execute {
                try {
                    (activity as? ScanActivity)?.let { host ->
                        ShredWizard.Helper.confirmShred(host, files) {
                            // Posting keeps the scroll on the main thread, whatever thread
                            // confirmShred calls back on.
                            AppContext.post { layoutManager.scrollToPosition(position) }
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.logError(this@FileListFragment, "Error", e)
                }
            }
        } else {
            // Posted because the layout manager is read here and must be used on the main thread.
            AppContext.post(Runnable {
                val position = layoutManager.findFirstVisibleItemPosition()
                BackgroundExecutor.getInstance().execute {
                    try {
                        (activity as? ScanActivity)?.let { host ->
                            ShredWizard.Helper.confirmShred(host, files) {
                                AppContext.post { layoutManager.scrollToPosition(position) }
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.logError(this@FileListFragment, "Error", e)
                    }
                }
            })
        }
    }


    /**
     * Works like shareSelected, but uses the activity argument instead of the fragment's, and
     * sends the files to Dropbox through ScanActivity.
     */
    fun uploadToDropbox(activity: Activity) = withSelectedFiles { files ->
        // result is not used
        files.all { it.fileType.category == 1 }
        if (Thread.currentThread() == AppContext.getMainThread()) {
            showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                BackgroundExecutor.getInstance().execute {
                    (activity as? ScanActivity)?.restoreFilesToDropbox(files)
                }
            })
        } else {
            AppContext.post(Runnable {
                showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                    BackgroundExecutor.getInstance().execute {
                        (activity as? ScanActivity)?.restoreFilesToDropbox(files)
                    }
                })
            })
        }
    }

    /**
     * Works like uploadToDropbox, but calls restoreFiles, which the Google Drive menu item
     * triggers.
     */
    fun uploadToGdrive(activity: Activity) = withSelectedFiles { files ->
        // result is not used
        files.all { it.fileType.category == 1 }
        if (Thread.currentThread() == AppContext.getMainThread()) {
            showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                BackgroundExecutor.getInstance().execute {
                    (activity as? ScanActivity)?.restoreFiles(files)
                }
            })
        } else {
            AppContext.post(Runnable {
                showUnlockDialog(activity, false, R.string.restoreFiles, R.string.message_unlock_features_restore, R.string.buy, android.R.string.cancel,
                    (activity as RewardAdActivity)::showRewardedAd, true, true, {
                    BackgroundExecutor.getInstance().execute {
                        (activity as? ScanActivity)?.restoreFiles(files)
                    }
                })
            })
        }
    }

    /**
     * toList copies the selection, so the block works on a fixed list even if the user changes the
     * selection meanwhile.
     */
    fun withSelectedFiles(block: (List<StorageEntry>) -> Unit) {
        BackgroundExecutor.getInstance().execute { block(adapter.selected.toList()) }
    }

    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        when (requestCode) {
            // 32 is the request code FileViewHolder uses when it opens the preview.
            32 -> {
                if (responseCode == Activity.RESULT_OK)
                    layoutManager.scrollToPosition(selectedPosition)
            }
        }
        // Called for every request code, including the ones this fragment ignores.
        super.onActivityResult(requestCode, responseCode, data)
    }

    override fun onDestroyView() {
        // The ads controller is released while the view still exists, before the superclass tears
        // it down; the list stops telling this view's adapter of its changes.
        anController.destroy()
        resultsListener?.let { FileRecoveryManager.instance.resultMap.get(tabIndex).second.removeListener(it) }
        super.onDestroyView()
    }


    /**
     * Row holder for file entries; each view is looked up once, and a layout missing any of these
     * ids fails with a NullPointerException here.
     */
    inner class FileViewHolder(view: View) : SelectableViewHolder(view, false), View.OnClickListener {

        val imagePanel = view.findViewById<ThumbnailView>(R.id.imagePanel)!!
        val image = view.findViewById<ImageView>(R.id.image)!!
        val name = view.findViewById<TextView>(R.id.name)!!
        val size = view.findViewById<TextView>(R.id.size)!!
        val advanced = view.findViewById<TextView>(R.id.advanced)!!
        private val debugInfo = view.findViewById<TextView>(R.id.debugInfo)!!

        override fun onClick(view: View?) {
            try {
                // Toggle selection or make thumb full size
                when (view?.id) {
                    // adapterPosition counts ad header rows, so it is mapped back to a SortedList
                    // index before the entry is looked up.
                    R.id.mainItemView -> adapter.toggleSelected(adapter.items[adapter.toContentIndex(adapterPosition)])

                    R.id.imagePanel -> {
                        // Saved before leaving, so onActivityResult can restore the scroll
                        // position.
                        selectedPosition = layoutManager.findFirstVisibleItemPosition()
                        startActivityForResult(PreviewActivity.intentFactory.createIntent(adapter.items[adapter.toContentIndex(adapterPosition)], volume, showHidden), 32)
                    }
                }
            } catch (e: Exception) {
                LogUtils.logError(this@FileListFragment, "Error", e)
            }
        }

    }


    /**
     * Paged adapter over the SortedList. Content rows are FileViewHolder instances, and header
     * rows are created and bound by the ads controller.
     */
    inner class ItemsAdapter(val items: SortedList<StorageEntry>)
        : PagedRecyclerAdapter<StorageEntry, SelectableViewHolder>() {

        /**
         * Only real entries are counted here; header rows are added on top of this count.
         */
        override fun getContentCount() = this.items.size()

        /**
         * The same flags value also keys the thumbnail URI in bindContent.
         */
        override fun getContentId(realItemPosition: Int): Long {
            // With stable IDs enabled, this value must differ between entries, or RecyclerView
            // will treat two rows as one item: flags holds the entry's index in the results.
            return items[realItemPosition].flags.toLong()
        }

        /**
         * position is a content index, so it is used on items directly. Click listeners are set on
         * every bind because holders are recycled.
         */
        override fun bindContent(holder: SelectableViewHolder, position: Int) {
            if (holder is FileViewHolder) {
                // Load file_object info
                val item = items.get(position)
                val context = this@FileListFragment.context

                holder.itemView.setOnClickListener(holder)
                holder.imagePanel.setOnClickListener(holder)
                holder.name.text = item.computeDisplayName()
                holder.imagePanel.item = item
                holder.imagePanel.volume = volume

                // The checked state follows the adapter's selection; a row root that is not
                // Checkable is left alone.
                with(holder.itemView as? Checkable) { this?.isChecked = this@ItemsAdapter.isSelected(item) }
                // formatter appends into formatBuilder, so clearing it first keeps earlier sizes
                // from piling up in the text.
                formatBuilder.setLength(0)
                lineBuilder.setLength(0) //clears string builder from old info for reuse....

                holder.size.text = "$sizePrefix ${BitmapUtils.formatFileSize(context, formatter, item.size, false)}"

                // Only the first searchable attribute key is shown; without one, the advanced line
                // is hidden.
                val searchable = item.attributes.keys.find { it.searchable }
                holder.advanced.visibility = if (searchable != null) View.VISIBLE else View.GONE

                if (searchable != null) {
                    holder.advanced.text = "${context.getString(item.attributes.getTitleRes(searchable))}: ${item.attributes.getDisplayValue(searchable)}"
                }

                // mutate gives this row its own drawable state, so the colour filter does not tint
                // other users of the same resource. The result is null when resources are
                // unavailable.
                val defaultImage = context.resources?.getDrawable(item.fileType.thumbResId)?.mutate()?.let {
                    it.setColorFilter(thumbnailFilter)
                    TintedDrawable(it)
                }

                // The custom URI carries the entry's flags; the tinted type icon shows until the
                // image loads.
                picasso.load("undeleter://indices/${item.flags}")
                        .placeholder(defaultImage)
                        .into(holder.image)
            }
        }

        /**
         * Header rows are left entirely to the ads controller.
         */
        override fun bindHeader(holder: SelectableViewHolder, position: Int) {
            anController.bindHeader(holder, position)
        }

        override fun createContentHolder(parent: ViewGroup?, viewType: Int): SelectableViewHolder {
            return FileViewHolder(LayoutInflater.from(context).inflate(R.layout.file_object_list_item, parent, false))
        }

        override fun createHeaderHolder(parent: ViewGroup?): SelectableViewHolder {
            return anController.getTestViewHolder(LayoutInflater.from(context).inflate(R.layout.file_object_ad_view, parent, false))
        }

        /**
         * Initializers run in declaration order when the adapter is built, so the fragment must be
         * attached by then, or the !! on resources throws.
         */
        private val thumbnailColor = context.resources!!.getColor(R.color.thumbnails_color)
        private val thumbnailFilter = PorterDuffColorFilter(thumbnailColor, PorterDuff.Mode.SRC_ATOP)
        /**
         * Resolved lazily from Injekt by its full type on the first bind.
         */
        val picasso: Picasso by lazy { uy.kohesive.injekt.Injekt.getInstance(object : uy.kohesive.injekt.api.FullTypeReference<Picasso>() {}.type) as Picasso }
        private val formatBuilder = StringBuilder(100)
        private val inflater = LayoutInflater.from(context)
        /**
         * Writes into formatBuilder, which is why that builder is reset before each size is
         * formatted.
         */
        private val formatter = Formatter(formatBuilder)
        private val lineBuilder = StringBuilder(50)
        private val sizePrefix: String = context.getString(R.string.fileSizePrefix)

        /**
         * Stable IDs come from getContentId. The listener starts the action mode on the first
         * selection, finishes it when the count drops to 0, and updates the count in the title on
         * every change.
         */
        init {
            setHasStableIds(true)
            setSelectionListener {
                if (selected.size == 0) {
                    actionMode?.finish()
                    actionMode = null
                } else {
                    if (actionMode == null)
                        actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(actionModeCallback)
                }

                actionMode?.setTitle(getString(R.string.cab_selected, selected.size.toString()))
            }
        }

    }

    /**
     * Wraps the tinted icon as a single layer, or as an empty layer list when there is no
     * drawable, so the placeholder is never null.
     */
    class TintedDrawable(drawable: Drawable?) : LayerDrawable(if (drawable != null) arrayOf(drawable) else emptyArray())


}
