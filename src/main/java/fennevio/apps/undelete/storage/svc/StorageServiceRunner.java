/*
 * Adapts SystemServiceRunner to the storage service. It turns a binder into an IStorageService and
 * creates a StorageService with version 1. It reports version 1 for any running stub and ends the
 * service by killing its own process. onMain sets up logging and loads the native libraries before
 * handing control to the base runner.
 */
package fennevio.apps.undelete.storage.svc;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotation.Keep;
import tiny.lib.misc.meta.annotations.TypeInfo;
import tiny.lib.root.SystemServiceRunner;

@Keep
@TypeInfo
public class StorageServiceRunner extends SystemServiceRunner
{
	@Override protected void quitService (IInterface service) throws RemoteException
	{ killService((IStorageService)service); }
	
	@Override protected int getServiceVersion (IInterface service) throws RemoteException
	{ return serviceVersion((IStorageService)service); }
	
	@Override protected IInterface asInterface (IBinder service)
	{ return toStorageService(service); }

	protected IStorageService toStorageService (IBinder service)
	{ return IStorageService.Stub.asInterface(service); }
	
	/**
	 * Returns 1 without calling getVersion on the stub.
	 */
	protected int serviceVersion (IStorageService stub) throws RemoteException
	{ return 1; }

	
	@Override protected Service createService (Context context, int serviceVersion)
	{ return new StorageService(context, getPackageContext(), 1); }

	
	/**
	 * The service argument is not used; the current process is killed by its own pid.
	 */
	protected void killService (IStorageService service) throws RemoteException
	{ android.os.Process.killProcess(android.os.Process.myPid()); }
	
	/**
	 * The second argument is the same string as DESCRIPTOR in IStorageService.
	 */
	@Override protected String getServiceName () { return findServiceName("user.undeleter", "fennevio.apps.undelete.storage.svc.IStorageService"); }
	
	@Override public boolean onMain (String [] args)
	{
		Log2.tag = "Undeleter";
		Log2.setLevel(20);
		// These are loaded before super.onMain, so they are in place when the base runner starts
		// the service.
		loadLibrary("ext2_uuid_c");
		loadLibrary("ext2_blkid_c");
		loadLibrary("ext2_e2p_c");
		loadLibrary("ext2_com_err_c");
		loadLibrary("ext2fs_c");
		loadLibrary("diskio");
		return super.onMain(args);
	}
}
