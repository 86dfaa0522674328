/*
 * Pairs the base implementation with a raw file system. Initialization fails when the raw file
 * system is not ready, sending status 1 with the localized read-failure text and returning false.
 * The fast scan is overridden with an empty body, so it neither calls the listener nor reads the
 * volume.
 */
package fennevio.apps.undelete.storage.generic;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;
import fennevio.apps.undelete.storage.base.RawFileSystem;
import fennevio.apps.undelete.storage.ScanListener;

public class GenericFileSystemImpl extends FileSystemImplBase
{

	public GenericFileSystemImpl (Context context, RawFileSystem fs, VolumeInfo volumeInfo)
	{ super(context, fs, volumeInfo); }
	
	@Override protected boolean onInitialize (ScanListener cb) throws RemoteException
	{
		if (!fs.isReady())
		{
			cb.onStatus(1, getContext().getString(R.string.message_fs_failed_read));
			return false;
		}
		
		return true;	
	}
	
	@Override public void performFastScan (ScanListener listener) throws RemoteException {}


}
