/*
 * Binds MessageTable to the messages table of msgstore.db, with its name constants reachable
 * through the Companion. Each constructor lets the parent build the schema, then finds
 * key_remote_jid to set the schema index. It separately records the position of the data column in
 * dataIndex. A missing key_remote_jid column aborts construction, while a missing data column
 * falls back to getMinCount. matches accepts a cell that has a timestamp and either a data or a
 * media_caption value.
 */
package fennevio.apps.undelete.storage.appdata;

import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;

import java.util.Iterator;

public final class WhatsAppStorage extends MessageTable {
    public static final Companion Companion = new Companion();
    private static String databaseName = "msgstore.db";
    private static String tableName = "messages";
    private static String dataColumn = "data";
    private static String captionColumn = "media_caption";
    private static String remoteJidColumn = "key_remote_jid";
    private static String fromMeColumn = "key_from_me";
    private static String timestampColumn = "timestamp";
    /**
     * Position of the data column, or getMinCount when the table has none; it is set only in the
     * constructors.
     */
    private int dataIndex;

    private static String requireDb(String db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    private static IDatabaseFile requireDb(IDatabaseFile db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    public static final class Companion {
        private Companion() {}

        public final String getDatabaseName() {
            return WhatsAppStorage.databaseName;
        }

        public final String getTableName() {
            return WhatsAppStorage.tableName;
        }

        public final String getDataColumn() {
            return WhatsAppStorage.dataColumn;
        }

        public final String getCaptionColumn() {
            return WhatsAppStorage.captionColumn;
        }

        public final String getRemoteJidColumn() {
            return WhatsAppStorage.remoteJidColumn;
        }

        public final String getFromMeColumn() {
            return WhatsAppStorage.fromMeColumn;
        }

        public final String getTimestampColumn() {
            return WhatsAppStorage.timestampColumn;
        }
    }

    @Override
    public int getMaxCount() {
        // Reports the same row count as the parent.
        return getSchema().getRowCount();
    }

    public WhatsAppStorage(String db)
    {
        super(WhatsAppStorage.requireDb(db), Companion.getTableName());
        // Looks for key_remote_jid; an exhausted iterator leaves column null, which aborts
        // construction below.
        Iterator<ColumnDef> iterator = getSchema().getColumns().iterator();
        ColumnDef column;
        do
        {
            if (!iterator.hasNext()) {
                column = null;
                break;
            }
            column = iterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getRemoteJidColumn()));
        if (column == null) {
            throw new RuntimeException("Can't find data field in database!");
        }
        // The position of key_remote_jid becomes getMaxShift, so getMinCount is the row count
        // minus that position.
        getSchema().setIndex(column.getIndex());
        // Restarts from the first column, so the data column can come before key_remote_jid.
        Iterator<ColumnDef> dataIterator = getSchema().getColumns().iterator();
        do
        {
            if (!dataIterator.hasNext()) {
                column = null;
                break;
            }
            column = dataIterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getDataColumn()));
        // Fallback example: a row count of 15 and key_remote_jid at position 1 give a dataIndex of
        // 14.
        this.dataIndex = (column != null ? column.getIndex() : getMinCount());
    }

    public WhatsAppStorage(IDatabaseFile db)
        throws RemoteException
    {
        // Same lookups as the String constructor; RemoteException propagates from the parent.
        super(WhatsAppStorage.requireDb(db), Companion.getTableName());
        Iterator<ColumnDef> iterator = getSchema().getColumns().iterator();
        ColumnDef column;
        do
        {
            if (!iterator.hasNext()) {
                column = null;
                break;
            }
            column = iterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getRemoteJidColumn()));
        if (column == null) {
            throw new RuntimeException("Can't find data field in database!");
        }
        getSchema().setIndex(column.getIndex());
        Iterator<ColumnDef> dataIterator = getSchema().getColumns().iterator();
        do
        {
            if (!dataIterator.hasNext()) {
                column = null;
                break;
            }
            column = dataIterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getDataColumn()));
        this.dataIndex = (column != null ? column.getIndex() : getMinCount());
    }

    @Override
    public boolean matches(Cell cell)
    {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // A cell with only a caption still matches, but a cell without a timestamp never does. For
        // example, data null, caption set and timestamp set passes.
        return super.matches(cell) && ((cell.getValue(Companion.getDataColumn()) != null) || (cell.getValue(Companion.getCaptionColumn()) != null)) && (cell.getValue(Companion.getTimestampColumn()) != null);
    }
}
