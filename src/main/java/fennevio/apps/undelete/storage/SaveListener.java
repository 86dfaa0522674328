/*
 * Carries progress callbacks from the process that performs a save back to the process that asked
 * for it, using the same Binder pattern as FileSystem. SaveListenerProxy sends onProgress as
 * transaction code 1 with the offset as a long. SaveListenerStub.onTransact reads it, calls the
 * implementation and returns its boolean as a 0 or 1 int.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SaveListener extends IInterface {
    /**
     * The boolean answer is returned to whoever calls onProgress. Over Binder the caller waits for
     * it, since the proxy transacts with flags 0.
     */
    boolean onProgress(final long offset) throws RemoteException;

    public abstract static class SaveListenerStub extends Binder implements SaveListener {
        public SaveListenerStub() {
            // Attaching under this descriptor lets asInterface return the object itself to callers
            // in the same process.
            this.attachInterface(this, "fennevio.apps.undelete.storage.ISaveListener");
        }

        // Returns the local implementation when in the same process, otherwise a proxy to the remote binder.
        public static SaveListener asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface local = obj.queryLocalInterface("fennevio.apps.undelete.storage.ISaveListener");
            return local instanceof SaveListener ? (SaveListener) local : new SaveListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            boolean result = false;
            switch (code) {
                // Code 1 is the interface's only method and must match the code in the proxy's
                // transact.
                case 1: {
                    data.enforceInterface("fennevio.apps.undelete.storage.ISaveListener");
                    // result first holds the listener's answer, which is written as 1 or 0, then
                    // becomes true to mark the transaction handled.
                    result = this.onProgress(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("fennevio.apps.undelete.storage.ISaveListener");
                    result = true;
                    break;
                }
                default: {
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return result;
        }

        private static class SaveListenerProxy implements SaveListener {
            private IBinder remote;

            SaveListenerProxy(final IBinder remote) {
                super();
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean onProgress(final long offset) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.ISaveListener");
                    data.writeLong(offset);
                    // Blocks until the remote listener has run; any nonzero reply int is taken as
                    // true.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    // Recycling in finally returns both pooled Parcels even when the call fails.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
