package fennevio.apps.undelete.storage.appdata;

import android.os.RemoteException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.storage.sqlite.Cell;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.Pattern;
import fennevio.apps.undelete.storage.sqlite.Kind;
import fennevio.apps.undelete.storage.sqlite.SerialType;

import java.util.Iterator;

/**
 * Recovery pattern built from one table's column definitions. Every count and offset below comes
 * from the schema's row count and from the index that subclasses set after construction.
 */
public class MessageTable implements Pattern
{
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageTable.class), "columns", "getColumns()Lfahrbot/apps/undelete/storage/sqlite/patterns/ColumnDefs;"))};
    /**
     * Kotlin notNull delegate: reading the columns before setColumns runs throws
     * IllegalStateException. The constructor sets them through initColumns first.
     */
    private final ReadWriteProperty columnsValue = Delegates.INSTANCE.notNull();

    public MessageTable(TableSchema defs) {
        Intrinsics.checkParameterIsNotNull(defs, "defs");
        initColumns(defs);
    }

    protected final void setColumns(TableSchema ls) {
        Intrinsics.checkParameterIsNotNull(ls, "<set-?>");
        this.columnsValue.setValue(this, $$delegatedProperties[0], ls);
    }

    @Override
    public int getMaxCount() {
        return getColumns2().getRowCount();
    }

    @Override
    public int getMaxColumn() {
        // Nine per counted entry, so a count of 5 gives 45.
        return getMaxCount() * 9;
    }

    @Override
    public int getMaxShift() {
        return getColumns2().getIndex();
    }

    @Override
    public int getMinCount() {
        // Count minus shift. For example, a count of 10 with index 3 gives 7.
        return getMaxCount() - getMaxShift();
    }

    @Override
    public int getColumn() {
        return getMinCount();
    }

    public MessageTable(IDatabaseFile db, String tableName)
        throws RemoteException
    {
        this(new TableSchema(MessageTable.requireDb(db), MessageTable.requireTableName(tableName)));
    }

    public MessageTable(String db, String tableName)
    {
        this(new TableSchema(MessageTable.requireDb(db), MessageTable.requireTableName(tableName)));
    }

    private static IDatabaseFile requireDb(IDatabaseFile db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    private static String requireDb(String db) {
        Intrinsics.checkParameterIsNotNull(db, "db");
        return db;
    }

    private static String requireTableName(String tableName) {
        Intrinsics.checkParameterIsNotNull(tableName, "tableName");
        return tableName;
    }

    /**
     * Stores the column definitions and relaxes the rowid alias column "_id",
     * whose value is not kept in the record itself.
     */
    protected void initColumns(TableSchema ls) {
        Intrinsics.checkParameterIsNotNull(ls, "defs");
        setColumns(ls);
        boolean flag;
        ColumnDef col = null;
        // Only the first column at index 0 named "_id" is changed. An "_id" anywhere else stays as
        // declared, and with no match the schema is left untouched.
        Iterator it = ((Iterable) getColumns2().getColumns()).iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ColumnDef col2 = (ColumnDef)(it.next());
            if ((col2.getIndex() == 0) && Intrinsics.areEqual(col2.getName(), "_id")) {
                flag = true;
            } else {
                flag = false;
            }
            if (flag) {
                col = col2;
                break;
            }
        }
        ColumnDef it2 = col;
        if (it2 != null) {
            ColumnDef localColumnDef = it2;
            // Null type, no default and nullable, so the empty slot the record keeps for this
            // column is still accepted.
            localColumnDef.setType(Kind.Null);
            localColumnDef.setHaveDefault(false);
            localColumnDef.setNullable(true);
        }
    }

    @Override
    public long sizeOf(SerialType st) {
        Intrinsics.checkParameterIsNotNull(st, "firstSerial");
        if (!Intrinsics.areEqual(st, SerialType.NULL)) {
            // position of the first column after the first one that can hold the serial type
            Iterator it = CollectionsKt.drop((Iterable) getColumns2().getColumns(), 1).iterator();
            int index = 0;
            while (true) {
                if (!it.hasNext()) {
                    // -1 means no column is compatible, which falls through to the 0 return below.
                    index = -1;
                    break;
                }
                ColumnDef columnDef = (ColumnDef) it.next();
                if (st.isCompatible(columnDef.getType(), columnDef.isOptional())) {
                    break;
                }
                index++;
            }
            long i = index;
            // Positions outside 0..shift give 0. Example: count 10, shift 3, first compatible at
            // position 2 gives 10 - 2 - 1 = 7.
            if ((i <= (long) getMaxShift()) && (i >= (long) 0)) {
                return ((long) getMaxCount() - i - (long) 1);
            } else {
                return (long) 0;
            }
        } else {
            // A NULL first serial type yields the full count.
            return (long) getMaxCount();
        }
    }

    @Override
    public boolean accepts(int i, int j, SerialType st) {
        Intrinsics.checkParameterIsNotNull(st, "serial");
        // i + j is the column position. Positions past the last column accept nothing.
        if ((i + j) < (getColumns2().getColumns()).size()) {
            return st.isCompatible(((ColumnDef) (getColumns2().getColumns()).get(i + j)).getType(), ((ColumnDef) (getColumns2().getColumns()).get(i + j)).isOptional());
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // The base pattern accepts every cell; subclasses narrow this.
        return true;
    }

    @Override
    public void fill(Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // Names get positions counted from 0 in iteration order, so they are relative to the
        // cell's shift, not to the table.
        Iterator fi = (SequencesKt.drop(CollectionsKt.asSequence((Iterable) (getColumns2().getColumns())), cell.getShift()).iterator());
        int idx = 0;

        while (fi.hasNext()) {
            ColumnDef def = (ColumnDef) fi.next();
            (cell.getNames()).put(def.getName(), idx++);
        }
    }

    protected final TableSchema getColumns2() {
        return (TableSchema)this.columnsValue.getValue(this, $$delegatedProperties[0]);
    }
}
