package tiny.lib.root;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.lib.log.Log2;

/**
 * The app's side of a root service: finds the published service, starting its runner when it is
 * not running yet, and talks to it through its proxy, as across processes.
 */
public abstract class SystemServiceStub {
    private final boolean runLocal;
    private IInterface service;

    public SystemServiceStub(boolean runLocal) {
        this.runLocal = runLocal;
    }

    protected abstract String getServiceName();

    protected abstract int getRequiredVersion();

    protected abstract Class<?> getServiceClass();

    protected abstract IInterface asInterface(IBinder binder);

    public abstract int getVersion(IInterface serviceStub);

    /** The service, fetched (and started) on first use; null if it cannot be had. */
    public synchronized IInterface getService() {
        return isServiceAlive() ? service : fetchService();
    }

    public synchronized boolean isServiceAlive() {
        return service != null && service.asBinder().isBinderAlive();
    }

    public synchronized IInterface fetchService() {
        IBinder binder = SystemServiceRunner.published.get(getServiceName());
        if (binder == null) {
            try {
                SystemServiceRunner runner = (SystemServiceRunner) getServiceClass().newInstance();
                if (!runner.onMain(new String[0])) return null;
            } catch (ReflectiveOperationException e) {
                Log2.error("SystemServiceStub", "fetchService()", e);
                return null;
            }
            binder = SystemServiceRunner.published.get(getServiceName());
        }
        IInterface candidate = asInterface(runLocal ? binder : new RemoteBinder(binder));
        if (candidate == null || getVersion(candidate) < getRequiredVersion()) return null;
        service = candidate;
        return service;
    }

    /** A binder seen from another process: no local interface, so calls go through the proxy. */
    private static final class RemoteBinder extends Binder {
        private final IBinder binder;

        RemoteBinder(IBinder binder) {
            this.binder = binder;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return binder.transact(code, data, reply, flags);
        }
    }
}
