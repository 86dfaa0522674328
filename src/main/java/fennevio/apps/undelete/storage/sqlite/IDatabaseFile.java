/*
 * Binder interface that lets a client in another process query a database file: rawQuery sends SQL
 * with its string arguments and gets back a CellSource binder, and close ends use of the file.
 * Stub is the receiving side, which unpacks each transaction in onTransact and calls its
 * subclass's rawQuery or close. Proxy is the sending side, which packs the same fields in the same
 * order into a Parcel and waits for the reply. asInterface picks between them, so a caller in the
 * same process uses the object directly without marshalling.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDatabaseFile extends IInterface
{
    public abstract CellSource rawQuery(String sql, String[] args) throws RemoteException;

    public abstract void close() throws RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDatabaseFile
    {
        /**
         * Proxy writes this string as the interface token and Stub checks it with
         * enforceInterface, so both ends must use the same value; it is also the answer to
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.sqlite.IDatabaseFile";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an fennevio.apps.undelete.storage.sqlite.IDatabaseFile interface,
         * generating a proxy if needed.
         */
        public static IDatabaseFile asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so that object is
            // returned and no Proxy is made.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDatabaseFile)))
            {
                return ((IDatabaseFile)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_query:
                {
                    // Arguments are read in the order the Proxy writes them: the SQL, then its
                    // arguments.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String[] _arg1;
                    _arg1 = data.createStringArray();
                    // rawQuery runs on a binder thread of the receiving process; a null result is
                    // sent back as a null binder.
                    CellSource _result = this.rawQuery(_arg0, _arg1);
                    // The status goes out before the result because Proxy's readException reads it
                    // first.
                    reply.writeNoException();
                    reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                    return true;
                }
                case TRANSACTION_close:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.close();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDatabaseFile
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public CellSource rawQuery(String sql, String[] args) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                CellSource _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sql);
                    _data.writeStringArray(args);
                    // Flags 0 makes the call synchronous: this thread blocks until the remote
                    // rawQuery returns or fails.
                    mRemote.transact(Stub.TRANSACTION_query, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote before any result is read.
                    _reply.readException();
                    _result = CellSource.Stub.asInterface(_reply.readStrongBinder());
                }
                finally
                {
                    // Both parcels go back to the pool on every path, including a failed transact.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void close() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy must use the same values
         * for each method.
         */
        static final int TRANSACTION_query = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
