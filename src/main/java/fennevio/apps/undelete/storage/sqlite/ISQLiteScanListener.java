/*
 * Binder callback interface through which a scan reports back across processes: onRecordFound
 * passes a number and an error string, onRecord passes a ScanRecord or null, and onError passes a
 * code and a message. All three calls are one-way, so Proxy sends them with FLAG_ONEWAY and no
 * reply parcel; the sender does not wait, and no result or remote exception comes back. Stub
 * unpacks each transaction in onTransact and calls its subclass, and asInterface hands back the
 * local object inside one process and a Proxy otherwise. Stub does not implement asBinder, so a
 * concrete subclass has to.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISQLiteScanListener extends IInterface
{
    public void onRecordFound(int recordNum, String error) throws RemoteException;

    public void onRecord(ScanRecord record) throws RemoteException;

    public void onError(int errorCode, String errorMsg) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements ISQLiteScanListener
    {
        /**
         * Written as the interface token by every Proxy call and checked with enforceInterface in
         * Stub, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener interface,
         * generating a proxy if needed.
         */
        public static ISQLiteScanListener asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object found under the descriptor means the listener lives in this process
            // and is called directly.
            if (((iin != null) && (iin instanceof ISQLiteScanListener)))
            {
                return ((ISQLiteScanListener)iin);
            }
            return new Proxy(obj);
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
                case TRANSACTION_onRecordFound:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onRecordFound(_arg0, _arg1);
                    // A one-way call has no reply to fill, so nothing is written back.
                    return true;
                }
                case TRANSACTION_onError:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onError(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onRecord:
                {
                    data.enforceInterface(DESCRIPTOR);
                    ScanRecord _arg0;
                    // A leading int says whether a ScanRecord follows: 0 means null, any other
                    // value means one is built from the parcel by its CREATOR.
                    if ((0 != data.readInt()))
                    {
                        _arg0 = ScanRecord.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    this.onRecord(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISQLiteScanListener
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
            public void onRecordFound(int recordNum, String error) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(recordNum);
                    _data.writeString(error);
                    // FLAG_ONEWAY returns once the transaction is queued, without waiting for the
                    // listener; one-way calls to the same binder are delivered in the order sent.
                    mRemote.transact(Stub.TRANSACTION_onRecordFound, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(errorMsg);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }

            @Override
            public void onRecord(ScanRecord record) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag that Stub reads first, then the record's own
                    // fields.
                    if ((record != null))
                    {
                        _data.writeInt(1);
                        record.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onRecord, _data, null, IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    _data.recycle();
                }
            }
        }

        /**
         * The codes do not follow the order in which the methods are declared: onError is +1 and
         * onRecord is +2. Both ends must use these values.
         */
        static final int TRANSACTION_onRecordFound = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onRecord = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
