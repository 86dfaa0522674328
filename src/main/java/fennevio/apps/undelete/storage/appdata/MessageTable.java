/*
 * Adapts a TableSchema to the Pattern interface, so that the column definitions of one table
 * decide how records are judged and labelled. The schema sits in a Kotlin notNull delegate, which
 * initColumns sets once from the primary constructor. Every count getter is derived from the
 * schema's row count and index, and sizeOf, accepts and fill read its column list. The secondary
 * constructors build the schema from a database handle or name plus a table name. Subclasses run
 * their own column lookups after this constructor returns.
 */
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

public class MessageTable implements Pattern
{
    /**
     * Reflection handle for the "schema" property, passed to the delegate's getValue and setValue;
     * its single entry is used by both setSchema and getSchema.
     */
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageTable.class), "schema", "getSchema()Lfennevio/apps/undelete/storage/appdata/TableSchema;"))};
    /**
     * Kotlin notNull delegate: reading the schema before setSchema runs throws
     * IllegalStateException. The constructor sets them through initColumns first.
     */
    private final ReadWriteProperty schema = Delegates.INSTANCE.notNull();

    public MessageTable(TableSchema defs) {
        Intrinsics.checkParameterIsNotNull(defs, "defs");
        // This runs before any subclass constructor body, so subclasses can read getSchema as soon
        // as super returns.
        initColumns(defs);
    }

    protected final void setSchema(TableSchema ls) {
        Intrinsics.checkParameterIsNotNull(ls, "<set-?>");
        this.schema.setValue(this, $$delegatedProperties[0], ls);
    }

    @Override
    public int getMaxCount() {
        return getSchema().getRowCount();
    }

    @Override
    public int getMaxColumn() {
        // Scales the row count by a fixed factor, so a row count of 4 gives 36.
        return getMaxCount() * 9;
    }

    @Override
    public int getMaxShift() {
        return getSchema().getIndex();
    }

    @Override
    public int getMinCount() {
        // Row count minus the schema index: a row count of 12 and an index of 3 give 9. getColumn
        // returns this same value.
        return getMaxCount() - getMaxShift();
    }

    @Override
    public int getColumn() {
        return getMinCount();
    }

    public MessageTable(IDatabaseFile db, String tableName)
        throws RemoteException
    {
        // The null checks sit in static helpers because Java requires this(...) to be the first
        // statement, so they can only run while its arguments are evaluated.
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
        // The schema must be set before getSchema is read below, or the notNull delegate throws.
        setSchema(ls);
        boolean flag;
        ColumnDef col = null;
        // Only the first column at index 0 named "_id" is changed, because the loop stops there;
        // if none matches, col stays null and nothing is altered.
        Iterator<ColumnDef> it = getSchema().getColumns().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ColumnDef col2 = it.next();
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
        if (col != null) {
            col.setType(Kind.Null);
            col.setHaveDefault(false);
            col.setNullable(true);
        }
    }

    @Override
    public long sizeOf(SerialType st) {
        Intrinsics.checkParameterIsNotNull(st, "firstSerial");
        // A NULL serial type fits any position, so the full row count is returned.
        if (!Intrinsics.areEqual(st, SerialType.NULL)) {
            // position of the first column after the first one that can hold the serial type
            Iterator<ColumnDef> it = CollectionsKt.drop(getSchema().getColumns(), 1).iterator();
            // index counts from the second column, so 0 means schema column 1; running out of
            // columns sets it to -1.
            int index = 0;
            while (true) {
                if (!it.hasNext()) {
                    index = -1;
                    break;
                }
                ColumnDef columnDef = it.next();
                if (st.isCompatible(columnDef.getType(), columnDef.isOptional())) {
                    break;
                }
                index++;
            }
            long i = index;
            // Positions past the schema index, or no match at all, give 0. Otherwise, a row count
            // of 10 and an index of 2 give 10 - 2 - 1 = 7.
            if ((i <= getMaxShift()) && (i >= 0)) {
                return (getMaxCount() - i - 1);
            } else {
                return 0;
            }
        } else {
            return getMaxCount();
        }
    }

    @Override
    public boolean accepts(int i, int j, SerialType st) {
        Intrinsics.checkParameterIsNotNull(st, "serial");
        // i + j addresses one schema column; positions at or past the column count return false
        // instead of throwing.
        if ((i + j) < getSchema().getColumns().size()) {
            return st.isCompatible(getSchema().getColumns().get(i + j).getType(), getSchema().getColumns().get(i + j).isOptional());
        } else {
            return false;
        }
    }

    @Override
    public boolean matches(Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // The base pattern accepts every cell; subclasses add their own conditions.
        return true;
    }

    @Override
    public void fill(Cell cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // Skips the cell's shift count of leading columns and numbers the rest from 0. With
        // columns a, b, c, d and a shift of 2, c maps to 0 and d to 1; a repeated name keeps its
        // last position.
        Iterator<ColumnDef> fi = SequencesKt.drop(CollectionsKt.asSequence(getSchema().getColumns()), cell.getShift()).iterator();
        int idx = 0;

        while (fi.hasNext()) {
            ColumnDef def = fi.next();
            cell.getNames().put(def.getName(), idx++);
        }
    }

    protected final TableSchema getSchema() {
        return (TableSchema)this.schema.getValue(this, $$delegatedProperties[0]);
    }
}
