package fennevio.apps.undelete.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.oneaudience.sdk.OneAudience
import fennevio.apps.undelete.AdPlacement
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.storage.apps.data.AppDataItem
import fennevio.apps.undelete.storage.appdata.AppDataRegistry
import fennevio.apps.undelete.ui.base.RewardAdActivity
import fennevio.apps.undelete.ui.base.wizard.SlidePresenter
import fennevio.apps.undelete.ui.base.wizard.Wizard
import fennevio.apps.undelete.util.IntentKeys
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.VolumeManager
import tiny.lib.ad.AdInjector
import tiny.lib.support.android.app.Ex
import tiny.lib.ui.dialogs.alert.Alert
import tiny.lib.support.IntentKt
import tiny.lib.support.LogUtils
import tiny.lib.support.ViewKt
import tiny.lib.support.doAsync
import tiny.lib.misc.AppContext
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.ExViewHolder
import tiny.lib.misc.app.bindView
import tiny.lib.misc.su.RootChecker
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

@ContentView("R.layout.wizard_activity")
class WizardActivity : RewardAdActivity() {
    private val wizard: Wizard by bindView()
    private var volume: VolumeInfo by Delegates.notNull()
    private var exitConfirmEnabled = true
    private var hasSelection: Boolean? = null
    private val items = arrayListOf<WizardItem>()

    private var unlimitedSelection = false

    override fun onDestroy() {
        // This cancels the mount work from a worker thread as the screen is destroyed.
        Ex.executors().execute { VolumeManager.instance().mounts().cancel() }
        super.onDestroy()
    }

    public fun setHasSelection(selection: Boolean?) {
        hasSelection = selection
    }

    public fun getHasSelection(): Boolean? {
        return hasSelection
    }

    public fun updateSelection(selection: Boolean) {
        Ex.executors().serial().submit(Runnable {
            // This runs on the serial executor, so updates apply in submission order. The field is
            // written only when the value changes.
            if (getHasSelection() != selection) {
                setHasSelection(selection)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OneAudience.init(this, "YOUR_ONEAUDIENCE_APP_KEY", true)
        wizard.addStep {
            doOnShow(WelcomeStepConfigurer)
        }

        // Root check: waits for the su probe on a background thread, at most 80 seconds
        wizard.addStep {
            noHistory()
            doOnShow(RootTestStepConfigurer)
            doOnNext {
                setNextEnabled(false)
                setProgressIndeterminate(true)
                setBackEnabled(true)
                // The probe runs in an inner task that is awaited for at most 80 seconds. A
                // timeout or interrupted wait lands in the outer catch and goes to the no-root
                // slide, the same as a missing su.
                Ex.executors().io().submit(Runnable {
                    try {
                        Ex.executors().io().submit(Runnable {
                            try {
                                // The probe starts 3 seconds after the slide is shown.
                                SystemClock.sleep(3000L)
                                val shell = RootChecker.create()
                                // This is stored before branching so that a granted root lets the
                                // next launch open at the restore-type choice.
                                AppSettings.instance.rootRequested = shell.hasRoot()
                                // The checks run in this order, so a missing su wins over a denied
                                // request. When none of the three holds, no advance is made from
                                // here.
                                if (shell.isSuMissing()) {
                                    updateSelection(false)
                                    goTo(getStepSuMissing())
                                } else if (shell.isAccessDenied()) {
                                    goTo(getStepRootDenied())
                                } else if (shell.hasRoot()) {
                                    updateSelection(true)
                                    goTo(getStepRootSuccess())
                                    path(getStepNone(), getStepRootSuccess())
                                }
                                shell.close()
                            } catch (e: Exception) {
                                updateSelection(false)
                                goTo(getStepSuMissing())
                            }
                        }).get(80L, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        updateSelection(false)
                        goTo(getStepSuMissing())
                    }
                })
            }
        }

        // Root success: Next goes on to the restore-type choice
        wizard.addStep {
            doOnShow(RootSuccessStepConfigurer)
            jumpTo = getStepRestoreType()
        }

        wizard.addStep {
            noHistory()
            doOnShow {
                setTitleRes(R.string.wizardRootFailedTitle)
                setTextRes(R.string.wizardRootFailedNoRootExistsText)
                setBackTextRes(R.string.wizardBack)
                setProgressIndeterminate(false)
                setNextTextRes(R.string.imageScan)
                setNextEnabled(true)
                goNextIf {
                    // The root help screen, whose Next opens the image scan.
                    startActivity(Intent(this@WizardActivity, SupportRootActivity::class.java).putExtra("image_scan", true))
                    false
                }
            }
            doOnNext {
            }
        }

        wizard.addStep {
            noHistory()
            doOnShow {
                setTitleRes(R.string.wizardRootFailedTitle)
                setTextRes(R.string.wizardRootFailedNoRootExistsText)
                setBackTextRes(R.string.wizardBack)
                setProgressIndeterminate(false)
                setNextTextRes(R.string.imageScan)
                setNextEnabled(true)
                goNextIf {
                    // The root help screen, whose Next opens the image scan.
                    startActivity(Intent(this@WizardActivity, SupportRootActivity::class.java).putExtra("image_scan", true))
                    false
                }
            }
            doOnNext {
            }
        }
        wizard.addStep {
            customViewRes(R.layout.wizard_select_restore_type)
            doOnShow(RestoreTypeStepConfigurer)
            doOnNext {
                setBackTextRes(R.string.wizardExit)
                resetWizard()
                this@WizardActivity.findViewById(R.id.restoreFiles)?.setOnClickListener {
                    goTo(getStepRestoreVolumes())
                }
                this@WizardActivity.findViewById(R.id.restoreAppData)?.setOnClickListener {
                    goTo(getStepAppData())
                }
                this@WizardActivity.findViewById(R.id.shredFiles)?.setOnClickListener {
                    goTo(getStepShredVolumes())
                }
                setNextEnabled(false)
                setProgressIndeterminate(false)
            }
        }
        wizard.addStep {
            customViewRes(R.layout.wizard_app_data_list)
            doOnShow(AppDataStepConfigurer)
            doOnNext {
                val appList = contentView.findViewById<ListView>(R.id.appList)!!
                val presenter = contentView.findViewById<SlidePresenter>(R.id.volumesListPresenter)!!
                // The list area stays hidden until the apps have loaded and the presenter reveals
                // it.
                for (child in ViewKt.children(presenter)) {
                    child?.visibility = View.GONE
                }

                val adapter = AppDataAdapter(this@WizardActivity)

                this@WizardActivity.doAsync {
                    VolumeManager.instance().mounts().refresh()
                    VolumeManager.instance().partitions().clear()
                    VolumeManager.instance().volumes().clear()
                    VolumeManager.instance().extraVolumes().clear()
                    for (app in AppDataRegistry.supportedApps()) {
                        app.load(this@WizardActivity)
                    }
                    val apps = AppDataRegistry.supportedApps().toCollection(ArrayList())
                    submit {
                        setTextRes(R.string.wizardAppDataListText)
                        adapter.addAll(apps)
                        appList.adapter = adapter
                        presenter.show()
                        appList.setOnItemClickListener { _, _, position, _ ->
                            // The app's package carries the folder of its data; the type is its place in the list.
                            val item = adapter.getItem(position)!!
                            val packageInfo = (item.packageInfo ?: PackageInfo()).apply {
                                packageName = item.packageName
                                applicationInfo = (applicationInfo ?: ApplicationInfo()).apply { dataDir = item.dataDir }
                            }
                            IntentKt.launchActivity(this@WizardActivity, null, AppDataRestoreActivity::class.java, arrayOf(
                                    IntentKeys.Extras.typeKey to position,
                                    IntentKeys.Extras.rootKey to AppSettings.instance.rootRequested,
                                    IntentKeys.Extras.deviceLabelKey to (item.label ?: ""),
                                    IntentKeys.Extras.packageInfoKey to packageInfo))
                        }
                    }
                }
                doOnHide {
                    appList.adapter = null
                }
            }
        }
        buildVolumeStep {
            goTo(getStepScanType())
        }
        buildVolumeStep {
            goTo(getStepShredTypes())
        }
        wizard.addStep {
            customViewRes(R.layout.wizard_select_scan_type)
            doOnShow(ScanTypeStepConfigurer)
            doOnNext {
                val journalScan = this@WizardActivity.findViewById(R.id.journalScan)
                // The journal scan entry is shown only for volumes that report a journal.
                journalScan?.visibility = if (volume.hasJournal) View.VISIBLE else View.GONE
                journalScan?.setOnClickListener {
                    startActivity(
                        ScanActivity.createIntent(
                            volume,
                            false,
                            false,
                            false,
                            null
                        )
                    )
                }
                this@WizardActivity.findViewById(R.id.deepScan)?.setOnClickListener {
                    goTo(getStepDeepScanTypes())
                }
                this@WizardActivity.findViewById(R.id.genericScan)?.setOnClickListener {
                    goTo(getStepGenericScanTypes())
                }
                setNextEnabled(false)
                setProgressIndeterminate(false)
            }
        }
        configureFileTypesStep {
            startActivity(
                ScanActivity.createIntent(
                    volume,
                    true,
                    false,
                    false,
                    items.filter {
                    it.isChecked()
                }.map {
                    it.fileType
                }))
        }
        configureFileTypesStep {
            startActivity(
                ScanActivity.createIntent(
                    volume,
                    true,
                    true,
                    false,
                    items.filter {
                    it.isChecked()
                }.map {
                    it.fileType
                }))
        }
        configureFileTypesStep {
            startActivity(
                ScanActivity.createIntent(
                    volume,
                    true,
                    false,
                    true,
                    items.filter {
                    it.isChecked()
                }.map {
                    it.fileType
                }))
        }
        wizard.addStep {
            noHistory()
            // Back from this slide goes to the restore-type choice at position 5.
            goBackIf {
                goTo(getStepRestoreType())
                false
            }
            doOnShow {
                setTitleRes(R.string.wizardFailedTitle)
                val text = SpannableStringBuilder(Ex.getString(R.string.wizardStorageErrorText))
                text.append("\n")
                text.appendItem(
                    Ex.getString(R.string.wizardEnumerateErrorReport),
                    ErrorLinkSpan(),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                setText(text)
                // The report link is clickable only with a movement method on the text views
                for (child in ViewKt.children(textView)) (child as TextView).movementMethod = LinkMovementMethod.getInstance()
                this@WizardActivity.doAsync(task = EnumerationErrorReporter)
            }
            doOnNext {

            }

        }
        wizard.finishClosure = { exitWithAds() }
        wizard.setExit {
            if (exitConfirmEnabled) {
                Ex.checkMainThread()
                val dialog = Alert.Builder()
                with(dialog) {
                    title(R.string.exit)
                    message(R.string.wizardConfirmExit)
                    positiveButton(R.string.exit) { exitWithAds() }
                    negativeButton(R.string.no)
                    build().show()
                }
            } else {
                exitWithAds()
            }
        }

        // A stored root grant goes straight to the restore-type choice; otherwise the wizard opens
        // at position 0.
        wizard.goTo(if (AppSettings.instance.rootRequested) getStepRestoreType() else getStepNone())
    }

    // Volume selection slide; the chosen volume is stored and handed to the given block
    private fun buildVolumeStep(function: Wizard.Builder.(VolumeInfo) -> Unit) {
        wizard.addStep {
            customViewRes(R.layout.wizard_device_list)
            doOnShow(StorageStepConfigurer)
            doOnNext {
                setNextEnabled(false)
                setProgressIndeterminate(true)
                setBackEnabled(true)
                var listShown = false
                var noRoot = false
                Ex.executors().execute {
                    // The probe waits 1 second before starting.
                    SystemClock.sleep(1000L)
                    val shell = RootChecker.create()
                    if (shell.isSuMissing()) {
                        updateSelection(false)
                    } else {
                        updateSelection(true)
                    }
                    // rootGranted is refreshed on every visit to this slide. Volume enumeration
                    // below runs only with root; a denied request or a missing su goes to its own
                    // slide instead.
                    noRoot = !shell.hasRoot()
                    AppSettings.instance.rootRequested = !noRoot
                    if (shell.isAccessDenied()) {
                        AppContext.post(Runnable {
                            goTo(getStepRootDenied())
                        })
                    } else if (shell.isSuMissing()) {
                        AppContext.post(Runnable {
                            goTo(getStepSuMissing())
                        })
                    }
                    shell.close()
                    if (!noRoot) {
                        // Falls back to the error slide when no volume list was shown within 40 seconds
                        AppContext.postDelayed(Runnable {
                            if (!listShown) {
                                try {
                                    VolumeManager.instance().mounts().cancel()
                                } catch (e: Throwable) {
                                }
                                readVolume()
                                goTo(getStepStorageError())
                            }
                        }, 40000L)
                        try {
                            populateItems()
                            VolumeManager.instance().mounts().refresh()
                            VolumeManager.instance().partitions().clear()
                            VolumeManager.instance().volumes().clear()
                            VolumeManager.instance().extraVolumes().clear()
                            // This is a snapshot, so the "more" filter below compares against the
                            // list as it was when shown.
                            val allVolumes: List<VolumeInfo> = ArrayList(VolumeManager.instance().volumes())
                            val mainVolumes = ArrayList<VolumeInfo>()
                            // This is true only when reading the primary or extra volumes throws.
                            // If the volume list is empty and this is true, neither branch below
                            // advances and listShown stays false, so the 40-second timer moves on
                            // to the error slide.
                            val failed = try {
                                val primary = VolumeManager.instance().primaryVolume()
                                if (primary != null) {
                                    // On emulated external storage the primary entry is rebuilt
                                    // with the Environment storage path, keeping its label, file
                                    // system and flags. primary.devicePath is used if that path is
                                    // null.
                                    if (Environment.isExternalStorageEmulated()) {
                                        val path = Environment.getExternalStorageDirectory()?.absolutePath
                                                ?: primary.devicePath
                                        mainVolumes.add(VolumeInfo(primary.label, path, primary.fsType, primary.flags))
                                    } else {
                                        mainVolumes.add(primary)
                                    }
                                }
                                mainVolumes.addAll(VolumeManager.instance().extraVolumes())
                                false
                            } catch (e: Throwable) {
                                LogUtils.logError(this@WizardActivity, "Error", e)
                                true
                            }
                            // A non-empty main list is shown with a trailing "more" row; otherwise
                            // every volume is listed directly.
                            if (!allVolumes.isEmpty()) {
                                val adapter = VolumeAdapter(wizard.context!!)
                                adapter.showPaths = false
                                if (!mainVolumes.isEmpty()) {
                                    mainVolumes.add(adapter.moreItem)
                                    for (item in mainVolumes) {
                                        adapter.add(item)
                                    }
                                } else {
                                    for (item in allVolumes) {
                                        adapter.add(item)
                                    }
                                }
                                val presenter = contentView.findViewById<SlidePresenter>(R.id.volumesListPresenter)!!
                                val volumeList = contentView.findViewById<ListView>(R.id.volumeList)!!
                                // This block runs on an executor thread, so the adapter and
                                // presenter are attached through the UI handler.
                                AppContext.post(Runnable {
                                    volumeList.adapter = adapter
                                    presenter.show()
                                    setProgressIndeterminate(false)
                                })
                                volumeList.setOnItemClickListener { _, _, pos, _ ->
                                    if (adapter.getItem(pos) === adapter.moreItem) {
                                        adapter.remove(adapter.moreItem)
                                        adapter.showPaths = true
                                        // The list expands to the volumes not already in the main
                                        // list, sorted by device path, with paths shown.
                                        for (item in allVolumes.filter { !mainVolumes.contains(it) }.sortedBy { it.devicePath }) {
                                            adapter.add(item)
                                        }
                                        doOnNext {
                                            wizard.requestLayout()
                                            setNextVisible(false)
                                            setBackTextRes(R.string.wizardBack)
                                            goBackIf {
                                                adapter.clear()
                                                adapter.showPaths = false
                                                // mainVolumes still holds moreItem from above, so
                                                // restoring it brings the "more" row back.
                                                adapter.addAll(mainVolumes)
                                                doOnNext {
                                                }
                                                runOnNext()
                                                false
                                            }
                                        }
                                        runOnNext()
                                    } else {
                                        // The volume is stored before the block runs because the
                                        // scan-type slide and the scan intents read it.
                                        volume = adapter.getItem(pos)!!
                                        function(this, adapter.getItem(pos)!!)
                                    }
                                }
                                setAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                                setTextRes(R.string.wizardStorageSelectText)
                                setBackVisible(false)
                                getStorageError()
                                doOnNext {
                                    adapter.notifyDataSetChanged()
                                }
                                AppContext.post(Runnable {
                                    runOnNext()
                                })
                                listShown = true
                                this@WizardActivity.doAsync(task = AnswersEnumerationLogger)
                            } else if (!failed) {
                                readVolume()
                                goTo(getStepStorageError())
                                listShown = true
                            }
                        } catch (e: Exception) {
                            LogUtils.logError(this@WizardActivity, "enumerateVolumes()", e)
                            readVolume()
                            goTo(getStepStorageError())
                        }
                    }
                }
            }
        }
    }

    class WizardItem(private val header: Boolean, private val category: Int,  val fileType: FileType, private var checked: Boolean = false) {
        fun isHeader() = header
        fun getCategory() = category
        fun isChecked() = checked
        fun setChecked(value: Boolean) {  checked = value }
    }

    companion object {
        /**
         * Each value is the position of a step in the order onCreate registers them, counting from
         * 0. 1 is the root check, 5 the restore-type choice, 6 the app data list, 7 and 8 the two
         * volume lists, 9 the scan-type choice, 10 to 12 the file-type lists and 13 the storage
         * error slide. Adding, removing or reordering a step shifts every later value.
         */
        private val STEP_NONE = 0
        private var STEP_ROOT_SUCCESS = 2
        private var STEP_ROOT_DENIED = 3
        private var STEP_SU_MISSING = 4
        private var STEP_RESTORE_TYPE = 5
        private var STEP_APP_DATA = 6
        private var STEP_RESTORE_VOLUMES = 7
        private var STEP_SHRED_VOLUMES = 8
        private var STEP_SCAN_TYPE = 9
        private var STEP_DEEP_SCAN_TYPES = 10
        private var STEP_SHRED_TYPES = 11
        private var STEP_GENERIC_SCAN_TYPES = 12
        private var STEP_STORAGE_ERROR = 13
        private val STEP_START = 1

        fun getStepNone(): Int {
            return STEP_NONE
        }

        fun getStepRootSuccess(): Int {
            return STEP_ROOT_SUCCESS
        }

        fun getStepRootDenied(): Int {
            return STEP_ROOT_DENIED
        }

        fun getStepSuMissing(): Int {
            return STEP_SU_MISSING
        }

        fun getStepRestoreType(): Int {
            return STEP_RESTORE_TYPE
        }

        fun getStepAppData(): Int {
            return STEP_APP_DATA
        }

        fun getStepRestoreVolumes(): Int {
            return STEP_RESTORE_VOLUMES
        }

        fun getStepShredVolumes(): Int {
            return STEP_SHRED_VOLUMES
        }

        fun getStepScanType(): Int {
            return STEP_SCAN_TYPE
        }

        fun getStepDeepScanTypes(): Int {
            return STEP_DEEP_SCAN_TYPES
        }

        fun getStepShredTypes(): Int {
            return STEP_SHRED_TYPES
        }

        fun getStepGenericScanTypes(): Int {
            return STEP_GENERIC_SCAN_TYPES
        }

        fun getStepStorageError(): Int {
            return STEP_STORAGE_ERROR
        }

    }

    class VolumeAdapter(ctx: Context) : ArrayAdapter<VolumeInfo>(ctx, R.layout.wizard_device_list_item) {

        /**
         * This is the sentinel for the "more" row. The click handler compares against it and never
         * passes it on as a volume.
         */
        val moreItem = VolumeInfo(null, null, null)

        var showPaths = false

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(pos)!!
            val view = convertView ?: ViewHolder(
                    LayoutInflater.from(context!!).inflate(R.layout.wizard_device_list_item, parent, false)!!).itemView
            val holder = ExViewHolder.getHolder<ViewHolder>(view)

            when {
                item !== moreItem -> {
                    holder.title.gravity = Gravity.LEFT

                    // Flags 1 and 2 select the internal and external storage labels. Internal
                    // shows its path only in the expanded list, external always shows it, and any
                    // other volume shows its path with its label beneath.
                    when (item.flags) {
                        1 -> {
                            holder.title.text = context!!.getString(R.string.internalStorage)

                            if (showPaths) {
                                holder.subTitle.visibility = View.VISIBLE
                                holder.subTitle.text = item.devicePath
                            } else {
                                holder.subTitle.visibility = View.GONE
                            }
                        }
                        2 -> {
                            holder.title.text = context!!.getString(R.string.externalStorage)
                            holder.subTitle.text = item.devicePath
                            holder.subTitle.visibility = View.VISIBLE
                        }
                        else -> {
                            holder.title.text = item.devicePath
                            holder.subTitle.text = item.label
                            holder.subTitle.visibility = View.VISIBLE
                        }
                    }
                }
                else -> {
                    holder.title.setText(R.string.list_more)
                    holder.subTitle.visibility = View.GONE
                    holder.title.gravity = Gravity.CENTER
                }
            }

            return view
        }
    }

    private class AppDataAdapter(ctx: Context) : ArrayAdapter<AppDataItem>(ctx, R.layout.wizard_app_data_list_item) {

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(pos)!!
            val view = convertView ?: ViewHolder(
                    LayoutInflater.from(context!!).inflate(R.layout.wizard_app_data_list_item, parent, false)!!).itemView
            val holder = ExViewHolder.getHolder<ViewHolder>(view)
            holder.image.setImageDrawable(item.icon)
            holder.title.text = item.label
            holder.subTitle.text = item.description
            return view
        }
    }

    private class FileTypeAdapter(ctx: Context) : ArrayAdapter<WizardItem>(ctx, 0) {

        /**
         * Headers and type rows use different layouts. Separate view types keep a header view from
         * being handed back for a checkbox row.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getItemViewType(position: Int): Int {
            return if (getItem(position)!!.isHeader()) 0 else 1
        }

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(pos)!!

            val view = convertView ?: LayoutInflater.from(context).inflate(
                    if (item.isHeader())
                        R.layout.wizard_file_types_list_item_header
                    else R.layout.wizard_file_types_list_item, parent, false)

            if (item.isHeader()) {
                val title = view.findViewById<View>(R.id.title) as TextView
                title.setText(FileType.FileCategories.tabTitleResId(item.getCategory()))
            } else {
                val cbTitle = view.findViewById<View>(R.id.title) as CheckBox
                cbTitle.text = " " + item.fileType.name
                cbTitle.isChecked = item.isChecked()
            }

            return view
        }
    }

    private class ViewHolder(root: View) : ExViewHolder(root) {

        val image: ImageView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<ImageView>(R.id.image)!! }
        val title: TextView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<TextView>(R.id.title)!! }
        val subTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<TextView>(R.id.subTitle)!! }
    }

    /**
     * The list is filled once and shared by the three file-type slides, so checks made on one
     * carry over to the others. Categories appear in the order 1, 4, 2, 32, 8, 16, each under its
     * header row.
     */
    private fun populateItems() {
        if (items.isEmpty()) {
            // Header rows carry FileType.RAW but are never checked, so that type never reaches the
            // scan list; only their category is read.
            items.add(WizardItem(true, 1, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 1 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
            items.add(WizardItem(true, 4, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 4 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
            items.add(WizardItem(true, 2, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 2 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
            items.add(WizardItem(true, 32, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 32 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
            items.add(WizardItem(true, 8, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 8 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
            items.add(WizardItem(true, 16, FileType.RAW))
            items.addAll(FileType.values().filter { it.category == 16 && it.visibleInChooser
            }.map { WizardItem(false, it.category, it) })
        }
    }

    private fun readVolume() {
        doAsync { VolumeManager.instance().mounts().refresh() }
    }

    fun getStorageError() {
        doAsync { VolumeManager.instance().mounts().cancel() }
    }

    // File type chooser slide; the block runs when the scan button is pressed
    private fun configureFileTypesStep(onScan: (Wizard.Builder) -> Unit) {
        wizard.addStep {
            customViewRes(R.layout.wizard_file_types_list)
            doOnShow(FileTypesStepConfigurer)
            doOnNext {
                setNextTextRes(R.string.wizardButtonScan)
                goNextIf {
                    onScan(this)
                    false
                }
                val listView = contentView.findViewById<ListView>(R.id.typesList)!!
                val adapter = FileTypeAdapter(wizard.context)
                // The scan button advances only while at least one type is checked; every toggle
                // below recomputes this.
                setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                for (item in items) {
                    adapter.add(item)
                }
                listView.adapter = adapter
                listView.setOnItemClickListener { _, _, position, _ ->
                    val item = adapter.getItem(position)!!
                    if (!item.isHeader()) {
                        // More than five checked types need a confirmation unless already confirmed
                        if (!unlimitedSelection && !item.isChecked()) {
                            // The count is taken before the toggle. With 5 checked, a sixth is
                            // added freely; with 6 checked, the seventh needs confirmation.
                            // Unchecking never asks.
                            if (items.count { it.isChecked() } > 5) {
                                showMultipleScanWarning {
                                    if (!item.isHeader()) {
                                        item.setChecked(!item.isChecked())
                                        listView.invalidateViews()
                                    }
                                    setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                                }
                                return@setOnItemClickListener
                            }
                        }
                        if (!item.isHeader()) {
                            item.setChecked(!item.isChecked())
                            listView.invalidateViews()
                        }
                        setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                        return@setOnItemClickListener
                    }
                    // A header toggles all types of its category
                    val group = items.asSequence().filter { !it.isHeader() && it.getCategory() == item.getCategory() }
                    val unchecked = group.count { !it.isChecked() }
                    // If every row of the category is already checked, the header unchecks them.
                    // An empty category also lands here and changes nothing.
                    if (unchecked <= 0) {
                        for (groupItem in group) {
                            groupItem.setChecked(false)
                        }
                        listView.invalidateViews()
                        setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                        return@setOnItemClickListener
                    }
                    val checked = items.count { it.isChecked() }
                    // Here the whole total counts. With 3 checked and 3 unchecked in the group, 6
                    // exceeds 5 and the warning is shown.
                    if (checked + unchecked <= 5 || unlimitedSelection) {
                        for (groupItem in group) {
                            groupItem.setChecked(true)
                        }
                        listView.invalidateViews()
                        setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                        return@setOnItemClickListener
                    }
                    showMultipleScanWarning {
                        for (groupItem in group) {
                            groupItem.setChecked(true)
                        }
                        listView.invalidateViews()
                        setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                    }
                }
                doOnNext {
                    setNextTextRes(R.string.wizardButtonScan)
                    setNextEnabled(items.firstOrNull { it.isChecked() } != null)
                }
            }
        }
    }

    public override fun onBackPressed() {
        wizard.back()
    }


    public fun showMultipleScanWarning(block: () -> Unit) {

        Ex.checkMainThread()
        val dialog = Alert.Builder()
        dialog.title(R.string.warning)
        dialog.message(R.string.dialog_multiple_scan_file_types)
        dialog.positiveButton(R.string.select_anyway) {
            // Once confirmed, no further limit applies for the life of this activity.
            unlimitedSelection = true

            block()
        }
        dialog.negativeButton(android.R.string.cancel)
        dialog.build().show()
    }

    public fun exitWithAds() {
        Injekt.get<AdInjector>(AdPlacement.ReturnAds).showInterstitial(this, null)
        super.onBackPressed()
    }

    /**
     * start is read before appending, so the span covers exactly the added text. For example, a
     * length of 10 plus 6 appended characters gives the range 10 to 16.
     */
    protected fun SpannableStringBuilder.appendItem(text: CharSequence, what: Any, flags: Int): SpannableStringBuilder {
        val start = length
        append(text)
        setSpan(what, start, length, flags)
        return this
    }
}
