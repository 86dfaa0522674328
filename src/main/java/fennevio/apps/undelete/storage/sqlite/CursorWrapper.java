/*
 * Exposes an Android database cursor through the CellSource.Stub contract, passing each call
 * straight to the wrapped cursor with the same arguments and result, so the cursor's position,
 * column lookup and lifetime rules carry over unchanged.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;

public final class CursorWrapper
        extends CellSource.Stub {

    @Override
    public int getColumnCount() {
        return cursor.getColumnCount();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 when no column has that name, as Cursor does, rather than throwing.
        return cursor.getColumnIndex(columnName);
    }

    @Override
    public String getColumnName(int index) {
        return cursor.getColumnName(index);
    }

    @Override
    public String[] getColumnNames() {
        return cursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public double getDouble(int columnIndex) {
        return cursor.getDouble(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        return cursor.getPosition();
    }

    /**
     * Cursor.getShort yields a short, which is widened here to int with its sign kept, so a stored
     * -1 comes back as -1.
     */
    @Override
    public int getShort(int columnIndex) {
        return cursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    @Override
    public boolean isAfterLast() {
        return cursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return cursor.isBeforeFirst();
    }

    @Override
    public boolean isClosed() {
        return cursor.isClosed();
    }

    @Override
    public boolean isFirst() {
        return cursor.isFirst();
    }

    @Override
    public boolean isLast() {
        return cursor.isLast();
    }

    @Override
    public boolean isNull(int columnIndex) {
        return cursor.isNull(columnIndex);
    }

    /**
     * Moves by an offset from the current row, not to an absolute index; moveToPosition does that.
     */
    @Override
    public boolean move(int position) {
        return cursor.move(position);
    }

    @Override
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToLast() {
        return cursor.moveToLast();
    }

    @Override
    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    @Override
    public boolean moveToPosition(int position) {
        return cursor.moveToPosition(position);
    }

    @Override
    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }

    /**
     * The wrapper takes over the cursor; a fresh query cursor sits before the first row, so a move
     * call must come before any read.
     */
    public CursorWrapper(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return cursor.getBlob(columnIndex);
    }

    /**
     * Closes the underlying cursor, so this wrapper must not be read afterwards.
     */
    @Override
    public void close() {
        cursor.close();
    }

    private final Cursor cursor;
}
