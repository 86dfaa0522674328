/*
 * Binds MessageTable to the sms table of mmssms.db and exposes the database, table and column
 * names through the Companion. Each constructor builds the schema through the parent, then looks
 * up the address column. It stores that column's position as the schema index, which the parent's
 * getMaxShift and getMinCount use. matches keeps only records whose body and address values are
 * both present.
 */
package fennevio.apps.undelete.storage.appdata;

import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;

import java.util.Iterator;

public final class SmsStorage extends MessageTable {
    public static final Companion Companion = new Companion();
    private static String databaseName;
    private static String tableName;
    private static String bodyColumn;
    private static String addressColumn;
    private static String typeColumn;
    private static String dateColumn;

    private static String requireDb(String db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    private static IDatabaseFile requireDb(IDatabaseFile db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getDatabaseName() {
            return SmsStorage.databaseName;
        }

        public final String getTableName() {
            return SmsStorage.tableName;
        }

        public final String getBodyColumn() {
            return SmsStorage.bodyColumn;
        }

        public final String getAddressColumn() {
            return SmsStorage.addressColumn;
        }

        public final String getTypeColumn() {
            return SmsStorage.typeColumn;
        }

        public final String getDateColumn() {
            return SmsStorage.dateColumn;
        }
    }

    static {
        // The name constants are set once when the class loads; the Companion getters read them.
        databaseName = "mmssms.db";
        tableName = "sms";
        bodyColumn = "body";
        addressColumn = "address";
        typeColumn = "type";
        dateColumn = "date";
    }

    public SmsStorage(String db)
    {
        // The parent builds the schema and runs initColumns before the lookup below.
        super(SmsStorage.requireDb(db), Companion.getTableName());
        // Scans for the first column named "address"; an exhausted iterator sets column to null
        // and breaks out, which also covers an empty column list.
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
        // With address at column 3, getMaxShift becomes 3 and getMinCount becomes the row count
        // minus 3.
        getSchema().setIndex(column.getIndex());
    }


    public SmsStorage(IDatabaseFile db)
        throws RemoteException
    {
        // Same lookup as the String constructor; RemoteException propagates from the parent
        // constructor.
        super(SmsStorage.requireDb(db), Companion.getTableName());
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
    }

    @Override
    public boolean matches(Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // A cell is rejected if either body or address has no value.
        return super.matches(cell) && (cell.getValue(Companion.getBodyColumn()) != null) && (cell.getValue(Companion.getAddressColumn()) != null);
    }
}
