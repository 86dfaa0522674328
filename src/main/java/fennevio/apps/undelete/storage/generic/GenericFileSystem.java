/*
 * Gives raw block access to a volume through a native handle. Two static helpers work by name
 * without an open handle: one tests whether a path is a block device, the other unmounts a volume.
 * Block size, block count, reads, mount and writeability go to native code. Allocation,
 * enumeration, writes and scanning answer with fixed values: every block reports allocation 0, and
 * a scan succeeds without calling its callbacks.
 */
package fennevio.apps.undelete.storage.generic;

import fennevio.apps.undelete.storage.NativeFileSystem;
import fennevio.apps.undelete.storage.base.BlockCallback;
import fennevio.apps.undelete.storage.base.DeletedFileCallback;
import fennevio.apps.undelete.storage.base.ScanProgressListener;
import fennevio.apps.undelete.storage.base.RawFileSystem;

public class GenericFileSystem extends NativeFileSystem implements RawFileSystem
{
	public GenericFileSystem (long nativeFS) { super(nativeFS); }

	public static GenericFileSystem open (String volume)
	{
		// A zero handle from native open makes this return null.
		long h = nativeOpen(volume);
		return h != 0 ? new GenericFileSystem(h) : null;
	}
	
	/**
	 * Static, so a caller can ask this before open creates an instance.
	 */
	public static boolean isBlockDevice(String volume) { return nativeIsBlockDevice(volume); }
	
	/**
	 * Works from the volume name alone and returns the native int result unchanged.
	 */
	public static int unmountVolume (String volumeName) { return nativeUnMount(volumeName); }

	@Override public long enumerateBlocks(int inode, long fileSize, BlockCallback listener) { return 0; }  

	@Override public long getBlockSize() { return nativeGetBlockSize(nativeHandle); }
	@Override public long getBlocksCount() { return nativeGetBlocksCount(nativeHandle); }
	/**
	 * Reports 0 for every block number without calling native code.
	 */
	@Override public int getBlockAllocation(long blkno) { return 0; }
	/**
	 * Synchronized per instance; success only when the native result is above zero.
	 */
	@Override public synchronized boolean readBlockInto(long block, byte [] buff) { return nativeReadBlock(nativeHandle, block, buff) > 0; }
	@Override public boolean writeBlock(long block, byte [] buff) { return false; }
	@Override public boolean scanFiles(DeletedFileCallback deadFileCb, ScanProgressListener scanListener) { return true; }

	@Override public boolean isReady() { return true;  }
	@Override public boolean isJournalReadable () { return true; }

	@Override public int mount(String volume, String mountPoint, int flags, int options, int superBlock)
	{ return nativeMount(nativeHandle, volume, mountPoint, flags, options, superBlock); }

	@Override public boolean isWriteable() { return nativeIsWriteable(nativeHandle); }

	/**
	 * Passes the handle to nativeClose and discards its result.
	 */
	@Override public void unmount()  { nativeClose(nativeHandle); }
	
	private static native boolean nativeIsBlockDevice(String volume);

	private static native long nativeOpen (String volume);
	private static native int nativeUnMount (String volume);
	private native long nativeClose (long h);
	
	private native long nativeGetBlocksCount (long h);
	private native long nativeGetBlockSize (long h);	
	private native long nativeReadBlock (long h, long block, byte buffer[]);
		
	private native int nativeMount (long h, String volume, String mountPoint, int accessFlags, int superBlock, int blocksize);
	private native boolean nativeIsWriteable (long h);
	
}
