/*
 * Binds MessageTable to the messages table of viber_messages, with its name constants reachable
 * through the Companion. Each constructor first lets the parent build the schema, then finds the
 * address column to set the schema index. A second scan records the position of the body column in
 * bodyIndex. A missing address column aborts construction, while a missing body column falls back
 * to getMinCount. matches requires both body and address values in a cell.
 */
package fennevio.apps.undelete.storage.appdata;

import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;

import java.util.Iterator;

public final class ViberStorage extends MessageTable {
    public static final Companion Companion = new Companion();
    private static String databaseName = "viber_messages";
    private static String tableName = "messages";
    private static String bodyColumn = "body";
    private static String descriptionColumn = "description";
    private static String addressColumn = "address";
    private static String typeColumn = "type";
    private static String dateColumn = "date";
    /**
     * Position of the body column in the schema, or getMinCount when no such column exists; it is
     * set only in the constructors.
     */
    private int bodyIndex;

    private static String requireDb(String db)
    {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    private static IDatabaseFile requireDb(IDatabaseFile db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    public static final class Companion {
        private Companion() {}

        public final String getDatabaseName()
        {
            return ViberStorage.databaseName;
        }

        public final String getTableName()
        {
            return ViberStorage.tableName;
        }

        public final String getBodyColumn()
        {
            return ViberStorage.bodyColumn;
        }

        public final String getDescriptionColumn()
        {
            return ViberStorage.descriptionColumn;
        }

        public final String getAddressColumn()
        {
            return ViberStorage.addressColumn;
        }

        public final String getTypeColumn()
        {
            return ViberStorage.typeColumn;
        }

        public final String getDateColumn()
        {
            return ViberStorage.dateColumn;
        }
    }

    @Override
    public int getMaxCount() {
        // Returns the schema's row count, as the parent does.
        return getSchema().getRowCount();
    }

    public ViberStorage(String db)
    {
        // super runs initColumns first, so getSchema is valid below.
        super(ViberStorage.requireDb(db), Companion.getTableName());

        // First scan: an exhausted iterator leaves column null, which triggers the exception
        // below.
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
        while (!Intrinsics.areEqual(column.getName(), Companion.getAddressColumn()));
        if (column == null) {
            throw new RuntimeException("Can't find address field in database!");
        }
        // Sets the index that getMaxShift returns. This must happen before getMinCount is used as
        // the fallback below.
        getSchema().setIndex(column.getIndex());
        // The second scan restarts from the first column, so body may come before or after
        // address.
        Iterator<ColumnDef> bodyIterator = getSchema().getColumns().iterator();
        do
        {
            if (!bodyIterator.hasNext()) {
                column = null;
                break;
            }
            column = bodyIterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getBodyColumn()));
        // Fallback example: a row count of 10 and an address index of 4 give a bodyIndex of 6.
        this.bodyIndex = (column != null ? column.getIndex() : getMinCount());
    }

    public ViberStorage(IDatabaseFile db)
        throws RemoteException
    {
        // Same two scans as the String constructor; RemoteException propagates from the parent.
        super(ViberStorage.requireDb(db), Companion.getTableName());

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
        while (!Intrinsics.areEqual(column.getName(), Companion.getAddressColumn()));
        if (column == null) {
            throw new RuntimeException("Can't find address field in database!");
        }
        getSchema().setIndex(column.getIndex());
        Iterator<ColumnDef> bodyIterator = getSchema().getColumns().iterator();
        do
        {
            if (!bodyIterator.hasNext()) {
                column = null;
                break;
            }
            column = bodyIterator.next();
        }
        while (!Intrinsics.areEqual(column.getName(), Companion.getBodyColumn()));
        this.bodyIndex = (column != null ? column.getIndex() : getMinCount());
    }

    @Override
    public boolean matches(Cell cell)
    {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // The description column is not consulted; only body and address must hold values.
        return super.matches(cell) && (cell.getValue(Companion.getBodyColumn()) != null) && (cell.getValue(Companion.getAddressColumn()) != null);
    }
}
