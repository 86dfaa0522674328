/*
 * Adds the ext-specific readiness check to the shared file-system implementation base.
 */
package fennevio.apps.undelete.storage.ext;

import android.content.Context;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.ScanListener;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;
import fennevio.apps.undelete.storage.base.RawFileSystem;

public class ExtFileSystemImpl extends FileSystemImplBase  {
    public ExtFileSystemImpl(Context context, RawFileSystem fileSystem, VolumeInfo volumeInfo) {
        super(context, fileSystem, volumeInfo);
    }

    @Override
    protected boolean onInitialize(ScanListener scanListener) throws RemoteException {

        // isReady loads the superblock and metadata. If either fails, the listener gets status 1
        // with a read-failure message and initialization stops.
        if (!fs.isReady()) {
            scanListener.onStatus(1, getContext().getString(R.string.message_fs_failed_read));
            return false;
        }

        return true;
    }
}
