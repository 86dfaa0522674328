package fennevio.apps.undelete.util

import android.os.Handler
import android.os.Looper
import android.support.v7.util.SortedList
import android.util.SparseArray
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FragmentedFile
import fennevio.apps.undelete.storage.SaveListener
import fennevio.apps.undelete.storage.ScanListener
import fennevio.apps.undelete.storage.StorageEntry
import fennevio.apps.undelete.storage.VolumeInfo
import fennevio.apps.undelete.storage.svc.StorageServiceConnector
import fennevio.apps.undelete.ui.base.ProgressTracker
import fennevio.apps.undelete.ui.base.StatusMessage
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import tiny.lib.misc.AppContext

/**
 * The one recovery manager of the app: opens and mounts a volume through the storage service,
 * runs the scans, and keeps what they find: in the order found (an entry's flags hold its index
 * there) and, per category (0 for all), sorted as the user chose, with listeners for the lists.
 */
class FileRecoveryManager private constructor() {
    /** Where the opened volume's files are mounted, so that they can be read by path. */
    var fsMountPath: String? = null

    val scanResultList = ArrayList<StorageEntry>()

    val resultMap = SparseArray<Pair<SortedList<StorageEntry>, Results>>()

    /** The main thread's handler: the lists change only there. */
    val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var fileSystem: FileSystem? = null

    init {
        for (category in CATEGORIES) {
            val results = Results()
            resultMap.put(category, Pair(SortedList(StorageEntry::class.java, results), results))
        }
    }

    /** The folder path with links resolved, as the storage service sees it. */
    fun resolvePath(path: String): String = File(path).canonicalPath

    fun getFileAt(index: Int): StorageEntry? = synchronized(scanResultList) { scanResultList.getOrNull(index) }

    fun openFileSystem(volume: VolumeInfo, generic: Boolean): FileSystem? =
            StorageServiceConnector.getInstance().openFileSystem(volume, generic)

    /** Mounts fs in the app's files folder, so that found entries can be read by path. */
    fun mountFileSystem(fs: FileSystem) {
        val mountPoint = File(AppContext.getContext().filesDir, "mnt").path
        fs.mount(fs.volume.devicePath, mountPoint, 0, 0, 0)
        fsMountPath = mountPoint
    }

    /**
     * Scans fs (the fast scan, and the deep scan for types) and files what it finds; entries in
     * hidden folders are kept only when one of hidden accepts them. onMessage hears the progress
     * (0 to 10000, or -1) and status texts. fresh drops earlier results first.
     */
    fun findMedia(fs: FileSystem, fast: Boolean, deep: Boolean, fresh: Boolean, types: IntArray?, hidden: List<FilenameFilter>,
                  onMessage: (Int, String?) -> Unit): StatusMessage {
        if (fresh) {
            // The scan adds to scanResultList at once and to the lists on the main thread, after this.
            synchronized(scanResultList) { scanResultList.clear() }
            handler.post { for (i in 0 until resultMap.size()) resultMap.valueAt(i).first.clear() }
        }
        fileSystem = fs
        var failure: String? = null
        val chunked = HashMap<Long, Chunked>()
        val listener = object : ScanListener.Stub() {
            override fun onStatus(status: Int, message: String?) {
                failure = message
            }

            override fun onWarning(level: Int, message: String?) = onMessage(level, message)

            override fun onResult(entry: StorageEntry) {
                if (isShown(entry, hidden)) add(entry, fs)
            }

            /** A file of many extents comes in slices: the first gives their number, the others where they start. */
            override fun onChunkFound(entry: StorageEntry, streamIndex: Int, offsets: LongArray?, copies: Int) {
                val key = entry.dateDeleted
                val file = chunked.getOrPut(key) { Chunked(entry as FragmentedFile, streamIndex) }
                System.arraycopy(offsets!!, 0, file.extents.runs, if (file.received == 0) 0 else streamIndex, copies)
                file.received += copies
                if (file.received >= file.extents.runs.size) {
                    chunked.remove(key)
                    file.entry.extents = file.extents
                    if (isShown(file.entry, hidden)) add(file.entry, fs)
                }
            }

            override fun onChunkRemoved(entry: StorageEntry, streamIndex: Int, offsets: LongArray?, copies: Int) {}
        }
        try {
            if (fast) fs.performFastScan(listener)
            if (deep && failure == null) fs.performDeepScan(listener, 0, types)
        } finally {
            fileSystem = null
        }
        // The lists change on the main thread; the scan is done once they hold all it found.
        val filed = CountDownLatch(1)
        handler.post { filed.countDown() }
        filed.await()
        return StatusMessage(failure == null, failure, failure != null)
    }

    private fun isShown(entry: StorageEntry, hidden: List<FilenameFilter>): Boolean {
        val path = entry.path ?: return true
        val folder = path.split('/').firstOrNull { it.startsWith(".") } ?: return true
        return hidden.any { it.accept(File(path), folder) }
    }

    private fun add(entry: StorageEntry, fs: FileSystem) {
        entry.setVolume(fs)
        synchronized(scanResultList) {
            entry.flags = scanResultList.size
            scanResultList.add(entry)
        }
        if (isListed(entry)) handler.post {
            resultMap.get(0).first.add(entry)
            resultMap.get(entry.fileType.category)?.first?.add(entry)
        }
    }

    /**
     * Saves entry's bytes to target through the storage service, showing the share done on
     * progress (whole or fractional percents); cancel stops it and drops the partial file.
     */
    @JvmOverloads
    fun restoreFile(entry: StorageEntry, target: File, cancel: AtomicBoolean, progress: ProgressTracker?, fractionalPercent: Boolean = false): Boolean =
            entry.volume.saveFile(entry, target.path, object : SaveListener.SaveListenerStub() {
                override fun onProgress(offset: Long): Boolean {
                    if (progress != null && entry.size > 0) {
                        val percent = offset * 100f / entry.size
                        if (fractionalPercent) progress.setPercentFloat(percent) else progress.setPercent(percent.toInt())
                    }
                    return !cancel.get()
                }
            })

    /** Empties the lists; their listeners stay. */
    fun resetResults() {
        synchronized(scanResultList) { scanResultList.clear() }
        for (i in 0 until resultMap.size()) resultMap.valueAt(i).first.clear()
    }

    /** Lists again what was found, less the files below the size limit, in AppSettings' order. */
    fun refresh() {
        val shown = synchronized(scanResultList) { scanResultList.filter { isListed(it) } }
        for (i in 0 until resultMap.size()) resultMap.valueAt(i).first.apply {
            beginBatchedUpdates()
            clear()
            addAll(if (resultMap.keyAt(i) == 0) shown else shown.filter { it.fileType.category == resultMap.keyAt(i) })
            endBatchedUpdates()
        }
    }

    /** Big enough, and deleted unless files in use are shown too (a carved file on allocated blocks is in use). */
    private fun isListed(entry: StorageEntry) = entry.size >= AppSettings.instance.sizeLowerLimit &&
            !(AppSettings.instance.hideNotDeletedFiles && entry.allocation > 0)

    /** Stops the scan under way; what it found stays. */
    fun signalAbort() {
        fileSystem?.apply {
            abortFastScan()
            abortDeepScan()
        }
    }

    /** Stops the scan under way, also when it is paused. */
    fun cancelScan() {
        fileSystem?.resumeScan()
        signalAbort()
    }

    /** A file whose extents arrive in slices. */
    private class Chunked(val entry: FragmentedFile, count: Int) {
        val extents = FragmentedFile.ExtentList(count)
        var received = 0
    }

    /** Hears the changes of a category's list, on the main thread. */
    interface ResultsListener {
        fun onItemsChanged(index: Int, count: Int)
        fun onItemsInserted(startIndex: Int, count: Int)
        fun onItemMoved(fromIndex: Int, toIndex: Int)
        fun onItemsRemoved(startIndex: Int, count: Int)
    }

    /** A listener that only needs to know that the list changed. */
    object ProgressListener {
        fun create(changed: () -> Unit) = object : ResultsListener {
            override fun onItemsChanged(index: Int, count: Int) = changed()
            override fun onItemsInserted(startIndex: Int, count: Int) = changed()
            override fun onItemMoved(fromIndex: Int, toIndex: Int) = changed()
            override fun onItemsRemoved(startIndex: Int, count: Int) = changed()
        }
    }

    /** A category list's order (AppSettings' comparator) and its listeners. */
    class Results : SortedList.Callback<StorageEntry>() {
        private val listeners = ArrayList<ResultsListener>()

        fun addListener(listener: ResultsListener) {
            listeners += listener
        }

        fun removeListener(listener: ResultsListener) {
            listeners -= listener
        }

        /** Drops the listeners. */
        fun reset() = listeners.clear()

        override fun compare(a: StorageEntry, b: StorageEntry) = AppSettings.instance.comparator.compare(a, b)

        override fun areContentsTheSame(a: StorageEntry, b: StorageEntry) = a === b

        override fun areItemsTheSame(a: StorageEntry, b: StorageEntry) = a === b

        override fun onInserted(position: Int, count: Int) = listeners.forEach { it.onItemsInserted(position, count) }

        override fun onRemoved(position: Int, count: Int) = listeners.forEach { it.onItemsRemoved(position, count) }

        override fun onMoved(fromPosition: Int, toPosition: Int) = listeners.forEach { it.onItemMoved(fromPosition, toPosition) }

        override fun onChanged(position: Int, count: Int) = listeners.forEach { it.onItemsChanged(position, count) }
    }

    companion object {
        /** All, then the FileType categories: images, audio, video, documents, archives, books. */
        private val CATEGORIES = intArrayOf(0, 1, 2, 4, 8, 16, 32)

        /** The intent extra that carries an entry's index in the results. */
        val indexFileName = "file_index"

        /** Accepts entries in hidden folders: the shred scan lists them too. */
        @JvmField
        val hiddenDirFilter = FilenameFilter { _, _ -> true }

        @JvmStatic
        val instance: FileRecoveryManager by lazy { FileRecoveryManager() }
    }
}
