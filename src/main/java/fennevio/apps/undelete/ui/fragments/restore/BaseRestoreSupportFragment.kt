package fennevio.apps.undelete.ui.fragments.restore

import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import fennevio.apps.undelete.storage.FileContentStream
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.appdata.MessageTable
import fennevio.apps.undelete.storage.sqlite.CellSource
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile
import fennevio.apps.undelete.storage.sqlite.PageScanner
import fennevio.apps.undelete.storage.sqlite.Row
import fennevio.apps.undelete.storage.svc.StorageServiceConnector
import fennevio.apps.undelete.ui.base.JobFragment
import fennevio.apps.undelete.util.IntentKeys
import java.io.File
import java.util.TreeSet
import tiny.lib.misc.annotations.ContentView
import tiny.lib.support.LogUtils

/**
 * Restores an app's rows (messages or calls) from its database: those it still holds, and those it
 * deleted, which PageScanner finds in the free space of the file. Each row reaches onCellFound
 * once (rows equal by createCellComparator count once), then onScanFinished runs. With root the
 * database is read through the storage service, otherwise directly.
 */
@ContentView("R.layout.fragment_restore")
abstract class BaseRestoreSupportFragment : JobFragment() {
    protected abstract val fileTypes: Array<FileType>
    protected abstract val dbFileName: String

    protected abstract fun createCellComparator(): Comparator<Row>
    @Throws(RemoteException::class)
    protected abstract fun openVolumeMeta(db: IDatabaseFile): MessageTable
    protected abstract fun openDataSource(file: String): MessageTable
    protected abstract fun queryCells(db: SQLiteDatabase): Cursor
    @Throws(RemoteException::class)
    protected abstract fun openCellSource(db: IDatabaseFile): CellSource
    protected abstract fun readCells(cursor: Cursor): List<Row>
    @Throws(RemoteException::class)
    protected abstract fun listCells(cursor: CellSource): List<Row>
    abstract fun onCellFound(cell: Row)
    abstract fun onScanFinished()

    /** The app whose data this is; its applicationInfo.dataDir is the folder of that data. */
    private val packageInfo: PackageInfo?
        get() = arguments?.getParcelable(IntentKeys.Extras.packageInfoKey)

    private val root: Boolean
        get() = arguments?.getBoolean(IntentKeys.Extras.rootKey) ?: false

    /** The app's database file. */
    val databasePath: String
        get() = File(File(packageInfo?.applicationInfo?.dataDir ?: "", "databases"), dbFileName).path

    /** Reads the database in the background. */
    fun startRestoreScan(savedInstanceState: Bundle?) = setupJob {
        job = {
            val rows = TreeSet(createCellComparator())
            try {
                if (root) {
                    val db = StorageServiceConnector.getInstance().openDatabase(databasePath)
                    val table = try {
                        rows.addAll(listCells(openCellSource(db)))
                        openVolumeMeta(db)
                    } finally {
                        db.close()
                    }
                    // The file is read through the descriptor the storage service opens for it.
                    StorageServiceConnector.getInstance().openFileDescriptor(databasePath).use {
                        rows.addAll(deletedRows(File("/proc/self/fd/${it.fd}"), table))
                    }
                } else {
                    SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                        queryCells(db).use { rows.addAll(readCells(it)) }
                    }
                    rows.addAll(deletedRows(File(databasePath), openDataSource(databasePath)))
                }
            } catch (e: Exception) {
                LogUtils.logError(this, "Restore scan", e)
            }
            rows.forEach { onCellFound(it) }
            onScanFinished()
        }
    }

    private fun deletedRows(file: File, table: MessageTable): List<Row> =
            PageScanner.INSTANCE.scan(FileContentStream(file, 0L, file.length()), table) {}

    /** Leaving is allowed; an open selection may hold it. */
    open fun onBackPressed(): Boolean = true

    override fun canGoBack() = onBackPressed()

    /** The contact's name for a phone number, or null. */
    fun getContactName(number: String): String? = try {
        context!!.contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null
    }

    /** The contact's name for a phone number, or the number. */
    fun getDisplayName(number: String): String = getContactName(number) ?: number

    fun parsePhoneNumber(number: String): String = PhoneNumberUtils.formatNumber(number, java.util.Locale.getDefault().country) ?: number

    /** The app's name, as the list showed it. */
    fun getAppName(fallback: String?): String = arguments?.getString(IntentKeys.Extras.deviceLabelKey) ?: fallback ?: ""
}
