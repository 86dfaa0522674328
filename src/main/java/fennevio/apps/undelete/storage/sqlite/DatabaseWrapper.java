/*
 * Runs raw SQL queries on an SQLiteDatabase through the IDatabaseFile.Stub contract and wraps each
 * result cursor in a CursorWrapper.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseWrapper
        extends IDatabaseFile.Stub {

    @Override
    public CellSource rawQuery(String query, String[] args) {
        Cursor c = db.rawQuery(query, args);
        // A null cursor stays null instead of being wrapped.
        return c != null ? new CursorWrapper(c) : null;
    }

    @Override
    public void close() {
        db.close();
    }

    public DatabaseWrapper(SQLiteDatabase db) {
        this.db = db;
    }

    private final SQLiteDatabase db;
}
