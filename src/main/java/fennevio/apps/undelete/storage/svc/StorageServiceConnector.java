/*
 * Gives the app side access to the storage service through `SystemServiceStub`, using one shared
 * instance. It supplies the base class with a service name, a required version of 1, a way to read
 * the remote version, and a conversion from a binder to `IStorageService`. Each public call casts
 * `getService()` and forwards to the matching binder method. `quit` stops the remote process.
 */
package fennevio.apps.undelete.storage.svc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;

import java.util.List;

import tiny.lib.root.SystemServiceRunner;
import tiny.lib.root.SystemServiceStub;

public class StorageServiceConnector extends SystemServiceStub {

    private static class Holder {

        /**
         * The holder class is initialized on the first `getInstance` call, so the single non-local
         * instance is created once and only when needed.
         */
        static StorageServiceConnector instance = new StorageServiceConnector(false);

    }

    public StorageServiceConnector(boolean runLocal) {
        super(runLocal);
    }

    public static StorageServiceConnector getInstance() {
        return Holder.instance;
    }

    @Override
    protected String getServiceName() {
        return SystemServiceRunner.findServiceName("user.undeleter", "fennevio.apps.undelete.storage.svc.IStorageService");
    }

    @Override
    protected int getRequiredVersion() {
        // Must match the value that `StorageService`'s `getVersion` returns, which is 1.
        return 1;
    }

    /**
     * A failed remote call yields 0, which reads as older than the required version.
     */
    public int getRemoteVersion(IStorageService service) {
        int version = 0;

        try {
            version = service.getVersion();
        } catch (RemoteException e) {
        }

        return version;
    }


    protected IStorageService toStorageService(IBinder binder) {
        return IStorageService.Stub.asInterface(binder);
    }

    @Override
    protected Class<?> getServiceClass() {
        return StorageServiceRunner.class;
    }

    @Override
    protected IInterface asInterface(IBinder binder) {
        return toStorageService(binder);
    }

    @Override
    public int getVersion(IInterface serviceStub) {
        return getRemoteVersion((IStorageService) serviceStub);
    }

    public List<VolumeInfo> getVolumes() throws RemoteException {
        return ((IStorageService) getService()).listVolumes();
    }

    /**
     * `force` is passed as `useGenericAccess`, so true skips the ext, FAT and f2fs readers.
     */
    public FileSystem openFileSystem(VolumeInfo volume, boolean force) throws RemoteException {
        return ((IStorageService) getService()).openSession(volume, force);
    }

    public IDatabaseFile openDatabase(String path) throws RemoteException {
        return ((IStorageService) getService()).openDatabase(path);
    }

    public void setAppOpsMode(int op, int uid, String packageName, int mode) throws RemoteException {
        ((IStorageService) getService()).setAppOpsMode(op, uid, packageName, mode);
    }

    public ParcelFileDescriptor openFileDescriptor(String deviceLabel) throws RemoteException {
        return ((IStorageService) getService()).openDevice(deviceLabel);
    }

    /**
     * `stop` is sent only when the service is alive or `fetchService` returns one. A
     * `RemoteException` is ignored, and it can arise because the remote process kills itself
     * inside `stop`.
     */
    public void quit() {
        if (isServiceAlive() || fetchService() != null) {
            try {
                ((IStorageService) getService()).stop();
            } catch (RemoteException e) {
                // whatever. Do nothing really.
            }
        }
    }

}
