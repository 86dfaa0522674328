/*
 * Lets the user pick call-log rows recovered by a scan and restore them either into the system
 * call log or into an HTML file. The open, query, read and list overrides supply CallLogTable
 * sources and turn their cursors into rows, while onCellFound adds each recovered row to the
 * adapter on the UI thread and onScanFinished re-sorts the list by date. Tapping rows toggles the
 * adapter's selection, whose listener starts, retitles or finishes the contextual action mode. Its
 * save item opens ExportSelectFragment, whose two choices lead to insertIntoCallLog or to
 * requestFileExport, which runs the HTML export once the user is premium or has unlocked it. Both
 * restore paths work from the current selection inside a TaskDialog background task and report the
 * outcome with toasts.
 */
package fennevio.apps.undelete.ui.fragments.restore

import android.app.Dialog
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.Environment
import android.preference.Preference
import android.provider.BaseColumns
import android.provider.CallLog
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

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.appdata.CallLogTable
import fennevio.apps.undelete.storage.appdata.MessageTable
import fennevio.apps.undelete.storage.sqlite.CellSource
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile
import fennevio.apps.undelete.storage.sqlite.Row
import fennevio.apps.undelete.ui.HtmlPreviewActivity
import fennevio.apps.undelete.ui.base.AdGate
import fennevio.apps.undelete.ui.base.RewardAdActivity
import fennevio.apps.undelete.ui.base.SelectableAdapter
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.HtmlWriter
import fennevio.apps.undelete.util.IntentKeys

import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.Formatter

import tiny.lib.log.Log2
import tiny.lib.misc.annotations.PreferenceXml
import tiny.lib.misc.app.ExPreferenceDialogFragment
import tiny.lib.misc.app.bindView
import tiny.lib.kotlin.android.app.dialogs.TaskDialog
import tiny.lib.kotlin.android.app.dialogs.TaskDialogBuilder
import tiny.lib.support.IntentKt
import tiny.lib.support.LogUtils
import tiny.lib.support.android.app.Ex as AppContext
import tiny.lib.support.extensions.async.PrefDelegates
import tiny.lib.support.ext.findView
import tiny.lib.extensions.android.runOnUi
import tiny.lib.support.ext.startActionMode
import tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView

class CallLogRestoreFragment : BaseRestoreSupportFragment(), AdGate {
    /**
     * Hands the unlock dialog to the shared AdGate.UnlockDialogs helper, passing this fragment
     * along with every argument unchanged.
     */
    override fun showUnlockDialog(activity: android.app.Activity, unlocked: Boolean, titleRes: Int, messageRes: Int, buyRes: Int, cancelRes: Int,
                                  rewardCallback: (() -> Unit) -> Unit, allowReward: Boolean, allowPurchase: Boolean, onPurchased: () -> Unit) =
            AdGate.UnlockDialogs.showUnlockDialog(this, activity, unlocked, titleRes, messageRes, buyRes, cancelRes, rewardCallback, allowReward, allowPurchase, onPurchased)

    /**
     * Only the call-log database file type is scanned by this screen.
     */
    override val fileTypes: Array<FileType> = arrayOf(FileType.CALL_LOGS_DB)
    override val dbFileName: String = CallLogTable.databaseName

    /**
     * Non-null only while the contextual bar is on screen; updateActionMode uses it to choose
     * between starting a new bar and retitling the one already shown.
     */
    protected var actionMode: ActionMode? = null
    /**
     * Tracks whether the last "select all" press selected everything, so the next press clears
     * instead; it is reset each time a new action mode is created.
     */
    protected var allSelected = false
    /**
     * The adapter holds both the recovered rows and the selection set that the restore actions
     * read.
     */
    private val adapter = CallLogAdapter()

    /**
     * Orders rows by number, then date, then call type, then duration, so a later key counts only
     * when every earlier key ties; two rows with the same number and date are ordered by their
     * type value.
     */
    override fun createCellComparator(): java.util.Comparator<Row> =
        Comparator { lhs, rhs ->
            var i = getNumber(lhs).compareTo(getNumber(rhs))
            if (i == 0) {
                i = getDate(lhs).compareTo(getDate(rhs))
                if (i == 0) {
                    i = getType(lhs).compareTo(getType(rhs))
                    if (i == 0)
                        i = getDuration(lhs).compareTo(getDuration(rhs))
                }
            }
            i
        }

    /**
     * The recycler view is bound lazily from the fragment's layout, so it can only be touched
     * after the view exists, as in onViewCreated.
     */
    protected val itemsView: SuperRecyclerView by bindView()

    // Export to file asks to unlock until the rewarded video's reward (or a purchase) opens it
    private var unlocked: Boolean = false

    /**
     * Wraps a scanned database image in a CallLogTable.
     */
    override fun openVolumeMeta(db: IDatabaseFile): MessageTable =
        CallLogTable(db)

    /**
     * Opens a CallLogTable on a database given by its file path.
     */
    override fun openDataSource(file: String): MessageTable =
        CallLogTable(file)

    /**
     * Reads every row of the call-log table with no filter or ordering.
     */
    override fun queryCells(db: SQLiteDatabase): Cursor =
            db.rawQuery("SELECT * FROM ${CallLogTable.TABLE_NAME}", null)

    override fun openCellSource(db: IDatabaseFile): CellSource =
            db.rawQuery("SELECT * FROM ${CallLogTable.TABLE_NAME}", null)

    /**
     * Column indices are looked up once before the loop rather than per row; this reader uses the
     * platform CallLog.Calls column names, while listCells uses the CallLogTable names.
     */
    override fun readCells(cursor: Cursor): List<Row> {
        val indexNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER)
        val indexDate = cursor.getColumnIndex(CallLog.Calls.DATE)
        val indexType = cursor.getColumnIndex(CallLog.Calls.TYPE)
        val indexDuration = cursor.getColumnIndex(CallLog.Calls.DURATION)
        val indexId = cursor.getColumnIndex(BaseColumns._ID)

        val out = mutableListOf<Row>()
        // moveToFirst returns false on an empty cursor, so no rows yields an empty list rather
        // than a read at an invalid position.
        if (cursor.moveToFirst()) do
            out.add(
                MessageCell(
                    cursor.getLong(indexId),
                    mapOf(
                        CallLogTable.numberColumn to cursor.getString(indexNumber),
                        CallLogTable.typeColumn to cursor.getInt(indexType),
                        CallLogTable.durationColumn to cursor.getLong(indexDuration),
                        CallLogTable.dateColumn to cursor.getLong(indexDate)
                    )
                )
            )
        while (cursor.moveToNext())

        // Returns a read-only copy of the collected rows.
        return out.toList().also {
            if (Log2.enabled) LogUtils.logInfo(this, "Found ${it.size} existing messages", null)
        }
    }

    /**
     * Builds the same four-field rows as readCells, but from a CellSource and by CallLogTable's
     * own column names.
     */
    override fun listCells(cursor: CellSource): List<Row> {
        val indexNumber = cursor.getColumnIndex(CallLogTable.numberColumn)
        val indexDate = cursor.getColumnIndex(CallLogTable.dateColumn)
        val indexType = cursor.getColumnIndex(CallLogTable.typeColumn)
        val indexDuration = cursor.getColumnIndex(CallLogTable.durationColumn)
        val indexId = cursor.getColumnIndex(BaseColumns._ID)

        val out = mutableListOf<Row>()
        if (cursor.moveToFirst()) do
            out.add(
                MessageCell(
                    cursor.getLong(indexId),
                    mapOf(
                        CallLogTable.numberColumn to cursor.getString(indexNumber),
                        CallLogTable.typeColumn to cursor.getInt(indexType),
                        CallLogTable.durationColumn to cursor.getLong(indexDuration),
                        CallLogTable.dateColumn to cursor.getLong(indexDate)
                    )
                )
            )
        while (cursor.moveToNext())

        return out.toList().also {
            if (Log2.enabled) LogUtils.logInfo(this, "Found ${it.size} existing messages", null)
        }
    }

    override fun onCellFound(cell: Row) {
        // The first argument is the list size before this row is added, so the first recovered row
        // gets 0, the next 1, and so on; getItemId returns rowId for the adapter's stable ids. The
        // extra formatted-number and display-name entries are only added here, which is why the
        // getters at the end fall back when they are missing.
        val msg = MessageCell(
            adapter.items.size.toLong(),
            mapOf(
                CallLogTable.numberColumn to getNumber(cell),
                "numberFormatted" to parsePhoneNumber(getNumber(cell)),
                CallLogTable.typeColumn to getType(cell),
                CallLogTable.durationColumn to getDuration(cell),
                CallLogTable.dateColumn to getDate(cell),
                "displayName" to getContactName(getNumber(cell))
            )
        )

        // The list is changed on the UI thread, and get() makes the calling thread wait until the
        // row has been added.
        runOnUi {
            adapter.items.add(msg)
            adapter.notifyDataSetChanged()
        }.get()
    }

    /**
     * The recycler view gets its layout manager and adapter before the scan starts, so rows found
     * right away already have a list to go into.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        itemsView.hideProgress()
        itemsView.hideMoreProgress()
        itemsView.layoutManager = layoutManager
        itemsView.adapter = adapter
        // Any change to the selection re-runs updateActionMode, which opens, retitles or closes
        // the contextual bar.
        adapter.setSelectionListener { updateActionMode() }

        startRestoreScan(savedInstanceState)
    }

    /**
     * Called from the view holder with a checked position; toggling a row goes through the
     * adapter, which in turn fires the selection listener set in onViewCreated.
     */
    protected fun onItemClicked(position: Int) {
        (adapter.items[position])
            .let { adapter.toggleSelected(it) }
    }

    protected open fun inflateMenu(menu: Menu) {
        activity.menuInflater.inflate(R.menu.message_restore_action_mode, menu)
    }

    /**
     * With at least one row selected, either starts the action mode or only updates the count in
     * its title; with none selected, finishes any open mode, whose destroy callback then clears
     * the field and the selection.
     */
    protected open fun updateActionMode() {
        if (adapter.selected.size > 0) {
            if (actionMode == null) {
                // If the fragment has no host activity, actionMode stays null and a later
                // selection change tries again.
                actionMode = hostActivity?.let { host ->
                    (host as AppCompatActivity).startActionMode {
                        setOnCreate { actionMode, menu ->
                            allSelected = false
                            this@CallLogRestoreFragment.actionMode = actionMode
                            actionMode.setTitle(getString(R.string.cab_selected, adapter.selected.size))
                            inflateMenu(menu)
                            true
                        }

                        setOnPrepare { actionMode, menu ->
                            actionMode.setTitle(getString(R.string.cab_selected, adapter.selected.size))
                            true
                        }

                        // Clearing the selection here keeps the list and the bar in step when the
                        // user closes the bar with back or its close button.
                        setOnDestroy {
                            this@CallLogRestoreFragment.actionMode = null
                            adapter.clearSelection()
                        }

                        setOnItemClicked { mode, item ->
                            when (item.itemId) {
                                R.id.menu_item_select_all -> {
                                    if (allSelected) {
                                        adapter.clearSelection()
                                    } else adapter.run {
                                        // Adds every row straight into the selection set, then
                                        // redraws the whole list so each checkbox shows its new
                                        // state.
                                        adapter.items.forEach { this@run.selected.add(it) }
                                        adapter.notifyDataSetChanged()
                                    }
                                    updateActionMode() // Important to update the action mode;
                                    allSelected = !allSelected
                                }
                                else -> this@CallLogRestoreFragment.onActionItemClicked(mode, item)
                            }

                            // Returning true marks every menu item as handled, including ones
                            // passed on to onActionItemClicked.
                            true
                        }
                    }
                }
            } else {
                actionMode?.setTitle(getString(R.string.cab_selected, adapter.selected.size))
            }
        } else {
            actionMode?.finish()
        }
    }

    /**
     * Only the save item is acted on; other ids fall through with no effect.
     */
    protected fun onActionItemClicked(actionMode: ActionMode, item: MenuItem) {
        when (item.itemId) {
            // The dialog's two callbacks are set before it is shown, so each choice leads back
            // into this fragment.
            R.id.menu_item_save_menu -> ExportSelectFragment().apply {
                onRestoreToFile = { requestFileExport() }
                onRestoreToSystemLog = { insertIntoCallLog() }
            }.show(activity.supportFragmentManager, ExportSelectFragment.tag)
        }
    }

    @PreferenceXml(value = "R.xml.call_log_restore_preferences")
    class ExportSelectFragment : ExPreferenceDialogFragment() {
        /**
         * Both callbacks default to doing nothing until the owning fragment sets them.
         */
        var onRestoreToFile: () -> Unit = {}
        var onRestoreToSystemLog: () -> Unit = {}
        companion object {
            val tag = "ExportSelectFragment"
        }

        val prefItemRestoreToFile: Preference by PrefDelegates.preference<Preference>()
        val prefItemRestoreToSystemLog: Preference by PrefDelegates.preference<Preference>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Each choice runs its callback and then dismisses the dialog; returning true tells
            // the preference framework the click was handled.
            prefItemRestoreToFile.setOnPreferenceClickListener {
                onRestoreToFile()
                dismiss()
                true
            }

            prefItemRestoreToSystemLog.setOnPreferenceClickListener {
                onRestoreToSystemLog()
                dismiss()
                true
            }
        }


        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.setTitle(R.string.sms_restore_select_title)
            return dialog
        }
    }

    /**
     * Inserts each selected row into the system call log through the content resolver, after
     * logging an analytics event.
     */
    private fun insertIntoCallLog() {
        // Any error from the analytics call is swallowed so it cannot stop the restore.
        try {
            Answers.getInstance().logCustom(CustomEvent("App data restore").putCustomAttribute("Application", "Calls"))
        } catch (t: Throwable) {
            // Do nothing.
        }

        // A copy: the selection may change on the UI thread while the rows are inserted.
        val selected = adapter.selected.toList()

        AppContext.ensureReady()
        val dialog = TaskDialogBuilder().apply {
            setTitle(R.string.working)
            setMessage(R.string.exporting_data)
        }

        dialog.doInBackground {

            try {
                val cr = AppContext.contentResolver
                selected.forEach {
                    // Sized for the five values below; IS_READ is set to 1 so restored calls are
                    // marked as already seen.
                    val values = ContentValues(5).apply {
                        put(CallLog.Calls.NUMBER, getNumber(it))
                        put(CallLog.Calls.DATE, getDate(it))
                        put(CallLog.Calls.DURATION, getDuration(it))
                        put(CallLog.Calls.TYPE, getType(it))
                        put(CallLog.Calls.IS_READ, 1)
                    }
                    // An exception on any row ends the loop at that row, and the rows already
                    // inserted remain in the call log.
                    cr.insert(CallLog.Calls.CONTENT_URI, values)
                }
                runOnUi { Toast.makeText(AppContext, R.string.toast_text_restore_complete, Toast.LENGTH_LONG).show() }
            } catch (ex: Exception) {
                val message = runOnUi { Toast.makeText(AppContext, R.string.toast_text_export_failed, Toast.LENGTH_LONG).show() }
                if (message is CharSequence) LogUtils.logWarning(this, message, ex) else LogUtils.logWarning(this, "Error", ex)
            }

        }
        TaskDialog(dialog).show()
    }

    /**
     * Logs the same analytics event, then exports directly when the user is premium or has already
     * unlocked the feature in this fragment; otherwise shows the unlock dialog.
     */
    protected open fun requestFileExport() {
        try {
            Answers.getInstance().logCustom(CustomEvent("App data restore").putCustomAttribute("Application", "Calls"))
        } catch (t: Throwable) {
            // Do nothing.
        }

        // The host activity is cast to RewardAdActivity so its showRewardedAd can be passed as the
        // reward callback.
        if (unlocked || AppSettings.instance.isPremium()) exportToFile()
        else showUnlockDialog(activity, false, R.string.title_unlock_features, R.string.message_unlock_app_data_features_restore, R.string.buy,
                android.R.string.cancel, (activity as RewardAdActivity)::showRewardedAd, true, true) {
            // Once unlocked, later exports from this fragment instance skip the dialog.
            unlocked = true
            exportToFile()
        }
    }

    /**
     * Writes the selected rows, oldest first, into a new HTML file in the public
     * Documents/Undeleter folder, then opens it in the preview activity.
     */
    private fun exportToFile() {
        // Sorts a copy, so the adapter's selection set is left as it is.
        val selected = sortItems(ArrayList(adapter.selected))

        // text is the output buffer of formatter and is also reused for durations, which is why it
        // is cleared before each use below.
        val text = StringBuilder(30)
        val formatter = Formatter(text)

        AppContext.ensureReady()
        val dialog = TaskDialogBuilder().apply {
            setTitle(R.string.working)
            setMessage(R.string.exporting_data)
        }

        dialog.doInBackground {

            try {
                @Suppress("DEPRECATION")
                val externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    ?: File("/sdcard")
                // mkdirs creates the folder and any missing parents, and does nothing if the
                // folder already exists.
                val undeleterDir = File(externalDir, "Undeleter").apply { mkdirs() }

                // Each whitespace, comma, dot or colon in the formatted time becomes an
                // underscore, and the result is prefixed with the app name and an underscore.
                val fileName = getAppName(null).let { appName ->
                    DateUtils.formatDateTime(AppContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                        .replace(Regex("[\\s,.:]"), "_")
                        .let { "${appName}_$it" }
                }
                var outputFile = File(undeleterDir, "$fileName.html")

                // If the name is taken, " (1)", " (2)" and so on are tried in turn until a free
                // name is found, so an earlier export is never overwritten.
                run {
                    var count = 1
                    while (outputFile.exists())
                        outputFile = File(undeleterDir, "$fileName (${count++}).html")
                }

                // The document title keeps the formatted time as it is, with spaces and
                // punctuation, unlike the file name.
                val outputName = "${getAppName(null)} ${
                    DateUtils.formatDateTime(
                        AppContext,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                    )}"

                // use closes the writer even when writing fails, and the catch below still reports
                // the failure.
                FileOutputStream(outputFile).writer(charset = Charsets.UTF_8).use { out ->

                    HtmlWriter.write(out, outputName) {

                        callTable {
                            selected.asSequence().forEach {
                                val number = getFormattedNumber(it)
                                val displayName = getDisplayName(it)
                                val date = getDate(it)
                                // Clearing the buffer first keeps the date from being appended to
                                // the previous row's text; the second clear frees the buffer for
                                // the duration.
                                text.setLength(0)
                                DateUtils.formatDateRange(AppContext, formatter, date, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                                val dateStr = formatter.toString()
                                text.setLength(0)
                                // Incoming and outgoing calls show their duration, and every other
                                // type value, not only missed, is written as a missed call.
                                when (getType(it)) {
                                    CallLog.Calls.INCOMING_TYPE -> {
                                        val callDuration =
                                            DateUtils.formatElapsedTime(
                                                text,
                                                getDuration(it)
                                            )
                                        incomingCall(displayName, number, getString(R.string.item_call_incoming, callDuration), dateStr)
                                    }
                                    CallLog.Calls.OUTGOING_TYPE -> {
                                        val callDuration =
                                            DateUtils.formatElapsedTime(
                                                text,
                                                getDuration(it)
                                            )
                                        outgoingCall(displayName, number, getString(R.string.item_call_outgoing, callDuration), dateStr)
                                    }
                                    else -> {
                                        missedCall(displayName, number, getString(R.string.item_call_missed), dateStr)
                                    }
                                }
                            }
                        }
                    }
                    out.flush()

                    // The toast shows the file's full path, and the preview activity gets that
                    // path as an extra.
                    runOnUi {
                        Toast.makeText(
                            AppContext,
                            AppContext.getString(
                                R.string.toast_text_export_complete,
                                outputFile.absolutePath
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                        IntentKt.launchActivity(activity, null, HtmlPreviewActivity::class.java,
                                arrayOf(IntentKeys.Extras.filePath to outputFile.absolutePath))
                    }
                }
            } catch (ex: Exception) {
                val message = runOnUi { Toast.makeText(AppContext, R.string.toast_text_export_failed, Toast.LENGTH_LONG).show() }
                if (message is CharSequence) LogUtils.logWarning(this, message, ex) else LogUtils.logWarning(this, "Error", ex)
            }

        }
        TaskDialog(dialog).show()
    }

    /**
     * Holds the views of one call row and passes taps on the whole row back to the fragment.
     */
    private inner class CallLogViewHolder constructor(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val titleView: TextView = view.findView(R.id.title)
        val subtitleView: TextView = view.findView(R.id.subTitle)
        val kindView: TextView = view.findView(R.id.itemKind)
        val dateView: TextView = view.findView(R.id.date)
        val sideMarkView: ImageView = view.findView(R.id.sideMark)
        val selectCheckView: CheckBox = view.findView(R.id.selectCheck)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // A row tapped while the list is being redrawn has no position yet.
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
        }
    }

    /**
     * Keeps the list of rows and, through SelectableAdapter, the selection set that the action
     * mode and restore paths read.
     */
    private inner class CallLogAdapter constructor() : SelectableAdapter<Row, RecyclerView.ViewHolder>() {
        /**
         * One buffer and formatter are shared by all binds, which RecyclerView runs on the UI
         * thread, and they are cleared before each use.
         */
        private val timeBuilder = StringBuilder(50)
        private val formatter = Formatter(timeBuilder)

        /**
         * The colors are read from resources on first use; the NONE mode skips locking, as they
         * are only read from binds.
         */
        val inboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_incoming) }
        val outboxColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_outgoing) }
        val missedColor by lazy(LazyThreadSafetyMode.NONE) { resources.getColor(R.color.color_message_missed) }

        var items = ArrayList<Row>()

        init {
            // Stable ids need getItemId to stay unique per row, which the sequential ids from
            // onCellFound give.
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createItemViewHolder(parent, viewType)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as CallLogViewHolder, position)
        }

        override fun getItemCount(): Int = items.size
        override fun getItemId(position: Int): Long = items[position].rowId

        fun createItemViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.item_call_log, parent, false)
                    .let { CallLogViewHolder(it) }

        /**
         * Fills one row: checkbox state, name and number, date, and a kind line with arrow
         * direction and color.
         */
        fun bindItem(holder: CallLogViewHolder, position: Int) {
            val item = items[position]

            holder.selectCheckView.isChecked = isSelected(item)

            val name = getDisplayName(item)
            val number = getFormattedNumber(item)
            // With no known contact name, the number becomes the title and the subtitle line is
            // removed from the layout.
            if (name != null) {
                holder.titleView.text = name
                holder.subtitleView.text = number
                holder.subtitleView.visibility = View.VISIBLE
            } else {
                holder.titleView.text = number
                holder.subtitleView.visibility = View.GONE
            }

            val date = getDate(item)
            timeBuilder.setLength(0)
            // Both ends of the range are the same instant, so a single date and time is written
            // into timeBuilder through formatter.
            DateUtils.formatDateRange(AppContext, formatter, date, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            holder.dateView.text = formatter.toString()
            timeBuilder.setLength(0)

            when (getType(item)) {
                CallLog.Calls.INCOMING_TYPE -> {
                    ViewCompat.setRotation(holder.sideMarkView, 180f)
                    holder.sideMarkView.setColorFilter(inboxColor)
                    // formatElapsedTime takes seconds, so a duration of 75 shows as "01:15".
                    holder.kindView.text = getString(R.string.item_call_incoming, DateUtils.formatElapsedTime(timeBuilder, getDuration(item)))
                }
                CallLog.Calls.OUTGOING_TYPE -> {
                    ViewCompat.setRotation(holder.sideMarkView, 0f)
                    holder.sideMarkView.setColorFilter(outboxColor)
                    holder.kindView.text = getString(R.string.item_call_outgoing, DateUtils.formatElapsedTime(timeBuilder, getDuration(item)))
                }
                else -> {
                    // Missed and other call types share the incoming arrow direction and differ
                    // from it only by color.
                    ViewCompat.setRotation(holder.sideMarkView, 180f)
                    holder.sideMarkView.setColorFilter(missedColor)
                    holder.kindView.text = getString(R.string.item_call_missed)
                }
            }
        }

    }

    /**
     * Sorts the given list in place by date, oldest first, and returns that same list.
     */
    protected fun sortItems(items: MutableList<Row>): MutableList<Row> {
        Collections.sort(items, Comparator { lhs, rhs -> getDate(lhs).compareTo(getDate(rhs)) })
        return items
    }

    /**
     * Sorts a copy off the UI thread and then swaps it in on the UI thread, waiting until the swap
     * is done.
     */
    override fun onScanFinished() {
        val list = ArrayList(adapter.items)
        sortItems(list)
        runOnUi { adapter.items = list; adapter.notifyDataSetChanged() }.get()
    }

    /*Data conversion functions*/
    private fun getNumber(h: Row): String = CallLogTable.getNumber(h)
    /**
     * Null when the row has no display name, as with rows built by readCells or listCells, or when
     * the value is not a string.
     */
    private fun getDisplayName(h: Row): String? = h.getValue("displayName") as? String
    private fun getDate(h: Row): Long = CallLogTable.getDate(h)
    /**
     * Falls back to the raw number when no formatted number was stored, so display and export
     * always have some text.
     */
    private fun getFormattedNumber(h: Row): String =
        h.getValue("numberFormatted") as? String ?: getNumber(h)
    private fun getType(h: Row): Int = CallLogTable.getType(h)
    private fun getDuration(h: Row): Long = CallLogTable.getDuration(h)
}
