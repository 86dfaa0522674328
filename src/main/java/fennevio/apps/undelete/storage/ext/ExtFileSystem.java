/*
 * Wraps a native ext file-system reader behind the RawFileSystem interface, and every call passes
 * the handle obtained from open to a JNI method. A caller opens a device and checks isReady, which
 * loads the superblock and then the metadata. After that it can query block geometry, read or
 * write single blocks, check the journal, scan it for deleted files, or mount, and unmount
 * releases the native side. Native status integers become OperationResult values or booleans here.
 */
package fennevio.apps.undelete.storage.ext;

import fennevio.apps.undelete.storage.NativeFileSystem;
import fennevio.apps.undelete.storage.base.BlockCallback;
import fennevio.apps.undelete.storage.base.DeletedFileCallback;
import fennevio.apps.undelete.storage.base.OperationResult;
import fennevio.apps.undelete.storage.base.RawFileSystem;
import fennevio.apps.undelete.storage.base.ScanProgressListener;

public class ExtFileSystem extends NativeFileSystem implements RawFileSystem {
    public ExtFileSystem(long handle) {
        super(handle);
    }

    public static ExtFileSystem open(String deviceName) {
        long h = nativeOpen(deviceName);

        // A zero handle means the native open failed, and the caller gets null instead of an
        // object.
        return h != 0 ? new ExtFileSystem(h) : null;
    }

    @Override
    public void unmount() {
        nativeClose(nativeHandle);
    }

    @Override
    public long enumerateBlocks(int inode, long fileSize, BlockCallback callback) {
        return nativeEnumBlocks(nativeHandle, inode, callback);
    }

    @Override
    public long getBlockSize() {
        return nativeGetBlockSize(nativeHandle);
    }

    @Override
    public long getBlocksCount() {
        return nativeGetBlocksCount(nativeHandle);
    }

    @Override
    public int getBlockAllocation(long blockAddress) {
        return nativeGetBlockAllocation(nativeHandle, blockAddress);
    }

    public OperationResult loadSuperBlock() {
        return OperationResult.fromOrdinal(nativeLoadSuperBlock(nativeHandle));
    }

    public OperationResult loadMetaData() {
        return OperationResult.fromOrdinal(nativeLoadMetaData(nativeHandle));
    }

    public OperationResult readJournal() {
        return OperationResult.fromOrdinal(nativeReadJournal(nativeHandle));
    }

    @Override
    public boolean scanFiles(DeletedFileCallback callback, ScanProgressListener listener) {
        return nativeScanJournalForDeletedFiles(nativeHandle, callback, listener);
    }

    @Override
    public boolean isReady() {
        // The && stops after a failed superblock load, so metadata is loaded only on top of a good
        // superblock. Each call reloads both.
        return (loadSuperBlock() == OperationResult.Success) &&
               (loadMetaData() == OperationResult.Success);
    }

    @Override
    public boolean isJournalReadable() {
        // Each call reads the journal again rather than reusing an earlier outcome.
        return (readJournal() == OperationResult.Success);
    }

    @Override
    public int mount(String source, String mountPoint, int flags, int readOffset, int blockAddressOffset) {
        return nativeMount(nativeHandle, source, mountPoint, flags, readOffset, blockAddressOffset);
    }

    @Override
    public boolean isWriteable() {
        return nativeIsWriteable(nativeHandle);
    }

    /**
     * Synchronized on this object, so reads and writes through one instance never reach the native
     * handle at the same time. A native return of 0 means success.
     */
    @Override
    public synchronized boolean readBlockInto(long blockAddress, byte[] buffer) {
        return nativeReadBlock(nativeHandle, blockAddress, buffer) == 0;
    }

    @Override
    public synchronized boolean writeBlock(long blockAddress, byte[] buffer) {
        return nativeWriteBlock(nativeHandle, blockAddress, buffer) == 0;
    }

    /**
     * Static because it runs before any instance exists; the handle it returns is what the
     * constructor receives.
     */
    private static native long nativeOpen(String device);
    private native long nativeClose(long h);

    private native boolean nativeIsWriteable(long h);

    private native long nativeGetBlockSize(long h);
    private native long nativeGetBlocksCount(long h);
    private native long nativeEnumBlocks(long h, int inode, BlockCallback callback);
    private native int nativeGetBlockAllocation(long h, long blockAddres);

    private native int nativeLoadSuperBlock(long h);
    private native int nativeLoadMetaData(long h);
    private native int nativeReadJournal(long h);
    private native int nativeMount(long h, String deviceName, String mountPoint, int flags, int readOffset, int blockAddressOffset);

    private native boolean nativeScanJournalForDeletedFiles(long h, DeletedFileCallback scanListener, ScanProgressListener progressListener);

    private native long nativeReadBlock(long h, long iblock, byte[] buffer);
    private native long nativeWriteBlock(long h, long iblock, byte[] buffer);
}
