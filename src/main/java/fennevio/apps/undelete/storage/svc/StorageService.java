/*
 * Gives one client app a binder for reading storage. It lists block-device volumes from a mount
 * table and opens a volume through an ext, FAT or f2fs reader, falling back to a generic reader.
 * It also copies files so the caller owns the copy, opens SQLite databases read-only, hands out
 * read-only device descriptors, sets app-op modes by reflection, and stops its own process. Every
 * transaction first passes through `onTransact`, which rejects any caller whose uid differs from
 * the app context's uid, so each method below runs only for that uid. The `mountPoint` field is
 * shared with `stop`, which unmounts it before killing the process.
 */
package fennevio.apps.undelete.storage.svc;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.ext.ExtFileSystem;
import fennevio.apps.undelete.storage.ext.ExtFileSystemImpl;
import fennevio.apps.undelete.storage.f2.F2FileSystem;
import fennevio.apps.undelete.storage.f2.F2FileSystemImpl;
import fennevio.apps.undelete.storage.fat.FatFileSystem;
import fennevio.apps.undelete.storage.fat.FatFileSystemImpl;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.generic.GenericFileSystemImpl;
import fennevio.apps.undelete.storage.sqlite.DatabaseWrapper;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.Log2;
import tiny.lib.misc.AppContext;
import tiny.lib.misc.utils.ReflectionUtils;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.root.MainLooperService;
import tiny.lib.root.SELinuxRef;

/**
 * Holds the two contexts and the mount point that the inner binder reads through
 * `StorageService.this`.
 */
public class StorageService extends MainLooperService {


    /**
     * When this is non-null, `stop` unmounts it before the process is killed.
     */
    private String mountPoint;
    private Context context;
    private Context appContext;

    /**
     * `context` and `i` go to the superclass. `appContext` supplies resources, the uid for the
     * caller check, and the context handed to each filesystem wrapper.
     */
    public StorageService(Context context, Context appContext, int i) {
        super(context, i);
        this.context = context;
        this.appContext = appContext;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every instance reads the same outer fields.
        return new StorageBinder();
    }

    public Context getAppContext() {
        return appContext;
    }

    private class StorageBinder extends IStorageService.Stub {

        // The binder is published to every process: only the app that this service runs for may call it.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The check sits in `onTransact` rather than in each method, so it also covers `stop`
            // and `getVersion`. The `SecurityException` is thrown before dispatch and is reported
            // back to the calling process by the binder.
            if (Binder.getCallingUid() != getAppContext().getApplicationInfo().uid) {
                throw new SecurityException("Caller " + Binder.getCallingUid() + " is not " + getAppContext().getPackageName());
            }
            return super.onTransact(code, data, reply, flags);
        }

        // --- General ---
        @Override
        public void stop() throws RemoteException {
            // Unmounting comes first because the kill below ends the process. The unmount result
            // is only logged, and a failure does not prevent the kill.
            if (StorageService.this.mountPoint != null) {
                int r = GenericFileSystem.unmountVolume(StorageService.this.mountPoint);
                Log2.debug("StorageService", "umount exited with result %s", r);
            }

            Log2.debug("StorageService", "Someone asked me to quit :(");

            // Killing its own pid means any binder that callers still hold now points at a dead
            // process.
            Process.killProcess(Process.myPid());
        }

        @Override
        public int getVersion() throws RemoteException { return 1; }

        // --- File systems ---
        @Override
        public List<VolumeInfo> listVolumes() throws RemoteException {
            List<VolumeInfo> result = new ArrayList<VolumeInfo>();
            BufferedReader mountReader = null;

            try {
                // The mount table is a setting (system property undelete.mounts), so that the
                // device stand-in's can be read.
                FileInputStream is = new FileInputStream(new File(System.getProperty("undelete.mounts", "/proc/mounts")));
                mountReader = new BufferedReader(new InputStreamReader(is));

                String line;

                while ((line = mountReader.readLine()) != null) {
                    Log2.debug("StorageService", "Mount: %s", line);
                    // The line is split on single whitespace characters. For example,
                    // `"/dev/block/sda1 /data ext4 rw 0 0"` gives `params[0]` = device,
                    // `params[1]` = mount point and `params[2]` = filesystem type.
                    String[] params = line.split("\\s");

                    // A line with fewer than three fields is logged and skipped, so one bad line
                    // does not fail the whole listing.
                    if (params.length < 3) {
                        Log2.warn("StorageService", "getVolumes(): found corrupted mount: '%s'", line);
                        continue;
                    }

                    Log2.debug("StorageService", "Found volume: %s|%s|%s", params[0], params[1], params[2]);

                    // Only entries whose first field is a block device are kept. `VolumeInfo`
                    // receives the mount point, then the device, then the type.
                    if (GenericFileSystem.isBlockDevice(params[0])) {
                        result.add(new VolumeInfo(params[1], params[0], params[2]));
                    }
                }

            } catch (IOException e) {
                // An `IOException` from opening or reading the table discards any volumes already
                // collected and surfaces as a `RuntimeException` with a localized message.
                throw new RuntimeException(StorageService.this.getAppContext().getString(R.string.no_volumes_found));
            } finally {
                // The reader is closed in every case, and errors from `close` are ignored.
                if (mountReader != null) {
                    try { mountReader.close(); } catch (Exception e) {}
                }
            }

            return result;
        }

        /**
         * Unless `useGenericAccess` is set, the reader is chosen by volume type. A specific `open`
         * that returns null falls through to the generic path; for example, an ext volume whose
         * `ExtFileSystem.open` fails skips the FAT and f2fs branches and reaches
         * `GenericFileSystem.open`. The method returns null only when the generic open also fails.
         */
        @Override
        public FileSystem openSession(VolumeInfo volumeInfo, boolean useGenericAccess) throws RemoteException {
            GenericFileSystem genericFS;

            if (!useGenericAccess) {

                if (volumeInfo.isExt()) {

                    Log2.debug("StorageService", "openFileSystem(): using ext block device support");

                    ExtFileSystem extFS = ExtFileSystem.open(volumeInfo.getDevicePath());

                    if (extFS != null) {
                        return new ExtFileSystemImpl(StorageService.this.getAppContext(), extFS, volumeInfo);
                    }

                    Log2.debug("StorageService", "openFileSystem(): falling to generic block device support");

                } else if (volumeInfo.isFat()) {

                    Log2.debug("StorageService", "openFileSystem(): using fat block device support");

                    FatFileSystem fatFS = FatFileSystem.open(volumeInfo.getDevicePath());

                    if (fatFS != null) {
                        return new FatFileSystemImpl(StorageService.this.getAppContext(), fatFS, volumeInfo);
                    }

                    Log2.debug("StorageService", "openFileSystem(): falling to generic block device support");

                } else if (volumeInfo.isF2fs()) {

                    Log2.debug("StorageService", "openFileSystem(): using f2fs block device support");

                    F2FileSystem f2FS = F2FileSystem.open(volumeInfo.getDevicePath());

                    if (f2FS != null) {
                        Log2.debug("StorageService", "Opened F2 fs");

                        return new F2FileSystemImpl(StorageService.this.getAppContext(), f2FS, volumeInfo);
                    }

                    Log2.debug("StorageService", "openFileSystem(): falling to generic block device support");
                }

            }

            Log2.debug("StorageService", "openFileSystem(): using generic block device support");

            // This point is reached when generic access was requested, when the type is not ext,
            // FAT or f2fs, or when the type-specific open returned null.
            genericFS = GenericFileSystem.open(volumeInfo.getDevicePath());

            Log2.debug("StorageService", "openFileSystem() got fs: %s", genericFS);

            if (genericFS != null) {
                return new GenericFileSystemImpl(StorageService.this.getAppContext(), genericFS, volumeInfo);
            }

            return null;
        }

        @Override
        public void registerCallback(String packageName, int uid, ISQLiteScanListener listener) throws RemoteException {

        }

        /**
         * Only the source path is canonicalized, which resolves symlinks and `..`; `destName` is
         * used as given. Mode `0600` (octal) gives the owner read and write only, and both owner
         * and group become the calling uid. Returns true only when no `IOException` occurs, and
         * other exceptions are not caught here.
         */
        @Override
        public boolean copyFile(String sourceName, String destName) throws RemoteException {
            try {
                File sourceFile = new File(sourceName);
                String actualSourceName = sourceFile.getCanonicalPath();

                FileNativeUtils.copyFile(actualSourceName, destName, 8129);
                FileNativeUtils.setMode(destName, 0600);
                FileNativeUtils.setOwner(destName, Binder.getCallingUid(), Binder.getCallingUid());

                return true;
            } catch (IOException e) {
                Log2.error("Error", e);
            }

            return false;
        }

        @Override
        public IDatabaseFile openDatabase(String volumePath) throws RemoteException {
            try {
                // The database is opened read-only. Any failure becomes a bare `RemoteException`,
                // and the cause is not passed on.
                return new DatabaseWrapper(SQLiteDatabase.openDatabase(volumePath, null, SQLiteDatabase.OPEN_READONLY));
            } catch (Exception e) {
                throw new RemoteException();
            }
        }

        @Override
        public void setAppOpsMode(int op, int uid, String packageName, int mode) throws RemoteException {
            // `AppOpsManager` exists from KITKAT, so on older releases this method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    AppOpsManager manager = (AppOpsManager) AppContext.getSystemService(Context.APP_OPS_SERVICE);
                    // `setMode` is looked up by reflection with the signature `(int, int, String,
                    // int)`. Any failure is logged and swallowed, so the caller cannot tell
                    // whether the mode was applied.
                    ReflectionUtils.findMethod(AppOpsManager.class, "setMode", Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE).invoke(manager, op, uid, packageName, mode);

                } catch (Throwable t) {
                    Log2.error("StorageService", "setAppOpsMode()", t);
                }
            }
        }

        @Override
        public void mount(String dev, String path, int fsType, int flags, int mode) throws RemoteException {
            Log2.log("Mount ROOT! {%s}", SELinuxRef.getPidContext(Process.myPid()));
        }

        @Override
        public void unmount(String mountPoint) throws RemoteException {
            // The result of the unmount is ignored.
            GenericFileSystem.unmountVolume(mountPoint);
        }

        @Override
        public ParcelFileDescriptor openDevice(String deviceLabel) throws RemoteException {
            ParcelFileDescriptor descriptor = null;

            // A null label returns a null descriptor without an error.
            if (deviceLabel != null) {
                try {
                    Log2.debug("StorageService", "Obtaining file descriptor for %s", deviceLabel);

                    // The descriptor is read-only. If opening fails, the error is logged and the
                    // caller receives a `RemoteException`.
                    descriptor = ParcelFileDescriptor.open(new File(deviceLabel), ParcelFileDescriptor.MODE_READ_ONLY);

                    Log2.debug("StorageService", "Obtained descriptor %s for %s", descriptor, deviceLabel);

                } catch (Exception ex) {
                    Log2.error("StorageService", "openFileDescriptor", ex);

                    throw new RemoteException();
                }
            }

            return descriptor;
        }

    }

}
