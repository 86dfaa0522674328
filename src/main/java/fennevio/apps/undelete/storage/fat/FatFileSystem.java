/*
 * Wraps a native file-system handle behind RawFileSystem: open gets the handle, and each method
 * passes it to a native counterpart. Unlike the other wrappers here, this one forwards block
 * enumeration from a start cluster, and the deleted-file scan, to native code. writeBlock always
 * returns false without touching the volume.
 */
package fennevio.apps.undelete.storage.fat;

import fennevio.apps.undelete.storage.NativeFileSystem;
import fennevio.apps.undelete.storage.base.BlockCallback;
import fennevio.apps.undelete.storage.base.DeletedFileCallback;
import fennevio.apps.undelete.storage.base.ScanProgressListener;
import fennevio.apps.undelete.storage.base.RawFileSystem;

public class FatFileSystem extends NativeFileSystem implements RawFileSystem
{
	public FatFileSystem (long nativeFS) { super(nativeFS); }

	/**
	 * A zero handle from native open makes this return null, so callers must check the result
	 * before using it.
	 */
	public static FatFileSystem open (String volume)
	{
		long h = nativeOpen(volume);
		return h != 0 ? new FatFileSystem(h) : null;
	}

	@Override public void unmount () { nativeClose(nativeHandle); }
	
	/**
	 * Passes the listener to native code and returns the native long result unchanged.
	 */
	@Override public long enumerateBlocks(int startCluster, long fileSize, BlockCallback listener)
	{ return nativeEnumBlocks (nativeHandle, startCluster, fileSize, listener); }  

	@Override public long getBlockSize() { return nativeGetBlockSize(nativeHandle); }
	@Override public long getBlocksCount() { return nativeGetBlocksCount(nativeHandle); }
	@Override public int getBlockAllocation(long blkno) { return nativeGetBlockAllocation(nativeHandle, blkno); }
	/**
	 * Only the deleted-file callback reaches native code; the progress listener is accepted but
	 * not passed on.
	 */
	@Override public boolean scanFiles(DeletedFileCallback deadFileCb, ScanProgressListener scanListener) { return nativeScanJournalForDeletedFiles (nativeHandle, deadFileCb); }

	@Override public boolean isReady() { return true;  }
	@Override public boolean isJournalReadable () { return true; }
	
	@Override public int mount(String volume, String mountPoint, int flags, int options, int superBlock)
	{ return nativeMount (nativeHandle, volume, mountPoint, flags, options, superBlock); }

	@Override public boolean isWriteable() { return nativeIsWriteable(nativeHandle); }

	/**
	 * Synchronized so reads through one instance do not overlap. Any nonzero native result,
	 * including a negative one, is reported as success.
	 */
	@Override public synchronized boolean readBlockInto(long block, byte [] buff) { return nativeReadBlock(nativeHandle, block, buff) != 0; }
	/**
	 * Rejects every write without calling native code.
	 */
	@Override public boolean writeBlock(long block, byte [] buff) { return false; }

	private static native long nativeOpen (String volume);
	private static native long nativeClose (long h);
	
	private native long nativeEnumBlocks (long h, int startCluster, long fileSize, BlockCallback listener);
	private native long nativeGetBlocksCount (long h);
	private native long nativeGetBlockSize (long h);	
	private native int nativeGetBlockAllocation (long h, long b);	
	private native boolean nativeScanJournalForDeletedFiles (long h, DeletedFileCallback deadFileCb);
	private native int nativeMount (long h, String volume, String mountPoint, int accessFlags, int superBlock, int blocksize);
	private native boolean nativeIsWriteable (long h);
	private native long nativeReadBlock (long h, long block, byte [] buffer);	
}
