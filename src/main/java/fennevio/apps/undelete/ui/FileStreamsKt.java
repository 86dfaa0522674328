/*
 * Opens byte streams on a file, going straight to the file when this process can access it and
 * otherwise through a file descriptor that the storage service connector opens for the file's
 * absolute path.
 */
package fennevio.apps.undelete.ui;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.svc.StorageServiceConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class FileStreamsKt {
    public static final FileOutputStream openOutputStream(File file) throws RemoteException, FileNotFoundException {
        FileOutputStream stream;
        // The auto-close wrapper closes the received descriptor together with the stream.
        stream = file.canWrite() ? new FileOutputStream(file) : new ParcelFileDescriptor.AutoCloseOutputStream(StorageServiceConnector.getInstance().openFileDescriptor(file.getAbsolutePath()));

        return stream;
    }

    public static final FileInputStream openInputStream(File file) throws RemoteException, FileNotFoundException {
        FileInputStream stream;
        // Same fallback as for writing, but keyed on canRead.
        stream = file.canRead() ? new FileInputStream(file) : new ParcelFileDescriptor.AutoCloseInputStream(StorageServiceConnector.getInstance().openFileDescriptor(file.getAbsolutePath()));

        return stream;
    }
}
