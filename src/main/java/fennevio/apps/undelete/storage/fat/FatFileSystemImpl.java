/*
 * Binds the base implementation to a raw file system with an initialization step that always
 * returns true and sends nothing to the listener.
 */
package fennevio.apps.undelete.storage.fat;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;
import fennevio.apps.undelete.storage.base.RawFileSystem;
import fennevio.apps.undelete.storage.ScanListener;

public class FatFileSystemImpl extends FileSystemImplBase
{

	public FatFileSystemImpl (Context context, RawFileSystem fs, VolumeInfo volumeInfo)
	{ super(context, fs, volumeInfo); }
	
	@Override protected boolean onInitialize (ScanListener cb) throws RemoteException
	{
		return true;
	}


}
