/*
 * A binder interface with the methods of a database cursor, each able to throw RemoteException. A
 * Stub registers itself under DESCRIPTOR when it is constructed, and asInterface finds an
 * implementation only through queryLocalInterface. Any caller, such as TableSchema, walks the rows
 * with moveToNext, reads columns by the indexes that getColumnIndex returns, and closes the source
 * in a finally block.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface to the rows of a query on an opened database file: a cursor served by the
 * storage service (CursorWrapper). The service runs in the app's process, so a binder always
 * resolves to its local Stub.
 */
public interface CellSource extends IInterface
{
    int getColumnCount() throws RemoteException;
    int getColumnIndex(String columnName) throws RemoteException;
    String getColumnName(int index) throws RemoteException;
    String[] getColumnNames() throws RemoteException;
    int getCount() throws RemoteException;
    double getDouble(int columnIndex) throws RemoteException;
    int getInt(int columnIndex) throws RemoteException;
    long getLong(int columnIndex) throws RemoteException;
    int getPosition() throws RemoteException;
    int getShort(int columnIndex) throws RemoteException;
    String getString(int columnIndex) throws RemoteException;
    byte[] getBlob(int columnIndex) throws RemoteException;
    boolean isAfterLast() throws RemoteException;
    boolean isBeforeFirst() throws RemoteException;
    boolean isClosed() throws RemoteException;
    boolean isFirst() throws RemoteException;
    boolean isLast() throws RemoteException;
    boolean isNull(int columnIndex) throws RemoteException;
    boolean move(int position) throws RemoteException;
    boolean moveToFirst() throws RemoteException;
    boolean moveToLast() throws RemoteException;
    boolean moveToNext() throws RemoteException;
    boolean moveToPosition(int position) throws RemoteException;
    boolean moveToPrevious() throws RemoteException;
    /**
     * Callers close this in a finally block once the rows have been read.
     */
    void close() throws RemoteException;

    public static abstract class Stub extends Binder implements CellSource
    {
        /**
         * attachInterface registers under this key and asInterface looks it up, so the two must
         * stay the same.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.sqlite.CellSource";

        public Stub()
        {
            // Makes queryLocalInterface on this binder return this stub.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local CellSource behind the binder, or null. */
        public static CellSource asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            // There is no proxy fallback: a binder that holds no local CellSource yields null
            // here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof CellSource ? (CellSource) iin : null;
        }

        @Override
        public IBinder asBinder()
        {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
