/*
 * Lets one process call another process's file system operations over Binder: scans with a
 * listener, pause and resume, block reads and writes, allocation and size queries, mounting,
 * saving an entry to a path and opening file descriptors. On the calling side, FileSystemProxy
 * writes the interface token and each argument into a Parcel, sends it under a fixed transaction
 * code and reads the reply. On the serving side, FileSystemStub.onTransact checks the token, reads
 * the arguments back in the same order, calls the implementation and writes the result. Both sides
 * must agree on the descriptor text, the code table and the exact read and write order of every
 * method, because a Parcel carries no field names. Listener objects travel as binders so the
 * serving side can call back into the caller.
 */
package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a caller may hold a proxy whose transaction can
 * fail across processes. An implementation returned by asInterface in the same process is called
 * directly and never goes through a Parcel.
 */
public interface FileSystem extends IInterface {
    void abortDeepScan() throws RemoteException;

    void abortFastScan() throws RemoteException;

    boolean canPossiblyWrite(final String path) throws RemoteException;

    void close() throws RemoteException;

    int getBlockSize() throws RemoteException;

    long getBlocksCount() throws RemoteException;

    String getMountPoint() throws RemoteException;

    VolumeInfo getVolume() throws RemoteException;

    boolean isBlockAllocated(final long block) throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isWriteable() throws RemoteException;

    /**
     * The five arguments travel as two strings followed by three ints, in this order. Reordering
     * parameters here requires changing both the proxy's writes and the stub's reads.
     */
    void mount(final String device, final String mountPoint, final int type, final int flags, final int whence)
            throws RemoteException;

    /**
     * A remote caller gets null when the serving side returns null, because the reply then carries
     * a 0 marker instead of a descriptor.
     */
    ParcelFileDescriptor openFileDescriptor(final String path) throws RemoteException;

    void pauseScan() throws RemoteException;

    /**
     * A null types array is sent as a -1 length and arrives on the serving side as null, since
     * Parcel.writeIntArray and createIntArray encode absence that way.
     */
    void performDeepScan(final ScanListener listener, final int increment, final int[] types) throws RemoteException;

    void performFastScan(final ScanListener listener) throws RemoteException;

    /**
     * Across processes, data works as an in/out buffer. Only its length is sent, the serving side
     * fills a fresh array of that length, and the bytes are copied back into data when the reply
     * arrives.
     */
    boolean readBlock(final long block, final byte[] data) throws RemoteException;

    void resumeScan() throws RemoteException;

    /**
     * sourceFile may be null; it is sent behind a 1 or 0 presence marker. saveListener travels as
     * a binder that the serving side turns back into a SaveListener.
     */
    boolean saveFile(final StorageEntry sourceFile, final String dstPath, final SaveListener saveListener) throws RemoteException;

    boolean writeBlock(final long block, final byte[] data) throws RemoteException;

    /**
     * Serving-side base class: an implementation extends it and supplies the FileSystem methods,
     * while this class receives raw transactions and dispatches them by code.
     */
    public abstract static class FileSystemStub extends Binder implements FileSystem {
        /**
         * The same descriptor text appears as a literal in attachInterface, in every
         * writeInterfaceToken and enforceInterface call, and in the INTERFACE_TRANSACTION reply.
         * All copies must stay identical for proxies and stubs to recognise each other.
         */
        private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.IFileSystem";
        /**
         * Transaction codes are shared by stub and proxy, one per method, and are all distinct
         * within 1 to 20. For example, a readBlock call leaves the proxy as code 8 and onTransact
         * routes code 8 to the readBlock case, so changing a value on one side only sends calls to
         * the wrong method.
         */
        static final int TRANSACTION_abortDeepScan = 4;
        static final int TRANSACTION_abortFastScan = 3;
        static final int TRANSACTION_canPossiblyWrite = 15;
        static final int TRANSACTION_close = 20;
        static final int TRANSACTION_getBlockSize = 13;
        static final int TRANSACTION_getBlocksCount = 12;
        static final int TRANSACTION_getMountPoint = 18;
        static final int TRANSACTION_getVolume = 14;
        static final int TRANSACTION_isBlockAllocated = 10;
        static final int TRANSACTION_isPaused = 7;
        static final int TRANSACTION_isWriteable = 11;
        static final int TRANSACTION_mount = 17;
        static final int TRANSACTION_openFileDescriptor = 19;
        static final int TRANSACTION_pauseScan = 5;
        static final int TRANSACTION_performDeepScan = 2;
        static final int TRANSACTION_performFastScan = 1;
        static final int TRANSACTION_readBlock = 8;
        static final int TRANSACTION_resumeScan = 6;
        static final int TRANSACTION_saveFile = 16;
        static final int TRANSACTION_writeBlock = 9;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it when caller and implementation share a process, so such callers skip
         * Parcel marshalling entirely.
         */
        public FileSystemStub() {
            this.attachInterface(this, "fennevio.apps.undelete.storage.IFileSystem");
        }

        // Returns the local implementation when in the same process, otherwise a proxy to the remote binder.
        public static FileSystem asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local object attached under another descriptor, or one that does not implement
            // FileSystem, fails the instanceof test and is wrapped in a proxy instead.
            final IInterface local = obj.queryLocalInterface("fennevio.apps.undelete.storage.IFileSystem");
            return local instanceof FileSystem ? (FileSystem) local : new FileSystemProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            // In several cases result is used twice: first for the implementation's boolean
            // answer, then overwritten with true to tell Binder the code was handled. The method's
            // own answer is what goes into reply.
            boolean result = false;
            switch (code) {
                case TRANSACTION_performFastScan: {
                    // enforceInterface checks the token written by writeInterfaceToken and throws
                    // SecurityException on a mismatch, so a Parcel built for another interface
                    // never reaches the implementation.
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // The callback binder is wrapped back into a listener here. The reply is only
                    // sent after performFastScan returns, so a remote caller stays blocked for as
                    // long as the implementation runs inside this call.
                    this.performFastScan(ScanListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_performDeepScan: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // Java evaluates arguments left to right, so the binder, the increment and the
                    // types array are read in the same order the proxy wrote them.
                    this.performDeepScan(ScanListener.Stub.asInterface(data.readStrongBinder()),
                            data.readInt(), data.createIntArray());
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_abortFastScan: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    this.abortFastScan();
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_abortDeepScan: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    this.abortDeepScan();
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_pauseScan: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    this.pauseScan();
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_resumeScan: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    this.resumeScan();
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    result = this.isPaused();
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 for true and 0 for false; the proxy treats
                    // any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_readBlock: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final long block = data.readLong();
                    final int length = data.readInt();
                    // Only a length came in. A negative value means the caller passed null, so the
                    // implementation gets null; otherwise it fills a zeroed array of that size,
                    // for example 4096 bytes for a 4096-byte caller buffer.
                    final byte[] buffer = length < 0 ? null : new byte[length];
                    result = this.readBlock(block, buffer);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    // The filled buffer follows the success flag in the reply so the proxy can
                    // copy it into the caller's array; a null buffer is written as length -1.
                    reply.writeByteArray(buffer);
                    result = true;
                    break;
                }
                case TRANSACTION_writeBlock: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final long block = data.readLong();
                    // The caller's bytes come in; nothing goes back.
                    final byte[] buffer = data.createByteArray();
                    // The implementation receives a copy of the caller's bytes, or null if the
                    // caller sent none. Changes it makes to the array are not seen by the caller.
                    result = this.writeBlock(block, buffer);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_isBlockAllocated: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    result = this.isBlockAllocated(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_isWriteable: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    result = this.isWriteable();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_getBlocksCount: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // The count is sent as a long and the block size as an int, matching readLong
                    // and readInt in the proxy.
                    final long blocksCount = this.getBlocksCount();
                    reply.writeNoException();
                    reply.writeLong(blocksCount);
                    result = true;
                    break;
                }
                case TRANSACTION_getBlockSize: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final int blockSize = this.getBlockSize();
                    reply.writeNoException();
                    reply.writeInt(blockSize);
                    result = true;
                    break;
                }
                case TRANSACTION_getVolume: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final VolumeInfo volume = this.getVolume();
                    reply.writeNoException();
                    // A leading 1 or 0 marks whether a VolumeInfo follows, letting the proxy
                    // return null without trying to parse an object.
                    if (volume != null) {
                        reply.writeInt(1);
                        volume.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                }
                case TRANSACTION_canPossiblyWrite: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // A null path written by the proxy arrives here as null through readString.
                    result = this.canPossiblyWrite(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_saveFile: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // Reads mirror the proxy's write order: presence marker, entry fields when the
                    // marker is nonzero, destination path, then the listener binder.
                    // SaveListenerStub.asInterface turns a null binder into a null listener.
                    final StorageEntry sourceFile = data.readInt() == 0 ? null : StorageEntry.CREATOR.createFromParcel(data);
                    result = this.saveFile(sourceFile, data.readString(),
                            SaveListener.SaveListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    result = true;
                    break;
                }
                case TRANSACTION_mount: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    // Left-to-right argument evaluation reads the device, the mount point and the
                    // three ints in the order the proxy wrote them.
                    this.mount(data.readString(), data.readString(), data.readInt(),
                            data.readInt(), data.readInt());
                    reply.writeNoException();
                    result = true;
                    break;
                }
                case TRANSACTION_getMountPoint: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final String mountPoint = this.getMountPoint();
                    reply.writeNoException();
                    reply.writeString(mountPoint);
                    result = true;
                    break;
                }
                case TRANSACTION_openFileDescriptor: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    final ParcelFileDescriptor descriptor = this.openFileDescriptor(data.readString());
                    reply.writeNoException();
                    if (descriptor != null) {
                        reply.writeInt(1);
                        // With PARCELABLE_WRITE_RETURN_VALUE set,
                        // ParcelFileDescriptor.writeToParcel closes this side's descriptor after
                        // writing it, so the open file passes to the caller, which receives its
                        // own duplicate.
                        descriptor.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    result = true;
                    break;
                }
                case TRANSACTION_close: {
                    data.enforceInterface("fennevio.apps.undelete.storage.IFileSystem");
                    this.close();
                    reply.writeNoException();
                    result = true;
                    break;
                }
                // Answers descriptor queries such as IBinder.getInterfaceDescriptor; no token is
                // enforced because this request carries none.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("fennevio.apps.undelete.storage.IFileSystem");
                    result = true;
                    break;
                }
                default: {
                    // Other codes fall through to Binder, which handles its own system
                    // transactions and returns false for unknown ones.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return result;
        }

        /**
         * Calling-side implementation that forwards each method to a FileSystem in another
         * process. Each method marshals its arguments into a Parcel, performs a blocking transact
         * on remote and unmarshals the reply.
         */
        private static class FileSystemProxy implements FileSystem {
            private IBinder remote;

            FileSystemProxy(final IBinder remote) {
                super();
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void abortDeepScan() throws RemoteException {
                // Both Parcels come from a shared pool and must be returned with recycle, which
                // the finally block does even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    // Flags 0 makes this a two-way call: transact blocks until onTransact on the
                    // serving side has written its reply.
                    this.remote.transact(TRANSACTION_abortDeepScan, data, reply, 0);
                    // Rethrows in this process an exception recorded in the reply header; after
                    // writeNoException on the serving side it returns quietly.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void abortFastScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_abortFastScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean canPossiblyWrite(final String path) throws RemoteException {
                // Starts true and is cleared only when the reply's int is 0, so any nonzero reply
                // means true. If transact or readException throws, the exception propagates and
                // this default is never returned.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeString(path);
                    this.remote.transact(TRANSACTION_canPossiblyWrite, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getBlockSize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_getBlockSize, data, reply, 0);
                    reply.readException();
                    // Returning from inside try still runs the finally block, which recycles the
                    // Parcels only after the int has been read.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getBlocksCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_getBlocksCount, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getMountPoint() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_getMountPoint, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VolumeInfo getVolume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_getVolume, data, reply, 0);
                    reply.readException();
                    // Marker 0 yields null; otherwise VolumeInfo.CREATOR rebuilds the object from
                    // the bytes the stub wrote.
                    return reply.readInt() == 0 ? null : VolumeInfo.CREATOR.createFromParcel(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isBlockAllocated(final long block) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeLong(block);
                    this.remote.transact(TRANSACTION_isBlockAllocated, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean isPaused() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_isPaused, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean isWriteable() throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_isWriteable, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void mount(final String device, final String mountPoint, final int type, final int flags, final int uid)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    // The write order here is the contract the stub's reads rely on: two strings,
                    // then three ints.
                    data.writeString(device);
                    data.writeString(mountPoint);
                    data.writeInt(type);
                    data.writeInt(flags);
                    data.writeInt(uid);
                    this.remote.transact(TRANSACTION_mount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor openFileDescriptor(final String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeString(path);
                    this.remote.transact(TRANSACTION_openFileDescriptor, data, reply, 0);
                    reply.readException();
                    // Marker 0 yields null; otherwise a ParcelFileDescriptor is rebuilt from the
                    // reply, giving this process its own open descriptor, which the caller then
                    // owns.
                    return reply.readInt() == 0 ? null : ParcelFileDescriptor.CREATOR
                            .createFromParcel(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pauseScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_pauseScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void performDeepScan(final ScanListener callback, final int increment, final int[] types)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    // A null callback is sent as a null binder; otherwise its binder is sent so
                    // the serving side can call back into this process.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(increment);
                    // A null types array is written as length -1 and arrives as null.
                    data.writeIntArray(types);
                    this.remote.transact(TRANSACTION_performDeepScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void performFastScan(final ScanListener callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_performFastScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean readBlock(final long block, final byte[] buffer) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeLong(block);
                    // Only the buffer's length is sent, not its contents; -1 tells the stub the
                    // caller passed null.
                    if (buffer == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(buffer.length);
                    }

                    this.remote.transact(TRANSACTION_readBlock, data, reply, 0);
                    reply.readException();
                    // The success flag is read before the array because the stub wrote them in
                    // that order.
                    if (reply.readInt() == 0) {
                        result = false;
                    }

                    // Copies the returned bytes into the caller's array in place.
                    // Parcel.readByteArray throws if the returned length differs from
                    // buffer.length, which holds here because the stub allocates exactly that many
                    // bytes.
                    reply.readByteArray(buffer);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void resumeScan() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    this.remote.transact(TRANSACTION_resumeScan, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean saveFile(final StorageEntry sourceFile, final String dstPath, final SaveListener
                    callback) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    // A 1 or 0 presence marker goes before the entry so the stub knows whether to
                    // call StorageEntry.CREATOR.
                    if (sourceFile != null) {
                        data.writeInt(1);
                        sourceFile.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeString(dstPath);
                    // The listener goes last, after the path, matching the stub's readStrongBinder
                    // after readString.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_saveFile, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean writeBlock(final long block, final byte[] buffer) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("fennevio.apps.undelete.storage.IFileSystem");
                    data.writeLong(block);
                    // The whole array is sent, with a -1 length for null; nothing is read back
                    // into it.
                    data.writeByteArray(buffer);

                    this.remote.transact(TRANSACTION_writeBlock, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
