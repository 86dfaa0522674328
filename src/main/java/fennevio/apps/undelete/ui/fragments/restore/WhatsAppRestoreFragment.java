/*
 * Fills in MessageRestoreFragment's hooks for a WhatsApp message database: it names the file type
 * and database file, selects every row of the message table, and turns each row into a MessageCell
 * holding the text, from-me flag, remote JID and timestamp under their column names. The per-cell
 * getters then read those same map keys back to give a date, display text, folder, grouping key
 * and number, each falling back to a default when a value is missing or of another type. The
 * constructor sets the two fields every lookup relies on, onViewCreated starts the scan, and
 * exporting logs an analytics event before delegating.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.CellSource;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.Row;
import fennevio.apps.undelete.storage.appdata.MessageTable;
import fennevio.apps.undelete.storage.appdata.WhatsAppStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tiny.lib.support.LogUtils;
import tiny.lib.log.Log2;
import tiny.lib.phone.contacts.NumberUtils;

public final class WhatsAppRestoreFragment extends MessageRestoreFragment {
    /**
     * Database file name returned by getDbFileName, taken from WhatsAppStorage when the fragment
     * is constructed.
     */
    private final String sourceName;
    /**
     * Single-element array; getFileTypes returns this same array instance on every call.
     */
    private final FileType[] fileTypes;

    public WhatsAppRestoreFragment() {
        fileTypes = new FileType[]{FileType.WHATSAPP_MESSAGES};
        sourceName = WhatsAppStorage.Companion.getDatabaseName();
    }

    @Override
    protected FileType[] getFileTypes() {
        return fileTypes;
    }

    @Override
    protected Cursor queryCells(SQLiteDatabase db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        // Reads every column of every row, with no filter or ordering.
        Cursor cursor = db.rawQuery("SELECT * FROM " + WhatsAppStorage.Companion.getTableName(), null);
        // Throws if rawQuery gave null; the quoted string is only the message text for that
        // failure.
        Intrinsics.checkExpressionValueIsNotNull(cursor, "db.rawQuery(\"SELECT * FR\u2026ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected CellSource openCellSource(IDatabaseFile db) throws RemoteException {
        // Same query as queryCells, but run through an IDatabaseFile, which declares
        // RemoteException.
        CellSource cellSource = db.rawQuery("SELECT * FROM " + WhatsAppStorage.Companion.getTableName(), null);
        Intrinsics.checkExpressionValueIsNotNull(cellSource, "db.rawQuery(\"SELECT * FR\u2026ttern.TABLE_NAME}\", null)");
        return cellSource;
    }

    @Override
    protected List<Row> listCells(CellSource cursor) throws RemoteException {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");

        // Column indexes are looked up once, before the loop, and reused for every row.
        int index_msg = cursor.getColumnIndex(WhatsAppStorage.Companion.getDataColumn());
        int index_rjid = cursor.getColumnIndex(WhatsAppStorage.Companion.getRemoteJidColumn());
        int index_stamp = cursor.getColumnIndex(WhatsAppStorage.Companion.getTimestampColumn());
        int index_from = cursor.getColumnIndex(WhatsAppStorage.Companion.getFromMeColumn());
        // _id becomes the MessageCell row id and is kept outside the value map.
        int index_id = cursor.getColumnIndex("_id");

        List<Row> rslt = new ArrayList<Row>();
        // On an empty result moveToFirst is false, no rows are added, and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                // From-me is stored as an Integer and the timestamp as a Long, which getCellFolder
                // and getCellDate depend on when they test the value's type.
                Map<String, Object> values = MapsKt.mapOf(
                        TuplesKt.to(WhatsAppStorage.Companion.getDataColumn(), cursor.getString(index_msg)),
                        TuplesKt.to(WhatsAppStorage.Companion.getFromMeColumn(), cursor.getInt(index_from)),
                        TuplesKt.to(WhatsAppStorage.Companion.getRemoteJidColumn(), cursor.getString(index_rjid)),
                        TuplesKt.to(WhatsAppStorage.Companion.getTimestampColumn(), cursor.getLong(index_stamp))
                );

                MessageCell item = new MessageCell(cursor.getLong(index_id), values);
                rslt.add(item);
            } while (cursor.moveToNext());
        }

        // toList builds a new read-only list; the count is logged only while Log2.enabled is set.
        List<Row> list = CollectionsKt.toList((Iterable) rslt);
        if (Log2.enabled) {
            LogUtils.logInfo(this, "Found " + list.size() + " existing messages", null);
        }
        return list;
    }

    @Override
    protected List<Row> readCells(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");

        // Same conversion as listCells, but on an Android Cursor, where getColumnIndex gives -1
        // for a column the table lacks.
        int index_msg = cursor.getColumnIndex(WhatsAppStorage.Companion.getDataColumn());
        int index_rjid = cursor.getColumnIndex(WhatsAppStorage.Companion.getRemoteJidColumn());
        int index_stamp = cursor.getColumnIndex(WhatsAppStorage.Companion.getTimestampColumn());
        int index_from = cursor.getColumnIndex(WhatsAppStorage.Companion.getFromMeColumn());
        int index_id = cursor.getColumnIndex("_id");

        List<Row> rslt = new ArrayList<Row>();
        // An empty cursor yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                Map<String, Object> values = MapsKt.mapOf(
                        TuplesKt.to(WhatsAppStorage.Companion.getDataColumn(), cursor.getString(index_msg)),
                        TuplesKt.to(WhatsAppStorage.Companion.getFromMeColumn(), cursor.getInt(index_from)),
                        TuplesKt.to(WhatsAppStorage.Companion.getRemoteJidColumn(), cursor.getString(index_rjid)),
                        TuplesKt.to(WhatsAppStorage.Companion.getTimestampColumn(), cursor.getLong(index_stamp))
                );

                MessageCell item = new MessageCell(cursor.getLong(index_id), values);
                rslt.add(item);
            } while (cursor.moveToNext());
        }

        List<Row> list = CollectionsKt.toList((Iterable) rslt);
        if (Log2.enabled) {
            LogUtils.logInfo(this, "Found " + list.size() + " existing messages", null);
        }
        return list;
    }

    @Override
    protected MessageTable openDataSource(String path) {
        Intrinsics.checkParameterIsNotNull(path, "file");
        // Opens message storage over the database file at this path.
        return new WhatsAppStorage(path);
    }

    @Override
    protected MessageTable openVolumeMeta(IDatabaseFile db) throws RemoteException {
        // Same storage type, built over an already open IDatabaseFile instead of a path.
        return new WhatsAppStorage(db);
    }

    @Override
    protected String getDbFileName() {
        return sourceName;
    }

    @Override
    protected String getGroupKey(String address) {
        Intrinsics.checkParameterIsNotNull(address, "address");
        // The group key is whatever formatPhoneNumberToRaw makes of the address; a null result
        // fails the check below.
        String rslt = NumberUtils.formatPhoneNumberToRaw(address);
        Intrinsics.checkExpressionValueIsNotNull(rslt, "NumberUtils.formatPhoneNumberToRaw(address)");
        return rslt;
    }

    @Override
    protected String getCellNumber(Row cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");

        Object v = cell.getValue(WhatsAppStorage.Companion.getRemoteJidColumn());
        // A missing or non-string JID becomes an empty string.
        String from_address = v instanceof String ? (String) v : null;
        String rslt = from_address != null ? from_address : "";
        // Keeps only the part of the JID before '@'.
        if (StringsKt.contains((CharSequence) rslt, (CharSequence) "@", false)) {
            // For "12345@host" the split gives ["12345", "host"] and "12345" is returned; for
            // "@host" the first part is empty, so the whole JID is kept.
            List<String> split = new Regex("@").split((CharSequence) rslt, 0);
            if (split.size() > 0 && ((CharSequence) CollectionsKt.first(split)).length() > 0) {
                rslt = CollectionsKt.first(split);
            }
        }
        return rslt;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the restore scan right after the base view setup, passing along any saved state.
        startRestoreScan(savedInstanceState);
    }

    @Override
    protected long getCellDate(Row item) {
        Intrinsics.checkParameterIsNotNull(item, "item");

        Object obj = item.getValue(WhatsAppStorage.Companion.getTimestampColumn());
        // Any Number is accepted as the timestamp; a missing value or another type gives 0.
        Long d = obj instanceof Number ? ((Number) obj).longValue() : null;
        return d != null ? d : 0;
    }

    @Override
    protected CharSequence getCellDisplayName(Row item) {
        Intrinsics.checkParameterIsNotNull(item, "item");

        // If data is missing or not a String, the caption column is tried, then an empty string,
        // so the result is never null.
        Object obj = item.getValue(WhatsAppStorage.Companion.getDataColumn());
        String dt = obj instanceof String ? (String) obj : null;
        CharSequence d = dt != null ? dt : null;
        if (d == null) {
            obj = item.getValue(WhatsAppStorage.Companion.getCaptionColumn());
            dt = obj instanceof String ? (String) obj : null;
            d = dt != null ? dt : null;
        }
        return d != null ? d : "";
    }

    @Override
    protected MessageRestoreFragment.MessageFolder getCellFolder(Row item) {
        Intrinsics.checkParameterIsNotNull(item, "item");

        Object obj = item.getValue(WhatsAppStorage.Companion.getFromMeColumn());
        // Only an Integer is read; nonzero such as 1 gives OutBox, while 0, a missing value or
        // another type gives Inbox.
        Integer d = obj instanceof Integer ? (Integer) obj : null;
        int n = d != null ? d : 0;
        return n != 0 ? MessageRestoreFragment.MessageFolder.OutBox : MessageRestoreFragment.MessageFolder.Inbox;
    }

    @Override
    protected String getCellKey(Row item) {
        Intrinsics.checkParameterIsNotNull(item, "item");

        // Unlike getCellNumber this keeps the whole JID and uses "<unknown>" rather than an empty
        // string when it is absent.
        Object obj = item.getValue(WhatsAppStorage.Companion.getRemoteJidColumn());
        String d = obj instanceof String ? (String) obj : null;
        return d != null ? d : "<unknown>";
    }

    @Override
    protected void exportMessages() {
        try {
            // Any Throwable from logging the analytics event is caught and ignored, so
            // super.exportMessages still runs.
            Answers.getInstance().logCustom(new CustomEvent("App data restore")
                    .putCustomAttribute("Application", "WhatsApp"));
        } catch (Throwable err) {
        }
        super.exportMessages();
    }
}
