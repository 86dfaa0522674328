/*
 * Wraps a native file-system handle behind RawFileSystem. The static open gets the handle from
 * native code, and each block-level method passes that handle and its own arguments to a matching
 * native method. Block size, block count, allocation state, block reads and writes, mount and the
 * writeability check all go to native code. Block enumeration, file scanning and the two readiness
 * checks answer with constants in Java. unmount hands the same handle to nativeClose, and the
 * instance keeps that handle value afterwards.
 */
package fennevio.apps.undelete.storage.f2;

import fennevio.apps.undelete.storage.NativeFileSystem;
import fennevio.apps.undelete.storage.base.BlockCallback;
import fennevio.apps.undelete.storage.base.DeletedFileCallback;
import fennevio.apps.undelete.storage.base.ScanProgressListener;
import fennevio.apps.undelete.storage.base.RawFileSystem;

public class F2FileSystem extends NativeFileSystem implements RawFileSystem
{
	public F2FileSystem (long nativeFS) { super(nativeFS); }

	/**
	 * A zero handle from native open makes this return null instead of throwing, so callers must
	 * check the result before using it.
	 */
	public static F2FileSystem open (String volume)
	{
		long h = nativeOpen(volume);
		return h != 0 ? new F2FileSystem(h) : null;
	}

	private native long nativeClose (long h);

	/**
	 * Returns 0 and never calls the listener, whatever inode or size is given.
	 */
	@Override public long enumerateBlocks(int inode, long fileSize, BlockCallback listener) { return 0; }  

	@Override public long getBlockSize() { return nativeGetBlockSize(nativeHandle); }
	@Override public long getBlocksCount() { return nativeGetBlocksCount(nativeHandle); }
	@Override public int getBlockAllocation(long blkno) { return nativeGetBlockAllocation(nativeHandle, blkno); }
	/**
	 * Synchronized on this instance, so concurrent reads through one object run one at a time. A
	 * native result of 0 or less is reported as false.
	 */
	@Override public synchronized boolean readBlockInto(long block, byte [] buff) { return nativeReadBlock(nativeHandle, block, buff) > 0; }
	/**
	 * Uses the same rule as readBlockInto: success only when the native result is above zero.
	 */
	@Override public boolean writeBlock(long block, byte [] buff) { return nativeWriteBlock(nativeHandle, block, buff) > 0; }
	/**
	 * Reports success without calling either the deleted-file callback or the progress listener.
	 */
	@Override public boolean scanFiles(DeletedFileCallback deadFileCb, ScanProgressListener scanListener) { return true; }

	@Override public boolean isReady() { return true;  }
	@Override public boolean isJournalReadable () { return true; }

	@Override public int mount(String volume, String mountPoint, int flags, int options, int superBlock)
	{ return nativeMount(nativeHandle, volume, mountPoint, flags, options, superBlock); }

	@Override public boolean isWriteable() { return nativeIsWriteable(nativeHandle); }
	
	/**
	 * Passes the handle to nativeClose and discards its result.
	 */
	@Override public void unmount() { nativeClose(nativeHandle); }

	private static native long nativeOpen (String volume);
	private native long nativeGetBlocksCount (long h);
	private native long nativeGetBlockSize (long h);	
	private native int nativeGetBlockAllocation (long h, long b);	
	private native long nativeReadBlock (long h, long block, byte buffer[]);
	private native long nativeWriteBlock (long h, long block, byte buffer[]);
	
	private native int nativeMount (long h, String volume, String mountPoint, int accessFlags, int superBlock, int blocksize);
	private native boolean nativeIsWriteable (long h);
	
}
