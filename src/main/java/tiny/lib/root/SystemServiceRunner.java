package tiny.lib.root;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.misc.AppContext;

/**
 * Hosts a service in the root process: onMain loads its libraries, creates the service and
 * publishes its binder under the service's name. Here the root process is the app's own (the
 * device stand-in), so publishing is a table in this process.
 */
public abstract class SystemServiceRunner {
    static final Map<String, IBinder> published = new ConcurrentHashMap<>();

    protected abstract void quitService(IInterface service) throws RemoteException;

    protected abstract int getServiceVersion(IInterface service) throws RemoteException;

    protected abstract IInterface asInterface(IBinder service);

    protected abstract Service createService(Context context, int serviceVersion);

    protected abstract String getServiceName();

    /** The name a service of this app is published under. */
    public static String findServiceName(String prefix, String aidlName) {
        return prefix + "." + aidlName;
    }

    /** The context of the app that the runner serves. */
    public Context getPackageContext() {
        return AppContext.getContext();
    }

    /** Loads lib&lt;name&gt;.so from java.library.path. */
    public void loadLibrary(String name) {
        System.loadLibrary(name);
    }

    /** Starts the service and publishes it; false if it could not be created. */
    public boolean onMain(String[] args) {
        Service service = createService(getPackageContext(), 1);
        if (service == null) return false;
        service.onCreate();
        published.put(getServiceName(), service.onBind(new Intent()));
        return true;
    }
}
