package fennevio.apps.undelete.storage.appdata;

import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.CellSource;
import fennevio.apps.undelete.storage.sqlite.DatabaseWrapper;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's columns read from PRAGMA table_info, and the shift (index) that a recovery pattern
 * allows before its key column.
 */
public class TableSchema
{
    private final List<ColumnDef> columns = new ArrayList<>();
    /**
     * Starts at 0 and stays there until setIndex is called.
     */
    private int index;

    public TableSchema(IDatabaseFile db, String table) throws RemoteException
    {
        // The table name is bound as a parameter. notnull is quoted because it is an SQL keyword.
        CellSource c = db.rawQuery("SELECT cid, name, type, \"notnull\", dflt_value FROM pragma_table_info(?)", new String[]{table});
        // With no cursor the column list stays empty and getRowCount returns 0; a lookup such as
        // CallLogTable's then throws.
        if (c == null) return;
        try
        {
            int cid = c.getColumnIndex("cid"), name = c.getColumnIndex("name"), type = c.getColumnIndex("type");
            int notNull = c.getColumnIndex("notnull"), dflt = c.getColumnIndex("dflt_value");
            while (c.moveToNext())
            {
                // haveDefault comes before nullable in the arguments; a notnull of 1 gives
                // nullable false.
                columns.add(new ColumnDef(c.getInt(cid), c.getString(name), ColumnDef.affinity(c.getString(type)),
                        !c.isNull(dflt), c.getInt(notNull) == 0));
            }
        }
        finally
        {
            c.close();
        }
    }

    public TableSchema(String dbPath, String table)
    {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try
        {
            // Only the columns are copied across; the temporary schema's index is not.
            columns.addAll(new TableSchema(new DatabaseWrapper(db), table).getColumns());
        }
        catch (RemoteException e)
        {
            // A RemoteException is rethrown unchecked, so this constructor declares no exception.
            throw new IllegalStateException(e);
        }
        finally
        {
            // The database is closed once the columns have been read; the ColumnDefs hold no
            // reference to it.
            db.close();
        }
    }

    /** The number of columns. */
    public int getRowCount() { return columns.size(); }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public List<ColumnDef> getColumns() { return columns; }
}
