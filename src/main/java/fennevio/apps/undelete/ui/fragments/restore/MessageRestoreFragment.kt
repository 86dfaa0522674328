/*
 * Collects message rows reported by a scan into groups and shows them as an expandable list in
 * which each group and each message can be checked. The checked messages can be exported to an
 * HTML file. Each found row goes through onCellFound into addCellIfNew, which adds it to an
 * existing group with the same key or creates a new group. onScanFinished then sorts a copy of the
 * groups and swaps it into the adapter. Selection state is kept in two places: each CellGroup's
 * isChecked and selectionMap, whose keys are positions in group.items, and adapter.selectedCells.
 * The holders and the action mode keep the two in step, and updateActionMode shows, retitles or
 * closes the contextual bar to match. Subclasses supply a message's number, date, key, display
 * name and folder.
 */
package fennevio.apps.undelete.ui.fragments.restore

import android.os.Bundle
import android.os.Environment
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.sqlite.Row as Cell
import fennevio.apps.undelete.ui.HtmlPreviewActivity
import fennevio.apps.undelete.ui.base.AdGate
import fennevio.apps.undelete.ui.base.RewardAdActivity
import fennevio.apps.undelete.ui.base.CellGroup
import fennevio.apps.undelete.ui.base.HitTestViewHolder
import fennevio.apps.undelete.ui.base.SelectableExpandableAdapter
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.HtmlWriter
import fennevio.apps.undelete.util.IntentKeys
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Comparator
import java.util.Formatter
import kotlin.properties.Delegates
import tiny.lib.support.android.app.Ex
import tiny.lib.kotlin.android.app.dialogs.TaskDialog
import tiny.lib.kotlin.android.app.dialogs.TaskDialogBuilder
import tiny.lib.extensions.android.runOnUi
import tiny.lib.log.Log2
import tiny.lib.support.IntentKt
import tiny.lib.support.LogUtils
import tiny.lib.support.ext.findView
import tiny.lib.support.ext.startActionMode
import tiny.lib.misc.app.bindView
import tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView

abstract class MessageRestoreFragment : BaseRestoreSupportFragment(), AdGate {
    /**
     * Passes this fragment and every argument straight on to AdGate.UnlockDialogs. The "more" row
     * in MessageHolder opens its unlock dialog through this method.
     */
    override fun showUnlockDialog(activity: android.app.Activity, unlocked: Boolean, titleRes: Int, messageRes: Int, buyRes: Int, cancelRes: Int,
                                  rewardCallback: (() -> Unit) -> Unit, allowReward: Boolean, allowPurchase: Boolean, onPurchased: () -> Unit) =
            AdGate.UnlockDialogs.showUnlockDialog(this, activity, unlocked, titleRes, messageRes, buyRes, cancelRes, rewardCallback, allowReward, allowPurchase, onPurchased)

    /**
     * Assigned in setItems. Delegates.notNull throws if this is read before onViewCreated has run.
     */
    protected var adapter: MessageExpandableItemAdapter by Delegates.notNull()
    protected val itemsView: SuperRecyclerView by bindView()

    /**
     * Created in onViewCreated from the saved instance state. setItems needs it to wrap the
     * adapter, so it must exist before setItems is called.
     */
    protected var itemManager: RecyclerViewExpandableItemManager by Delegates.notNull()
    protected var wrappedAdapter: RecyclerView.Adapter<*> by Delegates.notNull()
    protected var layoutManager: LinearLayoutManager by Delegates.notNull()

    /**
     * When false, and the user is not premium, a group with more than two messages shows only two
     * of them plus a "more" row. See getChildCount and onBindChildViewHolder.
     */
    protected open val isGrouped = true
    protected open val groupLayoutRes = R.layout.item_message_group
    protected open val childLayoutRes = R.layout.item_message_child

    /**
     * Non-null while the contextual bar is showing. The bar's destroy callback sets it back to
     * null, and onBackPressed checks it.
     */
    protected var actionMode: ActionMode? = null

    /** Set once "select all" has checked every message; the next "select all" clears them. */
    protected var selecting: Boolean = false

    protected val recyclerView: RecyclerView
        get() = itemsView.recyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        itemsView.hideProgress()
        itemsView.hideMoreProgress()

        // The manager must exist before setItems at the end of this method, because setItems wraps
        // the adapter with it.
        itemManager = RecyclerViewExpandableItemManager(savedInstanceState)
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        itemsView.setLayoutManager(layoutManager)

        itemsView.hideProgress()
        itemsView.hideMoreProgress()

        val animator = com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator()

        itemsView.recyclerView.itemAnimator = animator

        // The theme's list divider separates the rows.
        val array = activity.obtainStyledAttributes(null, intArrayOf(android.R.attr.listDivider))
        // The drawable is read before recycle() gives the TypedArray back; reading it afterwards
        // is not allowed.
        val drawable = array.getDrawable(0)
        array.recycle()

        recyclerView.setHasFixedSize(false)
        itemsView.addItemDecoration(com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(drawable, true))

        // Attached only after the layout manager, animator and divider are set on the list.
        itemManager.attachRecyclerView(itemsView.recyclerView)

        // Starts with an empty list so that adapter exists before the scan reports its first row.
        setItems(ArrayList())
    }

    /**
     * Sorts each group's messages by ascending date, then orders the groups by the date of their
     * last message, newest first. For example, a group with dates [5, 2] becomes [2, 5] and is
     * ranked by 5, so a group whose last date is 9 comes before it. items.last() throws on an
     * empty group. Groups made by addCellIfNew always start with one message, so they are never
     * empty.
     */
    protected open fun sortGroups(groups: MutableList<CellGroup>) {
        groups.forEach { group ->
            group.items.sortWith(Comparator { lhs, rhs ->
                getCellDate(lhs).compareTo(getCellDate(rhs))
            })
        }

        // Groups with the newest last message come first.
        groups.sortWith(Comparator { lhs, rhs ->
            getCellDate(rhs.items.last()).compareTo(getCellDate(lhs.items.last()))
        })
    }

    /**
     * Called with each row the scan finds. The number, key and display name are worked out on the
     * calling thread. .get() blocks the caller until the UI thread has added the row.
     */
    override fun onCellFound(cell: Cell) {
        val number = getCellNumber(cell)
        val key = getGroupKey(number)
        val displayName = getDisplayName(number)

        // The group is looked up before runOnUi runs. If no group matches, the current group
        // count becomes the new group's index.
        val group = adapter.items.asSequence().firstOrNull { it.key == key }

        runOnUi {
            // The groupIndex is read inside runOnUi. For example, with 3 groups already present, a
            // new group gets index 3, and getGroupId uses that index as the group's id.
            addCellIfNew(cell, adapter.items, group, adapter.items.size, number, key, displayName)
            adapter.notifyDataSetChanged()
        }.get()
    }

    override fun onScanFinished() {
        // Sorting happens on a copy, so adapter.items is replaced by a single assignment inside
        // runOnUi rather than reordered in place.
        val items = ArrayList(adapter.items)
        // The copy holds the same CellGroup objects. sortGroups therefore reorders each group's
        // own item list in place, and only the order of the groups themselves waits for the
        // assignment.
        sortGroups(items)
        runOnUi {
            adapter.items = items
            adapter.notifyDataSetChanged()
        }.get()
    }

    /**
     * Subclasses override this to inflate a different menu into the contextual bar.
     */
    protected open fun setMenu(menu: Menu) {
        activity.menuInflater.inflate(R.menu.message_restore_action_mode, menu)
    }

    /**
     * Handles three cases. If messages are selected and no bar is showing, it starts one. If
     * messages are selected and a bar is showing, it retitles the bar with the count. If nothing
     * is selected, it finishes the bar, and the destroy callback then clears all selection state.
     * For example, checking a third message changes the title to use 3.
     */
    protected open fun updateActionMode() {
        if (adapter.selectedCells.size > 0) {
            if (actionMode == null) {
                val host = hostActivity
                // If hostActivity is null, no bar is started and actionMode stays null. A non-null
                // host must be an AppCompatActivity.
                actionMode = if (host != null) (host as AppCompatActivity).startActionMode {
                    setOnCreate { mode, menu ->
                        selecting = false
                        // actionMode is set inside the create callback as well as from the value
                        // startActionMode returns.
                        actionMode = mode
                        mode.title = getString(R.string.cab_selected, adapter.selectedCells.size)
                        setMenu(menu)
                        true
                    }
                    // Runs whenever the bar is invalidated, and keeps the title in step with the
                    // selected count.
                    setOnPrepare { mode, _ ->
                        mode.title = getString(R.string.cab_selected, adapter.selectedCells.size)
                        true
                    }
                    // Closing the bar in any way, including through back or the finish call below,
                    // unchecks every group and clears every selection map and the adapter
                    // selection.
                    setOnDestroy {
                        actionMode = null
                        for (group in adapter.items) {
                            group.isChecked = false
                            group.selectionMap.clear()
                        }
                        selecting = false
                        adapter.clearSelection()
                    }
                    setOnItemClicked { mode, item ->
                        when (item.itemId) {
                            R.id.menu_item_select_all -> {
                                // The second press clears every group's state and the adapter
                                // selection.
                                if (selecting) {
                                    for (group in adapter.items) {
                                        group.isChecked = false
                                        group.selectionMap.clear()
                                    }
                                    adapter.clearSelection()
                                } else {
                                    // Marks every position of every group as checked and adds each
                                    // message to selectedCells directly, then refreshes all rows.
                                    for (group in adapter.items) {
                                        group.isChecked = true
                                        group.items.forEachIndexed { i, cell ->
                                            group.selectionMap[i] = true
                                            adapter.selectedCells.add(cell)
                                        }
                                    }
                                    adapter.notifyDataSetChanged()
                                }
                                // Retitles the bar, or finishes it if nothing is left selected.
                                // selecting then flips so that the next press does the opposite.
                                updateActionMode()
                                selecting = !selecting
                            }
                            else -> handleActionItem(mode, item)
                        }
                        true
                    }
                } else null
            } else {
                actionMode?.title = getString(R.string.cab_selected, adapter.selectedCells.size)
            }
        } else {
            // A null actionMode makes this a no-op.
            actionMode?.finish()
        }
    }

    /**
     * The number from which onCellFound derives the group key and the display name.
     */
    protected abstract fun getCellNumber(cell: Cell): String

    /**
     * Milliseconds as taken by DateUtils. This value is used for sorting, for the duplicate check
     * and for the date shown in a row and in the export.
     */
    protected abstract fun getCellDate(cell: Cell): Long

    /**
     * Used only as the first field compared by createCellComparator.
     */
    protected abstract fun getCellKey(cell: Cell): String

    protected abstract fun getGroupKey(messageNumber: String): String

    protected abstract fun getCellDisplayName(cell: Cell): CharSequence

    /**
     * Decides how a row is styled and whether the export writes it as incoming or outgoing.
     */
    protected abstract fun getCellFolder(cell: Cell): MessageFolder

    /**
     * Orders messages by key, then by date, then by the display name's text. The result is zero
     * only when all three are equal. For example, two messages with the same key and date fall
     * back to comparing their names alphabetically.
     */
    override fun createCellComparator(): Comparator<Cell> = Comparator { lhs, rhs ->
        var value = getCellKey(lhs).compareTo(getCellKey(rhs))
        if (value == 0) {
            value = getCellDate(lhs).compareTo(getCellDate(rhs))
        }
        if (value == 0) {
            value = getCellDisplayName(lhs).toString().compareTo(getCellDisplayName(rhs).toString())
        }
        value
    }

    /** Adds [cell] to [group] unless an equal message is already there; returns true when a new group was created. */
    protected open fun addCellIfNew(
        cell: Cell,
        groups: MutableList<CellGroup>,
        group: CellGroup?,
        groupIndex: Int,
        number: String,
        key: String,
        displayName: String
    ): Boolean {
        // A message counts as a duplicate when its date, display name text and folder all match a
        // message already in the group. A duplicate is dropped without notice. Either way nothing
        // new is created, so the method returns false. Each add scans the whole group.
        if (group != null) {
            val existing = group.items.asSequence().firstOrNull {
                getCellDate(it) == getCellDate(cell) &&
                        getCellDisplayName(it).toString() == getCellDisplayName(cell).toString() &&
                        getCellFolder(it) == getCellFolder(cell)
            }
            if (existing == null) {
                group.items.add(cell)
            }
            return false
        }

        // The new group gets the caller's index, which becomes its stable id, and starts with this
        // one message. onCellFound ignores the return value.
        val newGroup = CellGroup(key, displayName)
        newGroup.index = groupIndex
        groups.add(newGroup)
        newGroup.items.add(cell)
        return true
    }

    /**
     * Writes the checked messages of every non-empty group to a new HTML file while a TaskDialog
     * shows progress. On success it shows a toast with the file path and opens the file in
     * HtmlPreviewActivity. On any exception it shows a failure toast and logs the error.
     */
    protected open fun exportMessages() {
        val groups = adapter.items
        // One builder and formatter are shared by every message in the export. The builder is
        // emptied before each date is formatted into it.
        val builder = StringBuilder(30)
        val dateFormatter = Formatter(builder)
        Ex.ensureReady()
        val dialogBuilder = TaskDialogBuilder().apply {
            titleRes = R.string.working
            messageRes = R.string.exporting_data
            doInBackground {
                try {
                    val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    // Falls back to "/sdcard" when there is no documents directory. The result of
                    // mkdirs is ignored; if the folder cannot be made, opening the file below
                    // fails and the catch block handles it.
                    val dir = File(documents ?: File("/sdcard"), "Undeleter")
                    dir.mkdirs()
                    val appName = getAppName(null)
                    val date = DateUtils.formatDateTime(
                        Ex, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                    )
                    // Every space, comma, dot and colon in the formatted date becomes an
                    // underscore, so "a, b.c:d" would become "a__b_c_d".
                    val htmlFileName = "${appName}_${Regex("[\\s,.:]").replace(date, "_")}"
                    var htmlFile = File(dir, "$htmlFileName.html")
                    var i = 1
                    // Finds the first free name. For example, if "name.html" and "name (1).html"
                    // both exist, the file becomes "name (2).html".
                    while (htmlFile.exists()) {
                        htmlFile = File(dir, "$htmlFileName ($i).html")
                        i++
                    }
                    // The title takes a second clock reading rather than reusing the date from the
                    // file name.
                    val reportTitle = getAppName(null) + " " + DateUtils.formatDateTime(
                        Ex, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                    )
                    // use closes the writer even when writing throws, and the exception then
                    // reaches the catch block.
                    OutputStreamWriter(FileOutputStream(htmlFile), Charsets.UTF_8).use { writer ->
                        HtmlWriter.write(writer, reportTitle) {
                            // Groups with no messages are skipped. A group with messages but none
                            // checked still gets a table, which has no rows.
                            for (group in groups.asSequence().filter { it.items.isNotEmpty() }) {
                                table(group.displayName, group.key) {
                                    // Only the checked messages are exported, in list order.
                                    val indices = group.selectionMap.filter { it.value }.map { it.key }
                                    for (index in indices.sorted()) {
                                        // The selection map's keys are positions in group.items,
                                        // so the key picks the message directly.
                                        val cell = group.items[index]
                                        val cellDate = getCellDate(cell)
                                        // Emptying the builder first means the formatter's text
                                        // holds only this message's date. Passing the same start
                                        // and end makes formatDateRange format a single moment.
                                        builder.setLength(0)
                                        DateUtils.formatDateRange(
                                            Ex,
                                            dateFormatter,
                                            cellDate,
                                            cellDate,
                                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                                        )
                                        // MessageFolder has only these two values, so every
                                        // exported message is written as either incoming or
                                        // outgoing.
                                        when (getCellFolder(cell)) {
                                            MessageFolder.Inbox -> {
                                                incoming(
                                                    getCellDisplayName(cell).toString(),
                                                    dateFormatter.toString()
                                                )
                                            }
                                            MessageFolder.OutBox -> {
                                                outgoing(
                                                    getCellDisplayName(cell).toString(),
                                                    dateFormatter.toString()
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Flushed before the toast and the preview refer to the file.
                        writer.flush()

                        this@MessageRestoreFragment.runOnUi {
                            Toast.makeText(
                                Ex,
                                Ex.getString(
                                    R.string.toast_text_export_complete,
                                    htmlFile.absolutePath
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                            // The preview activity receives the file's absolute path as an extra.
                            val params = arrayOf(IntentKeys.Extras.filePath to htmlFile.absolutePath)
                            IntentKt.launchActivity(
                                this@MessageRestoreFragment.activity,
                                null,
                                HtmlPreviewActivity::class.java,
                                params
                            )
                        }
                    }
                } catch (e: Exception) {
                    val message = this@MessageRestoreFragment.runOnUi {
                        Toast.makeText(
                            Ex,
                            R.string.toast_text_export_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // The result of runOnUi is logged when it is a CharSequence. Otherwise
                    // "Error" is logged together with the exception.
                    LogUtils.logError(this, message as? CharSequence ?: "Error", e)
                }
            }
        }
        // Shows the dialog built above, which runs the doInBackground block.
        TaskDialog(dialogBuilder).show()
    }

    /**
     * Only the save item is handled here. Subclasses can override this to handle more items.
     */
    protected open fun handleActionItem(actionMode: ActionMode, menuItem: MenuItem) {
        when (menuItem.itemId) {
            R.id.menu_item_save_menu -> {
                exportMessages()
            }
        }
    }

    /**
     * Inbox rows get a side mark turned 180° and the incoming color; outbox rows get an unturned
     * mark and the outgoing color.
     */
    enum class MessageFolder {
        Inbox,
        OutBox
    }

    /**
     * While the bar is showing, back only closes it and returns false, instead of passing the
     * press to the base class.
     */
    override fun onBackPressed(): Boolean {
        return if (actionMode != null) {
            actionMode?.finish()
            false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each call makes a new adapter and wraps it again. Any change made through the adapter's
     * selection listener runs updateActionMode.
     */
    protected open fun setItems(items: MutableList<CellGroup>) {
        adapter = MessageExpandableItemAdapter(items)
        adapter.setOnSelectionChangedListener {
            updateActionMode()
        }

        // The list is given the wrapped adapter, because the expandable item manager works through
        // it.
        wrappedAdapter = itemManager.createWrappedAdapter(adapter)

        // Expanding a group does nothing but log, and only when logging is enabled.
        itemManager.setOnGroupExpandListener { _, _, _ ->
            if (Log2.enabled) {
                LogUtils.logDebug(this, "Expanded", null)
            }
        }

        itemsView.setAdapter(wrappedAdapter)
    }

    inner class MessageExpandableItemAdapter(
        var items: MutableList<CellGroup>
    ) : SelectableExpandableAdapter<GroupHolder, MessageHolder>() {

        /**
         * Loaded on first use, while rows are being bound. The lazy is unsynchronized and is only
         * read during binding.
         */
        val inboxColor: Int by lazy(LazyThreadSafetyMode.NONE) {
            resources.getColor(R.color.color_message_incoming)
        }
        val outboxColor: Int by lazy(LazyThreadSafetyMode.NONE) {
            resources.getColor(R.color.color_message_outgoing)
        }
        /**
         * Shared by every child bind; the builder is emptied before each date is written.
         */
        private val text = StringBuilder(50)
        private val formatter = Formatter(text)

        init {
            // Stable ids come from getGroupId and getChildId.
            setHasStableIds(true)
        }

        /**
         * A group expands or collapses only when the touch at x, y is outside its checkbox, so
         * tapping the checkbox does not toggle the group.
         */
        override fun onCheckCanExpandOrCollapseGroup(
            holder: GroupHolder,
            groupPosition: Int,
            x: Int,
            y: Int,
            expand: Boolean
        ): Boolean = holder.isSwipeEnabled(x, y)

        override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(groupLayoutRes, parent, false)
            return GroupHolder(view)
        }

        override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(childLayoutRes, parent, false)
            return MessageHolder(view)
        }

        override fun onBindChildViewHolder(
            holder: MessageHolder,
            groupPosition: Int,
            childPosition: Int,
            viewType: Int
        ) {
            // Without full access a group shows two messages followed by a "more" row.
            if (!isGrouped && !AppSettings.instance.isPremium() && items[groupPosition].items.size > 2 &&
                childPosition == minOf(3, items[groupPosition].items.size + 1) - 1
            ) {
                // A null cell marks the "more" row, so a click on it opens the unlock dialog
                // instead of toggling a selection. With five messages, positions 0 and 1 show
                // messages and position 2 reads "3 more".
                holder.cell = null
                holder.dateView.visibility = View.GONE
                holder.subTitleView.text = getString(
                    R.string.items_found_more,
                    Ex.resources.getQuantityString(
                        R.plurals.items_found_more_quantity,
                        items[groupPosition].items.size - 2,
                        items[groupPosition].items.size - 2
                    )
                )
                holder.checkBox.visibility = View.GONE
                holder.sideMarkView.visibility = View.GONE
            } else {
                val cell = items[groupPosition].items[childPosition]
                // Holders are recycled, so the views that the "more" branch hid are made visible
                // again here.
                holder.dateView.visibility = View.VISIBLE
                holder.checkBox.visibility = View.VISIBLE
                // The holder keeps the message, its group and its position so that toggleSelection
                // can update the right entries.
                holder.cell = cell
                holder.group = items[groupPosition]
                holder.cellIndex = childPosition
                holder.sideMarkView.visibility = View.VISIBLE

                holder.subTitleView.text = getCellDisplayName(cell)
                // A position with no entry in the map shows as unchecked.
                holder.checkBox.isChecked = items[groupPosition].selectionMap[childPosition] ?: false
                val cellDate = getCellDate(cell)
                text.setLength(0)
                DateUtils.formatDateRange(
                    Ex,
                    formatter,
                    cellDate,
                    cellDate,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                )
                holder.dateView.text = formatter.toString()
                // Both branches set the rotation and the tint, so a recycled holder never keeps
                // the previous row's styling.
                when (getCellFolder(cell)) {
                    MessageFolder.Inbox -> {
                        ViewCompat.setRotation(holder.sideMarkView, 180f)
                        holder.sideMarkView.setColorFilter(inboxColor)
                    }
                    else -> {
                        ViewCompat.setRotation(holder.sideMarkView, 0f)
                        holder.sideMarkView.setColorFilter(outboxColor)
                    }
                }
            }
        }

        /**
         * The subtitle shows the group's total message count, not the number of rows shown.
         */
        override fun onBindGroupViewHolder(holder: GroupHolder, groupPosition: Int, viewType: Int) {
            holder.item = items[groupPosition]
            holder.checkBox.isChecked = items[groupPosition].isChecked
            holder.titleView.text = items[groupPosition].displayName
            holder.subTitleView.text = getString(
                R.string.items_found_group, Ex.resources.getQuantityString(
                    R.plurals.items_found_quantity,
                    items[groupPosition].items.size, items[groupPosition].items.size
                )
            )
        }

        /**
         * The id comes from the index given when the group was created, not from its position, so
         * it stays the same after onScanFinished reorders the groups.
         */
        override fun getGroupId(groupPosition: Int): Long = items[groupPosition].index.toLong()

        override fun getGroupCount(): Int = items.size

        override fun getGroupItemViewType(groupPosition: Int): Int = 0

        override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int = 0

        /**
         * The "more" row's id is a fixed base plus the group's position. Real rows use the row's
         * rowId.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long =
            if (!isGrouped && !AppSettings.instance.isPremium() && items[groupPosition].items.size > 2 &&
                childPosition == minOf(3, items[groupPosition].items.size + 1) - 1
            ) {
                // Stable id of the "more" row.
                184549360L + groupPosition
            } else {
                items[groupPosition].items[childPosition].rowId
            }

        override fun getChildCount(groupPosition: Int): Int {
            // For a capped group, size is at least 3, so min(3, size + 1) is always 3. For
            // example, a group of 10 messages shows 2 messages and the "more" row.
            return if (isGrouped || AppSettings.instance.isPremium() || items[groupPosition].items.size <= 2) items[groupPosition].items.size else
                minOf(3, items[groupPosition].items.size + 1)
        }
    }

    open inner class BaseMessageHolder(private val view: View) : HitTestViewHolder(view) {
        val checkBox: CheckBox = view.findView(R.id.selectCheck)

        /**
         * Returns true when the point is outside the checkbox.
         */
        fun isSwipeEnabled(x: Int, y: Int): Boolean = !hitTest(checkBox, x, y)
    }

    inner class GroupHolder(view: View) : BaseMessageHolder(view) {
        /**
         * Set in onBindGroupViewHolder before any click can reach this holder.
         */
        var item: CellGroup by Delegates.notNull()
        val titleView: TextView = view.findView(R.id.title)
        val subTitleView: TextView = view.findView(R.id.subTitle)

        init {
            // Sets every position in the group's selection map to the checkbox state and adds each
            // message to selectedCells or removes it directly. It then refreshes the rows and
            // calls updateActionMode itself.
            checkBox.setOnClickListener {
                item.isChecked = checkBox.isChecked
                item.items.forEachIndexed { i, cell ->
                    val checked = checkBox.isChecked
                    item.selectionMap[i] = checkBox.isChecked
                    if (checked) adapter.selectedCells.add(cell) else
                        adapter.selectedCells.remove(cell)
                }
                adapter.notifyDataSetChanged()
                updateActionMode()
            }
        }
    }

    inner class MessageHolder(view: View) : BaseMessageHolder(view) {
        /**
         * All three are written by onBindChildViewHolder. cell stays null for the "more" row.
         */
        var cell: Cell? = null
        var cellIndex: Int = 0
        var group: CellGroup? = null

        val subTitleView: TextView = view.findView(R.id.subTitle)
        val dateView: TextView = view.findView(R.id.date)
        val sideMarkView: ImageView = view.findView(R.id.sideMark)

        init {
            view.setOnClickListener {
                if (cell != null) {
                    // Setting isChecked from code does not fire the checkbox's click listener, so
                    // toggleSelection is called explicitly.
                    checkBox.isChecked = !checkBox.isChecked
                    toggleSelection()
                } else {
                    // The "more" row offers to unlock the hidden messages.
                    showUnlockDialog(this@MessageRestoreFragment.activity, false, R.string.title_unlock_features,
                            R.string.message_unlock_app_data_features_restore, R.string.buy, android.R.string.cancel,
                            (this@MessageRestoreFragment.activity as RewardAdActivity)::showRewardedAd, true, true) {
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            // A checkbox has already toggled itself by the time its click listener runs.
            checkBox.setOnClickListener { toggleSelection() }
        }

        /**
         * Records the checkbox state at this position and passes it to adapter.setSelected. The
         * group's own checkbox changes only when its map has an entry for every position.
         */
        private fun toggleSelection() {
            val cell = cell
            if (cell != null) {
                val group = group
                if (group != null) {
                    val checked = checkBox.isChecked
                    group.selectionMap[cellIndex] = checked
                    adapter.setSelected(cell, checked)
                    // With 3 messages and entries only for positions 0 and 1, the group's state is
                    // left alone. Once position 2 has an entry, the group is checked only if all
                    // three entries are true.
                    if (group.selectionMap.size == group.items.size) {
                        // The group is checked only when every message in it is checked.
                        group.isChecked = group.selectionMap.count { it.value } == group.items.size
                    }
                }
            }
        }
    }
}
