/*
 * Adds a readiness check to the base implementation. When the raw file system is not ready,
 * initialization sends status 1 with the localized read-failure text to the listener and returns
 * false; otherwise it returns true.
 */
package fennevio.apps.undelete.storage.f2;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;
import fennevio.apps.undelete.storage.base.RawFileSystem;
import fennevio.apps.undelete.storage.ScanListener;

public class F2FileSystemImpl extends FileSystemImplBase
{

	public F2FileSystemImpl (Context context, RawFileSystem fs, VolumeInfo volumeInfo)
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


}
