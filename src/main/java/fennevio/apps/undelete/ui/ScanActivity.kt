/*
 * Scans one storage volume for recoverable files, lists the results in category tabs, and hosts
 * the restore and shred jobs started from those lists. onCreate reads the volume and the scan
 * flags from saved state or from the launching intent, logs analytics events, builds the tabs, and
 * then starts the scan through runWithRetry on a single-thread executor. The scan callback drives
 * a ProgressTracker and an ongoing notification. When a non-premium user leaves the screen, the
 * scan is paused until onResume or an ACTION_RESUME event. Back and up navigation go through
 * abortScanIfNeeded, which asks the user to confirm aborting whichever job is running. EventBus
 * events carry pause, resume, sort changes and ad re-enabling into onEvent.
 */
package fennevio.apps.undelete.ui

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.support.v4.view.ViewPager
import android.support.v7.view.ActionMode
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.squareup.picasso.Picasso
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.ui.base.ActionToast
import fennevio.apps.undelete.ui.base.AdGate
import fennevio.apps.undelete.ui.base.CategoryTab
import fennevio.apps.undelete.ui.base.ProgressTracker
import fennevio.apps.undelete.ui.base.RestoreHost
import fennevio.apps.undelete.ui.base.RewardAdActivity
import fennevio.apps.undelete.ui.base.StatusMessage
import fennevio.apps.undelete.ui.base.wizard.FileWizard
import fennevio.apps.undelete.ui.base.wizard.ShredWizard
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.ui.fragments.FiltersFragment
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.FileRecoveryManager
import fennevio.apps.undelete.util.UndeleteService
import tiny.lib.log.Log2
import tiny.lib.misc.AppContext
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.TabPagerAdapter
import tiny.lib.misc.app.bindView
import tiny.lib.misc.events.EventBus
import tiny.lib.misc.utils.IntentUtils
import tiny.lib.misc.utils.StringResolver
import tiny.lib.support.IntentKt
import tiny.lib.support.LogUtils
import tiny.lib.support.android.async.BackgroundExecutor
import tiny.lib.ui.dialogs.alert.Alert
import tiny.lib.ui.dialogs.alert.AlertDialogs
import tiny.lib.views.viewpager.TitlePageIndicator
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * Implements several host interfaces so that shared wizards and dialogs can reach its volume,
 * progress panel, abort flags and action mode. Its fields are read both on the main thread and on
 * the executor thread that runs the scan.
 */
@ContentView("R.layout.scan_activity")
class ScanActivity : RewardAdActivity(), AdGate, RestoreHost, FileWizard, ShredWizard, EventBus.Listener {

    /**
     * Set to true by the scan body on the executor thread. It is cleared after every attempt and
     * by abortScan. runWithRetry retries or reports errors only while it is true, and
     * onUserLeaveHint acts only while it is true.
     */
    private var scanning = false
    /**
     * Set by restoreTo and cleared through setBusy or by a second abortRestore. While this or
     * shredding is true, startSupportActionMode refuses to start selection.
     */
    var restoring = false
    var shredding = false
    /**
     * Written only by the wrapper callback in startSupportActionMode, so it is non-null exactly
     * while selection mode is open.
     */
    private var actionMode: ActionMode? = null
    /**
     * elapsedRealtime of the back press that last showed the exit prompt. A second press within
     * 3000 ms of it leaves the screen.
     */
    private var lastBackPress = 0L
    /**
     * Null until the scan body opens it on the executor. The main thread also reads it to check
     * and toggle the paused state.
     */
    private var fileSystem: FileSystem? = null
    /**
     * Besides its use in the scan call, a deep scan limits the tabs to the chosen categories.
     */
    private var deepScan = false
    /**
     * A shred scan passes the hidden-directory filter to findMedia and enables the shred menu
     * item.
     */
    private var shredFiles = false
    private var genericScan = false
    /**
     * True from onUserLeaveHint during a scan until the next onResume. While it is true,
     * runWithRetry parks its error dialog instead of showing it.
     */
    var inBackground = false
        private set
    /**
     * An error dialog parked while the screen was in the background. runWithRetry clears it at the
     * start of every attempt.
     */
    var dialog: AlertDialog? = null
    /**
     * Every notify call checks this flag. It is true only after the user left during a scan, and
     * onResume and abortScan clear it.
     */
    private var notifyVisible = false
    /**
     * Cached at creation. It decides whether leaving the screen pauses the scan. An ACTION_RESUME
     * event also sets it to true.
     */
    private var premium = false
    /**
     * Container into which each tracker's view is added for the length of its job.
     */
    val progress: GrowingLayout by bindView()
    private val mainFrame: SmartUpdateFrame by bindView()
    private val pagerHeader: TitlePageIndicator by bindView()
    private val pager: ViewPager by bindView()
    /**
     * Assigned in initViews. The notNull delegate throws if it is read earlier.
     */
    private var pagerAdapter: TabPagerAdapter by Delegates.notNull()
    /**
     * Holds every CategoryTab passed to addTab, in the order the tabs were added.
     */
    private val tabs = ArrayList<CategoryTab>()
    /**
     * Single thread, so scan attempts and their retries run one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Handed out as cancelFlag. restoreTo clears it, and abortRestore sets it for the restore loop
     * to see.
     */
    val restoreAbortingFlag = AtomicBoolean(false)
    /**
     * Handed out through getAbortRequested and set by abortShred.
     */
    val shredAbortingFlag = AtomicBoolean(false)
    var volume: VolumeInfo by Delegates.notNull()
    /**
     * The three trackers are created in initViews, which must run before startScan uses
     * scanProgress.
     */
    private var scanProgress: ProgressTracker by Delegates.notNull()
    var restoreProgress: ProgressTracker by Delegates.notNull()
    var shredProgress: ProgressTracker by Delegates.notNull()
    /**
     * Ordinals into FileType.values(). createIntent writes them, and they are saved across
     * recreation. If the list is empty, a deep scan gets no category tabs at all.
     */
    private var fileTypes = intArrayOf()
    private var canNavigateUp = true

    override fun isBannersEnabled() = canNavigateUp

    // Restoring and shredding share the progress container; startSupportActionMode keeps them
    // apart, so the running one owns the busy state and the progress panel.
    override val storage get() = volume
    override val cancelFlag get() = restoreAbortingFlag
    override fun getContainer() = progress
    override fun getActionMode() = actionMode
    /**
     * When shredding is true the shred tracker is returned, even if a restore is also flagged.
     */
    override fun getProgressDialog() = if (shredding) shredProgress else restoreProgress
    override fun getAbortRequested() = shredAbortingFlag
    override fun isActive() = restoring || shredding
    /**
     * Writes whichever flag is current. With shredding true, setBusy(false) clears shredding, and
     * any later call then writes restoring instead.
     */
    override fun setBusy(busy: Boolean) = if (shredding) shredding = busy else restoring = busy
    /**
     * A retried upload reruns the restore with the same list of entries.
     */
    override fun retryGDriveUpload(files: List<StorageEntry?>?) = restoreFiles(files)

    /**
     * Sets shredding before delegating, so getProgressDialog and setBusy route to the shred
     * tracker for the whole shred.
     */
    override fun shredFiles(collection: Collection<StorageEntry>, function0: () -> Unit) {
        shredding = true
        ShredWizard.Helper.performShred(this, collection, function0)
    }

    /**
     * Forwards to the shared unlock-dialog helper, passing this activity as the host.
     */
    override fun showUnlockDialog(activity: android.app.Activity, unlocked: Boolean, titleRes: Int, messageRes: Int, buyRes: Int, cancelRes: Int,
                                  rewardCallback: (() -> Unit) -> Unit, allowReward: Boolean, allowPurchase: Boolean, onPurchased: () -> Unit) =
            AdGate.UnlockDialogs.showUnlockDialog(this, activity, unlocked, titleRes, messageRes, buyRes, cancelRes, rewardCallback, allowReward, allowPurchase, onPurchased)

    /**
     * startScan adds this action to the builder. setPauseNotify, setResumeNotify and
     * showResultState then rewrite its icon, intent and title in place. The builder keeps this
     * same object, so the next notification() carries the change.
     */
    private val notifyAction by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Action(StringResolver.resolveId(this, "R.drawable.ic_action_av_play"), getString(R.string.resume_in_background),
                IntentKt.getServicePendingIntentDefault(IntentKt.createIntent(UndeleteService::class.java, UndeleteService.ACTION_RESUME), 0, 0, null, 6, null))
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. It is acquired at the start
     * of each scan attempt and released in that attempt's finally block. It is null when the power
     * service is unavailable.
     */
    private val wakeLock by lazy(LazyThreadSafetyMode.NONE) {
        (getSystemService(Context.POWER_SERVICE) as PowerManager?)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
    }

    /**
     * The channel is created on first access, which comes before any notify or cancel call on this
     * manager.
     */
    private val notificationManager by lazy(LazyThreadSafetyMode.NONE) {
        (getSystemService(Context.NOTIFICATION_SERVICE)!! as NotificationManager).apply {
            // Since Android 8 a notification shows only on a channel.
            if (Build.VERSION.SDK_INT >= 26)
                createNotificationChannel(NotificationChannel(NOTIFY_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
    }

    /** The scan notification as the builder has it, on the app's channel. */
    private fun notification(): Notification = if (Build.VERSION.SDK_INT >= 26)
        /**
         * Rebuilds a platform builder from the compat-built notification so that the channel id
         * can be set on it. The compat builder was made without a channel.
         */
        Notification.Builder.recoverBuilder(this, notificationBuilder.build()).setChannelId(NOTIFY_CHANNEL).build()
    else notificationBuilder.build()

    /**
     * Reopens this activity. SINGLE_TOP makes a running top instance receive onNewIntent instead
     * of starting a new one. It serves as the content intent and, after the scan, as the
     * show-results action.
     */
    private val notifyIntent by lazy(LazyThreadSafetyMode.NONE) {
        IntentKt.getActivityPendingIntentDefault(IntentKt.createIntent(ScanActivity::class.java, null).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0, 0, this, 2, null)
    }

    /**
     * Shared between the main thread and the scan callback, which updates its title, text and
     * progress on every message.
     */
    private val notificationBuilder by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Builder(this)
    }

    /**
     * Clears the interrupted-scan flag, links the progress container to the main frame and caches
     * the premium state before any scan logic runs.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        AppSettings.instance.setScanInterrupted(false)
        progress.setNeighbourView(mainFrame)
        premium = AppSettings.instance.isPremium()

        // The saved bundle wins over the intent extras, so a recreated activity reads back exactly
        // what onSaveInstanceState stored under the same keys.
        val extras = bundle ?: intent?.extras
        val volumeInfo = extras?.getParcelable<VolumeInfo>(EXTRA_VOLUME)
        // Without a volume the activity finishes without registering for events or starting a
        // scan.
        if (volumeInfo != null) {
            // Subscribes to the four events handled in onEvent.
            EventBus.register(this, true, "ADS_RE_ENABLE_EVENT", UndeleteService.ACTION_RESUME, UndeleteService.ACTION_PAUSE, EVENT_SORT_CHANGED)
            AppSettings.instance.setLastVolume(null as String?)
            volume = volumeInfo
            // Each read falls back to the field's current value when the bundle itself is null.
            // getIntArray returns null for a missing key, which leaves fileTypes empty.
            deepScan = extras?.getBoolean(EXTRA_DEEP_SCAN, deepScan) ?: deepScan
            fileTypes = extras?.getIntArray(EXTRA_FILE_TYPES) ?: fileTypes
            shredFiles = extras?.getBoolean(EXTRA_SHRED_FILES) ?: shredFiles
            genericScan = extras?.getBoolean(EXTRA_GENERIC_SCAN) ?: genericScan
            try {
                // Maps the ordinals to FileType values, groups them by category name and logs one
                // event per distinct name. For example, two image types and one audio type log two
                // events. The mode flags may overlap, so one scan can log under several event
                // names.
                if (deepScan && fileTypes.isNotEmpty()) {
                    fileTypes.map { FileType.values()[it] }.groupBy { FileType.FileCategories.categoryName(it.category) }.keys.forEach {
                        Answers.getInstance().logCustom(CustomEvent("File Scan").putCustomAttribute("Category", it))
                    }
                }
                if (genericScan && fileTypes.isNotEmpty()) {
                    fileTypes.map { FileType.values()[it] }.groupBy { FileType.FileCategories.categoryName(it.category) }.keys.forEach {
                        Answers.getInstance().logCustom(CustomEvent("Generic Scan").putCustomAttribute("Category", it))
                    }
                }
                if (shredFiles && fileTypes.isNotEmpty()) {
                    fileTypes.map { FileType.values()[it] }.groupBy { FileType.FileCategories.categoryName(it.category) }.keys.forEach {
                        Answers.getInstance().logCustom(CustomEvent("Shred Scan").putCustomAttribute("Category", it))
                    }
                }
                // The journal event is logged only when none of the three mode flags is set.
                if (!deepScan && !shredFiles && !genericScan)
                    Answers.getInstance().logCustom(CustomEvent("Journal Scan"))
            } catch (ex: Throwable) {
                // Ignore
            }
            // initViews must come first, because it resets the shared results and creates
            // scanProgress, which startScan uses.
            initViews(volume)
            startScan(volume)
        } else {
            finish()
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)

        // Every extra onCreate reads is saved, so a recreated activity runs the same scan.
        bundle.putParcelable(EXTRA_VOLUME, volume)
        bundle.putBoolean(EXTRA_DEEP_SCAN, deepScan)
        bundle.putIntArray(EXTRA_FILE_TYPES, fileTypes)
        bundle.putBoolean(EXTRA_SHRED_FILES, shredFiles)
        bundle.putBoolean(EXTRA_GENERIC_SCAN, genericScan)
    }

    /**
     * ACTION_RESUME arrives from the pause notification built for non-premium users. Both the
     * reward and the purchase paths are offered. Completing either posts ACTION_RESUME on the bus,
     * and onEvent then resumes the scan and marks the user as premium.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == UndeleteService.ACTION_RESUME)
            showUnlockDialog(this, false, R.string.title_unlock_features, R.string.message_unlock_background, R.string.unlock, android.R.string.cancel,
                    ::showRewardedAd, true, true) { EventBus.post(UndeleteService.ACTION_RESUME) }
    }

    /**
     * Submits run to the scheduler. If the result is not fresh, or run threw, and the activity is
     * alive and still scanning, the attempt is resubmitted with one fewer retry. With the default
     * of 3, that allows up to four attempts before an error dialog appears on the main thread.
     * abortScan clears scanning, which stops both the retrying and the dialog.
     */
    fun runWithRetry(scheduler: ExecutorService, retries: Int = 3, run: () -> StatusMessage) {
        scheduler.submit(Runnable {
            dialog = null
            // An exception becomes a non-fresh StatusMessage with the unknown-error text, so it
            // takes the same retry path as a failed result. It is logged only when scanning is
            // already false.
            val result = try {
                run()
            } catch (ex: Exception) {
                if (!isFinishing && !isDestroyed && !scanning)
                    LogUtils.logError(this, "runSafe", ex)
                StatusMessage(false, getString(R.string.unknown_error), false)
            }
            if (!result.isFresh && !isFinishing && !isDestroyed && scanning) {
                if (retries > 0) {
                    runWithRetry(scheduler, retries - 1, run)
                } else {
                    val showError = Runnable {
                        try {
                            AlertDialogs.prepare()
                            val errorDialog = Alert.Builder().run {
                                title(R.string.error)
                                content(result.message)
                                // retries is 0 here, so Retry gives exactly one more attempt, and
                                // the dialog returns if that attempt fails.
                                positiveButton(R.string.retry) { runWithRetry(scheduler, retries, run) }
                                negativeButton(R.string.close) { abortScan() }
                                create()
                            }
                            // In the background the user sees a toast immediately, and the dialog
                            // is parked for onResume to show.
                            if (inBackground) {
                                Toast.makeText(this@ScanActivity, "${getString(R.string.error)}: ${result.message}!", Toast.LENGTH_LONG).show()
                                dialog = errorDialog
                            } else {
                                errorDialog.show()
                            }
                        } catch (ex: Exception) {
                            Log2.error("safeCall", ex)
                            Toast.makeText(this@ScanActivity, "${getString(R.string.error)}: ${result.message}!", Toast.LENGTH_LONG).show()
                        }
                    }
                    if (Thread.currentThread() == AppContext.getMainThread())
                        showError.run()
                    else
                        AppContext.post(showError)
                }
            } else {
                dialog = null
            }
            // Cleared after every attempt. A resubmitted attempt was already queued above and sets
            // the flag again when it starts scanning.
            scanning = false
        })
    }

    /**
     * Sets up the paused-looking notification once, then submits the scan body. That body returns
     * a StatusMessage to runWithRetry.
     */
    private fun startScan(volume: VolumeInfo) {
        with(notificationBuilder) {
            setContentTitle(getString(R.string.scan_paused))
            setSmallIcon(StringResolver.resolveId(this@ScanActivity, "R.drawable.ic_app_notify"))
            setOngoing(true)
            setContentIntent(notifyIntent)
            addAction(notifyAction)
        }

        runWithRetry(executor) {
            try {
                val showProgress = Runnable {
                    progress.addView(scanProgress.view)
                    // The maximum of 10000 matches the scale that the notification progress uses
                    // below.
                    scanProgress.max = 10000
                    scanProgress.updateProgressTitleRes(-1, R.string.message_initializing, R.string.calculating)
                }
                if (Thread.currentThread() == AppContext.getMainThread())
                    showProgress.run()
                else
                    AppContext.post(showProgress)

                if (Log2.enabled)
                    LogUtils.logDebug(this, "Performing scan...", null)

                // Acquired before the file system is opened, so the scan continues with the screen
                // off. The finally block always releases it.
                wakeLock?.acquire()

                // Set only here. runWithRetry checks it after run returns to decide whether to
                // retry.
                scanning = true

                if (Log2.enabled)
                    LogUtils.logDebug(this, "Opening file system...", null)
                fileSystem = FileRecoveryManager.instance.openFileSystem(volume, genericScan)

                // A file system that cannot be opened yields a non-fresh message, which leads to a
                // retry. The finally block still removes the panel and releases the lock.
                val fs = fileSystem ?: return@runWithRetry StatusMessage(false, "Can't open file system!", false)
                if (Log2.enabled)
                    LogUtils.logDebug(this, "Scanning...", null)

                var lastUpdate = 0L
                FileRecoveryManager.instance.mountFileSystem(fs)
                if (Log2.enabled)
                    LogUtils.logDebug(this, "Mounted FS", null)

                val hidden = ArrayList<FilenameFilter>()
                if (shredFiles)
                    hidden.add(FileRecoveryManager.hiddenDirFilter)
                // The callback receives a progress value l and an optional name f. remainingMillis
                // of -1 means the time left is unknown. Otherwise it is shown in seconds, so
                // 125000 ms prints as 02:05. An l of -1 makes the notification progress
                // indeterminate.
                val result = FileRecoveryManager.instance.findMedia(fs, !deepScan, deepScan, true, fileTypes, hidden) { l, f ->
                    try {
                        val time = if (scanProgress.remainingMillis != -1L)
                            DateUtils.formatElapsedTime(scanProgress.remainingMillis / 1000L)
                        else
                            getString(R.string.calculating)
                        if (f != null)
                            scanProgress.updateProgressStatus(l, f, true)
                        else
                            scanProgress.updateProgressTitle(l, R.string.message_processing, true)
                        if (fileSystem?.isPaused ?: false) {
                            notificationBuilder.setContentTitle(getString(R.string.scan_paused))
                        } else {
                            notificationBuilder.setContentTitle(f)
                        }
                        val currentTime = SystemClock.elapsedRealtime()
                        // The notification text and progress change at most once per 1000 ms. The
                        // first message always passes, because lastUpdate starts at 0. Only a
                        // visible notification is re-posted, always under id 2.
                        if (currentTime - lastUpdate > 1000L) {
                            notificationBuilder.setContentText(getString(R.string.notify_scan, FileRecoveryManager.instance.scanResultList.size, time))
                            notificationBuilder.setProgress(10000, l, l == -1)
                            if (notifyVisible)
                                notificationManager.notify(2, notification())
                            lastUpdate = currentTime
                        }
                    } catch (ex: Throwable) {
                        LogUtils.logWarning(this, "onMessage()", ex)
                    }
                }
                if (Log2.enabled)
                    LogUtils.logDebug(this, "Completed scan: result: " + result.isFresh, null)
                result
            } finally {
                if (Log2.enabled)
                    LogUtils.logDebug(this, "Releasing locks...", null)
                val hideProgress = Runnable {
                    try {
                        progress.removeView(scanProgress.view)
                    } catch (ex: Exception) {
                        Log2.error("safeCall", ex)
                    }
                }
                if (Thread.currentThread() == AppContext.getMainThread())
                    hideProgress.run()
                else
                    AppContext.post(hideProgress)

                wakeLock?.release()

                // Posted to the main thread when needed. It swaps the action to show results and
                // drops the time estimate from the text.
                val notifyComplete = Runnable {
                    notificationBuilder.setContentTitle(getString(R.string.scan_complete))
                    notificationBuilder.setContentText(getString(R.string.notify_scan_no_eta, FileRecoveryManager.instance.scanResultList.size))
                    showResultState()
                    if (notifyVisible)
                        notificationManager.notify(2, notification())
                }
                if (Thread.currentThread() == AppContext.getMainThread())
                    notifyComplete.run()
                else
                    AppContext.post(notifyComplete)

                if (Log2.enabled)
                    LogUtils.logDebug(this, "Completed.", null)
            }
        }
    }

    /**
     * The count listener hangs on the category's progress notifier in resultMap and posts each new
     * list size to the tab on the main thread. A category missing from the map leaves its count at
     * 0. The fragment receives the category, the shred flag and the volume as arguments.
     */
    private fun addTab(category: Int, tab: CategoryTab) {
        tabs += tab
        val list = FileRecoveryManager.instance.resultMap[category]?.first
        FileRecoveryManager.instance.resultMap[category]?.second?.apply {
            addListener(FileRecoveryManager.ProgressListener.create {
                AppContext.post {
                    tab.setText(list?.size() ?: 0)
                    pagerHeader.invalidate()
                }
            })
        }
        pagerAdapter.addTab(FileListFragment::class.java, Bundle().apply {
            putInt(FileListFragment.categoryKey, category)
            putBoolean(EXTRA_SHRED_FILES, shredFiles)
            putParcelable(EXTRA_VOLUME, volume)
        }, tab)
    }

    /**
     * Finishes only when nothing was in progress. Otherwise this press has just closed selection
     * mode or shown an abort prompt.
     */
    override fun onSupportNavigateUp(): Boolean {
        return if (abortScanIfNeeded()) {
            finish()
            true
        } else {
            false
        }
    }

    /**
     * Resets the shared result store and every category's progress notifier before addTab attaches
     * its listeners, so the counts start at zero.
     */
    private fun initViews(volumeInfo: VolumeInfo) {
        supportActionBar?.apply {
            setTitle(R.string.app_name_ab)
            subtitle = volumeInfo.label
            setDisplayHomeAsUpEnabled(true)
        }
        pagerAdapter = TabPagerAdapter(this, pager, null)
        pager.adapter = pagerAdapter

        FileRecoveryManager.instance.resetResults()
        val fsi = FileRecoveryManager.instance
        (0..fsi.resultMap.size() - 1).forEach { fsi.resultMap.valueAt(it).second.reset() }

        val color = resources.getColor(R.color.action_bar_color)

        val fileTypes = fileTypes.map { FileType.values()[it] }
        // A scan that is not deep shows all seven tabs. A deep scan shows only the chosen
        // categories, plus All when there is more than one. Only category 1 gives one Images tab;
        // categories 1 and 2 give All, Images and Audio.
        val categories = fileTypes.groupBy { it.category }.keys

        if (!deepScan || categories.size > 1)
            addTab(0, CategoryTab(this, getString(R.string.tab_all), color))

        if (!deepScan || categories.contains(1))
            addTab(1, CategoryTab(this, getString(R.string.tab_images), color))
        if (!deepScan || categories.contains(4))
            addTab(4, CategoryTab(this, getString(R.string.tab_video), color))
        if (!deepScan || categories.contains(2))
            addTab(2, CategoryTab(this, getString(R.string.tab_audio), color))
        if (!deepScan || categories.contains(16))
            addTab(16, CategoryTab(this, getString(R.string.tab_archives), color))
        if (!deepScan || categories.contains(8))
            addTab(8, CategoryTab(this, getString(R.string.tab_documents), color))
        if (!deepScan || categories.contains(32))
            addTab(32, CategoryTab(this, getString(R.string.tab_books), color))

        // With no file types this gives 0, and ViewPager raises any value below 1 to 1.
        pager.offscreenPageLimit = Math.min(3, categories.size)
        pagerHeader.apply {
            setViewPager(pager)
            setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Finishes selection mode on every page change, so a selection never carries over
                // to another category.
                override fun onPageSelected(i: Int) {
                    actionMode?.finish()
                }

                override fun onPageScrollStateChanged(i: Int) {

                }
            })
        }
        // Each tracker inflates its own copy of the layout, so its view can be added to and
        // removed from the container on its own.
        scanProgress = ProgressTracker(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false), null)
        restoreProgress = ProgressTracker(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false), null)
        shredProgress = ProgressTracker(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false), null)
    }

    /**
     * Returns null while a restore or shred is running. The wrapper records the mode in actionMode
     * and then overrides the shred item, which is visible only on shred scans of a writeable file
     * system. It sets that visibility after the caller's onCreateActionMode, so the caller cannot
     * undo it.
     */
    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        if (restoring || shredding)
            return null

        return super.startSupportActionMode(object : ActionMode.Callback {

            override fun onCreateActionMode(mode: ActionMode, menu: Menu?): Boolean {
                actionMode = mode
                val onCreateActionMode = callback.onCreateActionMode(mode, menu)
                menu?.apply {
                    findItem(R.id.menu_item_shred)?.apply {
                        isVisible = shredFiles && (fileSystem?.isWriteable ?: false)
                    }
                }
                return onCreateActionMode
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu?): Boolean {
                return callback.onPrepareActionMode(mode, menu)
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem?): Boolean {
                return callback.onActionItemClicked(mode, item)
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                actionMode = null
                callback.onDestroyActionMode(mode)
            }
        })
    }

    /**
     * Aborts a running scan, closes the file system and releases a held wake lock. Each group of
     * steps sits in its own try block, so a failure in one skips neither the rest nor
     * super.onDestroy.
     */
    override fun onDestroy() {
        try {
            if (scanning) {
                abortScan()
            }
            fileSystem?.close()
        } catch (ex: Exception) {
            // IGNORE
        }
        try {
            fileSystem?.close()
            if (wakeLock?.isHeld ?: false)
                wakeLock?.release()

        } catch (ex: Exception) {
            // IGNORE
        }
        try {
            if (wakeLock?.isHeld ?: false)
                wakeLock?.release()

        } catch (ex: Exception) {
            // IGNORE
        }

        super.onDestroy()
    }

    /**
     * Works in two stages. The first call shows the aborting status and raises the flag for the
     * restore loop. A second call made while the flag is still set marks the restore as done and
     * removes its panel immediately.
     */
    fun abortRestore() {
        if (restoreAbortingFlag.get()) {
            restoring = false
            progress.removeView(restoreProgress.view)
        }
        restoreProgress.setStatusRes(R.string.message_aborting)
        restoreAbortingFlag.set(true)
    }

    fun abortShred() {
        if (shredAbortingFlag.get()) {
            shredding = false
            progress.removeView(shredProgress.view)
        }
        shredProgress.setStatusRes(R.string.message_aborting)
        shredAbortingFlag.set(true)
    }

    /**
     * Hides the notification and blocks further notifications. It also clears scanning, so
     * runWithRetry neither retries nor reports an error. The panel itself is removed by
     * startScan's finally block.
     */
    fun abortScan() {
        scanProgress.setStatusRes(R.string.message_aborting)
        notifyVisible = false
        scanning = false
        notificationManager.cancel(2)
        FileRecoveryManager.instance.signalAbort()
    }

    /**
     * Returns true only when nothing is in progress. The checks run in order: selection mode,
     * restore, scan, shred, and only the first one that applies is handled. A confirmation dialog
     * aborts only on its positive button, and the method returns false right away whatever the
     * user picks.
     */
    fun abortScanIfNeeded(): Boolean {
        if (actionMode != null) {
            actionMode?.finish()
        } else if (restoring) {
            AlertDialogs.prepare()
            Alert.Builder().apply {
                title(R.string.confirmAbort)
                message(R.string.abortRestore)
                positiveButton(R.string.abort) {
                    abortRestore()
                }
                negativeButton(R.string.no)
                create().show()
            }
        } else if (scanning) {
            AlertDialogs.prepare()
            Alert.Builder().apply {
                title(R.string.confirmAbort)
                message(R.string.abortScan)
                positiveButton(R.string.abort) {
                    abortScan()
                }
                negativeButton(R.string.no)
                create().show()
            }
        } else if (shredding) {
            AlertDialogs.prepare()
            Alert.Builder().apply {
                title(R.string.confirmAbort)
                message(R.string.abortShred)
                positiveButton(R.string.abort) {
                    abortShred()
                }
                negativeButton(R.string.no)
                create().show()
            }
        } else {
            return true
        }
        return false
    }

    /**
     * A press with nothing running first shows a prompt. A press within 3000 ms of that prompt
     * cancels the scan, closes the file system and resets the results on an IO thread, then
     * leaves. For example, a prompt at 10000 ms followed by a press at 12500 leaves, while a press
     * at 14000 shows the prompt again.
     */
    override fun onBackPressed() {
        if (abortScanIfNeeded()) {
            if (SystemClock.elapsedRealtime() - lastBackPress > 3000L) {
                lastBackPress = SystemClock.elapsedRealtime()
                Toast.makeText(this, R.string.back_prompt, Toast.LENGTH_SHORT).show()
            } else {
                BackgroundExecutor.getInstance().io().submit(Runnable {
                    try {
                        FileRecoveryManager.instance.cancelScan()
                        fileSystem?.close()
                        FileRecoveryManager.instance.resetResults()
                    } catch (ex: Exception) {
                    }
                })
                super.onBackPressed()
            }
        }
    }

    /**
     * Acts only during a scan. Premium users keep scanning behind a notification with a pause
     * action. For everyone else, the tracker marks a segment start and the scan pauses behind a
     * resume action.
     */
    override fun onUserLeaveHint() {
        if (scanning) {
            inBackground = true
            notifyVisible = true
            if (premium) {
                setResumeNotify()
            } else {
                scanProgress.markSegmentStart()
                setPauseNotify()
                fileSystem?.pauseScan()
            }
        }
        super.onUserLeaveHint()
    }

    /**
     * Cancels the notification, resumes a scan that leaving the screen paused, and closes the
     * tracker's segment.
     */
    override fun onResume() {
        super.onResume()
        inBackground = false
        // A parked error dialog is shown once; its buttons then decide.
        dialog?.show()
        dialog = null
        notifyVisible = false
        notificationManager.cancel(2)
        try {
            if (fileSystem?.isPaused ?: false) {
                scanProgress.markSegmentEnd()
                fileSystem?.resumeScan()
            }
        } catch (ex: Exception) {
            LogUtils.logWarning(this, "Error", ex)
        }
    }

    /**
     * Runs the destination picker on the main thread, starting from the first entry. After the
     * user picks, it ends selection mode and restores into the resolved path.
     */
    fun attachFiles(files: List<StorageEntry>?) {
        val choosePath = Runnable {
            pickSaveDestination(this, files?.get(0), volume) {
                actionMode?.finish()
                restoreTo(File(FileRecoveryManager.instance.resolvePath(it)), files)
            }
        }
        if (Thread.currentThread() == AppContext.getMainThread())
            choosePath.run()
        else
            AppContext.post(choosePath)
    }

    /**
     * Clears the abort flag from any earlier restore before marking the activity busy, so an old
     * abort cannot cancel the new restore.
     */
    fun restoreTo(outPath: File, files: List<StorageEntry>?) {
        restoreAbortingFlag.set(false)
        restoring = true
        restoreToDirectory(this, outPath, files)
    }

    /**
     * The toast text depends on success. Its action opens the file list at the target directory.
     */
    fun showRestoreResult(success: Boolean, dir: File) {
        val path = dir.absolutePath
        val showToast = Runnable {
            ActionToast.createFromResource(this,
                    if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple,
                    1) {
                startActivity(FSListActivity.createIntent(path))
            }.show()
        }
        if (Thread.currentThread() == AppContext.getMainThread())
            showToast.run()
        else
            AppContext.post(showToast)
    }

    /**
     * The checked item is the stored sort group. The chosen button sets the direction, and the
     * change reaches the lists through EVENT_SORT_CHANGED, which onEvent turns into a refresh.
     */
    private fun showSortDialog() {
        AlertDialogs.prepare()
        val listBuilder = Alert.Builder()
        listBuilder.title(R.string.title_sort)
        listBuilder.setItems(R.string.sort_item_by_scan, R.string.sort_item_by_size, R.string.sort_item_by_type)
        listBuilder.setCheckedItem(AppSettings.instance.getSortGroup())
        listBuilder.setButtons(R.string.descending, R.string.ascending) { _, which ->
            // A group's comparators are ascending, then descending.
            AppSettings.instance.setSortOrder(if (which == DialogInterface.BUTTON_POSITIVE) AppSettings.instance.defaultSortDirection else AppSettings.instance.defaultSortOrder)
            AppSettings.instance.setSortGroup(listBuilder.checkedItem)
            EventBus.post(EVENT_SORT_CHANGED)
        }
        listBuilder.create().show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scan_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hidden for premium users. ADS_RE_ENABLE_EVENT invalidates the menu, so this runs again.
        menu?.findItem(R.id.menu_item_purchase)?.isVisible = !AppSettings.instance.isPremium()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item?.itemId) {
            R.id.menu_item_purchase -> AppSettings.instance.purchase(R.string.managedItemFull)
            R.id.menu_item_about -> startActivity(IntentKt.createIntent(AboutActivity::class.java, null))
            R.id.menu_item_sort -> showSortDialog()
            R.id.menu_item_filters -> {
                // Removes any FiltersFragment with the same tag in the same transaction and adds
                // the transaction to the back stack, so back dismisses the filters. The fragment
                // receives the deep and generic flags.
                supportFragmentManager?.beginTransaction()?.let { ft ->
                    val prev = supportFragmentManager?.findFragmentByTag(FiltersFragment.tag)
                    if (prev != null) {
                        ft.remove(prev)
                    }
                    ft.addToBackStack(null)
                    FiltersFragment().also {
                        it.arguments = Bundle().apply {
                            putBoolean(EXTRA_DEEP_SCAN, deepScan)
                            putBoolean(EXTRA_GENERIC_SCAN, genericScan)
                        }
                    }.show(ft, FiltersFragment.tag)
                }
            }
            R.id.menu_item_tips -> {
                AlertDialogs.prepare()
                Alert.Builder().apply {
                    setCancelable(true)
                    title(R.string.helpScanInterfaceTitle)
                    message(R.string.helpScanInterfaceScreen)
                    setNeutralButton(R.string.close)
                    create().apply {
                        setCanceledOnTouchOutside(true)
                        show()
                    }
                }
            }
            R.id.menu_item_send_logs -> Log2.sendLog(this, "BETA_DEBUG_REPORT")
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Makes the action resume the scan. For premium users a tap goes straight to the service.
     * Other users' taps reopen this activity with ACTION_RESUME, and onNewIntent then offers the
     * unlock dialog first.
     */
    private fun setPauseNotify() {
        notifyAction.icon = StringResolver.resolveId(this, "R.drawable.ic_action_av_play")
        notifyAction.actionIntent = if (AppSettings.instance.isPremium()) {
            IntentKt.getServicePendingIntentDefault(IntentKt.createIntent(UndeleteService::class.java, UndeleteService.ACTION_RESUME), 0, 0, null, 6, null)
        } else {
            IntentKt.createIntent(ScanActivity::class.java, UndeleteService.ACTION_RESUME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .let { IntentKt.getActivityPendingIntentDefault(it, 0, 0, this, 3, null) }
        }
        notifyAction.title = getString(R.string.resume_in_background)
        notificationBuilder.setContentTitle(getString(R.string.scan_paused))
        if (notifyVisible)
            notificationManager.notify(2, notification())
    }

    /**
     * Makes the action pause the scan through the service, which returns as ACTION_PAUSE in
     * onEvent.
     */
    private fun setResumeNotify() {
        notifyAction.icon = StringResolver.resolveId(this, "R.drawable.ic_action_av_pause")
        notifyAction.actionIntent = IntentKt.getServicePendingIntentDefault(IntentKt.createIntent(UndeleteService::class.java, UndeleteService.ACTION_PAUSE), 0, 0, null, 6, null)
        notifyAction.title = getString(R.string.pause_scan)

        notificationBuilder.setContentTitle(getString(R.string.message_scanning_for_files))
        if (notifyVisible)
            notificationManager.notify(2, notification())
    }

    /**
     * After the scan, the action opens this activity to show its results, without an icon.
     */
    private fun showResultState() {
        notifyAction.icon = 0
        notifyAction.actionIntent = notifyIntent
        notifyAction.title = getString(R.string.show_results)
    }

    @Throws(RemoteException::class)
    override fun onEvent(event: String, vararg data: Any?) {
        super.onEvent(event, *data)
        when (event) {
            "ADS_RE_ENABLE_EVENT" -> {
                invalidateOptionsMenu()
                premium = AppSettings.instance.isPremium()
            }
            UndeleteService.ACTION_RESUME -> {
                // Resumes only a paused scan (onResume may have resumed it already). Marking
                // premium here makes the next onUserLeaveHint keep scanning instead of pausing.
                if (fileSystem?.isPaused ?: false) {
                    fileSystem?.resumeScan()
                    setResumeNotify()
                    scanProgress.markSegmentEnd()
                }
                premium = true
            }
            EVENT_SORT_CHANGED -> FileRecoveryManager.instance.refresh()
            UndeleteService.ACTION_PAUSE -> {
                if (!(fileSystem?.isPaused ?: true)) {
                    fileSystem?.pauseScan()
                    setPauseNotify()
                    scanProgress.markSegmentStart()
                }
            }
        }
    }

    /**
     * These keys are shared by createIntent, onCreate, onSaveInstanceState and the fragment
     * arguments.
     */
    companion object {
        const val NOTIFY_CHANNEL = "scan"
        val TAG = "ScanActivity"
        val EXTRA_VOLUME = "extra_volume"
        val EXTRA_DEEP_SCAN = "extra_deep_scan"
        val EXTRA_SHRED_FILES = "extra_shred_files"
        val EXTRA_GENERIC_SCAN = "extra_generic_scan"
        val EXTRA_FILE_TYPES = "extra_file_types"

        val EVENT_SORT_CHANGED = "EVENT_SORT_CHANGED"

        /**
         * File types travel as ordinals. A null list puts a null extra, and onCreate then keeps an
         * empty array.
         */
        fun createIntent(volume: VolumeInfo, deepScan: Boolean, shredFiles: Boolean, genericScan: Boolean, fileTypes: List<FileType>?): Intent {
            return IntentUtils.getIntent(ScanActivity::class.java)
                    .putExtra(EXTRA_VOLUME, volume)
                    .putExtra(EXTRA_DEEP_SCAN, deepScan)
                    .putExtra(EXTRA_GENERIC_SCAN, genericScan)
                    .putExtra(EXTRA_SHRED_FILES, shredFiles)
                    .putExtra(EXTRA_FILE_TYPES, fileTypes?.let { ft -> ft.map { it.ordinal }.toIntArray() })
        }

    }

    /** Iterator that can hand back one pushed item before continuing with the wrapped iterator. */
    class PeekingIterator<T>(private val wrapped: Iterator<T>) : Iterator<T> {
        /**
         * Holds at most one pushed item, with null meaning none. For a nullable T, pushing null
         * therefore pushes nothing.
         */
        private var pending: T? = null

        /**
         * Replaces any earlier pending item without returning it, and returns this so the call can
         * be chained.
         */
        fun withPending(item: T): PeekingIterator<T> {
            this.pending = item
            return this
        }

        override fun hasNext(): Boolean {
            return pending != null || wrapped.hasNext()
        }

        /**
         * Hands out the pending item first and clears it, so the wrapped iterator continues where
         * it stopped.
         */
        override fun next(): T {
            val item = pending
            return if (item != null) {
                pending = null
                item
            } else {
                wrapped.next()
            }
        }
    }
}
