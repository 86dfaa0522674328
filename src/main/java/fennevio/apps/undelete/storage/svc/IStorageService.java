/*
 * Defines the binder interface of the storage service, together with its Stub and Proxy. A client
 * gets an IStorageService from asInterface. The Proxy writes the interface token and the arguments
 * into a Parcel, sends them with a transaction code and reads the reply. On the service side,
 * onTransact checks the token, reads the same arguments in the same order, calls the
 * implementation and writes the result. The two sides share only the DESCRIPTOR string, the
 * transaction codes and the argument order of each call, so any change to these must be made in
 * both the Proxy and onTransact.
 */
package fennevio.apps.undelete.storage.svc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile;
import fennevio.apps.undelete.storage.sqlite.ISQLiteScanListener;

import java.util.List;

public interface IStorageService extends android.os.IInterface {

	public int getVersion() throws RemoteException;

	public List<VolumeInfo> listVolumes() throws RemoteException;
	
	public FileSystem openSession (VolumeInfo volumeInfo, boolean useGenericAccess) throws RemoteException;
	
	public void registerCallback(String packageName, int uid, ISQLiteScanListener listener) throws RemoteException;
	
	public boolean copyFile (String sourceName, String destName) throws RemoteException;
	
	public IDatabaseFile openDatabase (String path) throws RemoteException;
	
	public void setAppOpsMode (int op, int uid, String packageName, int mode) throws RemoteException;

	public void mount(String device, String mountPoint, int fsType, int flags, int mode) throws RemoteException;

	public void unmount(String mountPoint) throws RemoteException;

	public ParcelFileDescriptor openDevice(String devicePath) throws RemoteException;

	public void stop() throws RemoteException;
	

	public static abstract class Stub extends Binder implements IStorageService
	{
		/**
		 * Each Proxy call writes this token first, and enforceInterface in onTransact checks it.
		 * It is also the answer to INTERFACE_TRANSACTION, so both processes must use the same
		 * string.
		 */
		private static final String DESCRIPTOR = "fennevio.apps.undelete.storage.svc.IStorageService";

		/**
		 * Proxy and onTransact match calls only by these values, so renumbering one side alone
		 * would route a call to the wrong method. The codes start at 1, the value of
		 * IBinder.FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_getVersion = 1;
		static final int TRANSACTION_listVolumes = 2;
		static final int TRANSACTION_openSession = 3;
		static final int TRANSACTION_registerCallback = 4;
		static final int TRANSACTION_copyFile = 5;
		static final int TRANSACTION_openDatabase = 6;
		static final int TRANSACTION_setAppOpsMode = 7;
		static final int TRANSACTION_mount = 8;
		static final int TRANSACTION_unmount = 9;
		static final int TRANSACTION_openDevice = 10;
		static final int TRANSACTION_stop = 11;

		/**
		 * Client side, used when the binder lives in another process. Each method packs its
		 * arguments, calls transact with flags 0 so it waits for the reply, then unpacks the
		 * result.
		 */
		private static class Proxy implements IStorageService
		{
			private IBinder remote;
			Proxy(IBinder remote) { this.remote = remote; }
			public IBinder asBinder()
			{ return this.remote; }

			/**
			 * Every Proxy method follows this pattern. Both parcels come from Parcel's pool and
			 * are recycled in finally, even when transact or readException throws. readException
			 * rethrows any exception the service wrote into the reply, before a result is read.
			 */
			public int getVersion() throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				int result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_getVersion, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public List<VolumeInfo> listVolumes() throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				List<VolumeInfo> result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_listVolumes, data, reply, 0);
					reply.readException();
					// Rebuilds the list on this side with VolumeInfo.CREATOR, matching
					// writeTypedList in onTransact.
					result = reply.createTypedArrayList(VolumeInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
	
			public FileSystem openSession (VolumeInfo volumeInfo, boolean useGenericAccess) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
		        FileSystem result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A leading int marks presence: 1 followed by the parcelled volume, or 0 for
					// null. onTransact reads this flag before it calls createFromParcel.
					if (volumeInfo != null) { data.writeInt(1); volumeInfo.writeToParcel(data, 0); }
					else data.writeInt(0);
					// Booleans travel as ints, 1 for true and 0 for false.
					data.writeInt(useGenericAccess ? 1 : 0);
					this.remote.transact(TRANSACTION_openSession, data, reply, 0);
					reply.readException();
					// The service replies with a binder for the session, which is wrapped here as
					// a FileSystem.
					result = FileSystem.FileSystemStub.asInterface(reply.readStrongBinder()); 
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void registerCallback(String packageName, int uid, ISQLiteScanListener listener) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					data.writeInt(uid);
					// A null listener is sent as a null binder, so asBinder is never called on
					// null.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					this.remote.transact(TRANSACTION_registerCallback, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
			
			public boolean copyFile(String sourceName, String destName) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
		        boolean result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(sourceName);
					data.writeString(destName);
					this.remote.transact(TRANSACTION_copyFile, data, reply, 0);
					reply.readException();
					// onTransact writes 1 or 0; any nonzero value is taken as true.
					result = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public IDatabaseFile openDatabase (String path) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
		        IDatabaseFile result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(path);
					this.remote.transact(TRANSACTION_openDatabase, data, reply, 0);
					reply.readException();
					// As with openSession, the reply carries a binder, wrapped here as an
					// IDatabaseFile.
					result = IDatabaseFile.Stub.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			public void setAppOpsMode(int op, int uid, String packageName, int mode) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				try {
					// The order op, uid, packageName, mode must match the reads in the
					// setAppOpsMode case of onTransact.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(op);
					data.writeInt(uid);
					data.writeString(packageName);
					data.writeInt(mode);
					this.remote.transact(TRANSACTION_setAppOpsMode, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}


			public void mount(String device, String mountPoint, int fsType, int flags, int mode) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				try {
					// The order device, mountPoint, fsType, flags, mode must match the reads in
					// the mount case of onTransact.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(device);
					data.writeString(mountPoint);
					data.writeInt(fsType);
					data.writeInt(flags);
					data.writeInt(mode);
					this.remote.transact(TRANSACTION_mount, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void unmount(String mountPoint) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(mountPoint);
					this.remote.transact(TRANSACTION_unmount, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public ParcelFileDescriptor openDevice(String devicePath) throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
		        ParcelFileDescriptor r;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(devicePath);
					this.remote.transact(TRANSACTION_openDevice, data, reply, 0);
					reply.readException();
					// The service writes 1 followed by the descriptor, or 0 when it returns none,
					// so a 0 gives null here.
					r = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
				
				return r;
			}
	
			@Override public void stop() throws RemoteException
			{
		        Parcel data = Parcel.obtain();
		        Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.remote.transact(TRANSACTION_stop, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can find
		 * it when caller and service share a process.
		 */
		public Stub() { this.attachInterface(this, DESCRIPTOR); }

		/**
		 * Returns null for a null binder. It returns the local object itself when
		 * queryLocalInterface finds one that implements this interface, and a Proxy otherwise, so
		 * in-process callers skip parcelling entirely.
		 */
		public static IStorageService asInterface(IBinder obj)
		{
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin == null || !(iin instanceof IStorageService)) ? new Proxy(obj) : (IStorageService) iin;
		}

		public IBinder asBinder()
		{ return this; }

		/**
		 * Dispatches by code. Each case checks the token, reads the arguments in the Proxy's order
		 * and runs the method. It then writes writeNoException before any result, which is the
		 * layout readException on the Proxy side expects.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {

			// Answers the framework's interface query with the descriptor; no token check is done
			// for this code.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_getVersion:
				data.enforceInterface(DESCRIPTOR);
				int result = getVersion();
				reply.writeNoException();
				reply.writeInt(result);
				return true;

			case TRANSACTION_listVolumes:
				data.enforceInterface(DESCRIPTOR);
				List<VolumeInfo> volumes = listVolumes();
				reply.writeNoException();
				reply.writeTypedList(volumes);
				return true;

			case TRANSACTION_openSession:
				data.enforceInterface(DESCRIPTOR);
				// Reads the presence flag written by the Proxy: nonzero means a VolumeInfo
				// follows, zero means null.
				VolumeInfo volumeInfo = data.readInt() != 0 ? VolumeInfo.CREATOR.createFromParcel(data) : null;
				final boolean useGenericAccess = data.readInt() != 0;
				final FileSystem fileSystem = openSession (volumeInfo, useGenericAccess);
				reply.writeNoException();
				// A null session is sent back as a null binder.
				reply.writeStrongBinder(fileSystem != null ? fileSystem.asBinder() : null);
				return true;

			case TRANSACTION_registerCallback:
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				int uid = data.readInt();
				ISQLiteScanListener listener = ISQLiteScanListener.Stub.asInterface(data.readStrongBinder());
				registerCallback(packageName, uid, listener);
				reply.writeNoException();
				return true;

			case TRANSACTION_copyFile:
				data.enforceInterface(DESCRIPTOR);
				String sourceName = data.readString();
				String destName = data.readString();
				boolean copied = copyFile(sourceName, destName);
				reply.writeNoException();
				reply.writeInt(copied ? 1 : 0);
				return true;

			case TRANSACTION_openDatabase:
				data.enforceInterface(DESCRIPTOR);
				String path = data.readString();
				final IDatabaseFile db = openDatabase(path);
				reply.writeNoException();
				reply.writeStrongBinder(db != null ? db.asBinder() : null);
				return true;
				
			case TRANSACTION_setAppOpsMode:
				data.enforceInterface(DESCRIPTOR);
				int op = data.readInt();
				// The locals here and in the mount case carry new names because every case shares
				// one switch scope. For example, uid is already declared in the registerCallback
				// case, so it cannot be declared again.
				int opUid = data.readInt();
				String opPackageName = data.readString();
				int mode = data.readInt();
				setAppOpsMode(op, opUid, opPackageName, mode);
				reply.writeNoException();
				return true;

			case TRANSACTION_mount:
				data.enforceInterface(DESCRIPTOR);
				String device = data.readString();
				String mountPoint = data.readString();
				int fsType = data.readInt();
				int mountFlags = data.readInt();
				int mountMode = data.readInt();
				mount(device, mountPoint, fsType, mountFlags, mountMode);
				reply.writeNoException();
				return true;

			case TRANSACTION_unmount:
				data.enforceInterface(DESCRIPTOR);
				String unmountPoint = data.readString();
				unmount(unmountPoint);
				reply.writeNoException();
				return true;

			case TRANSACTION_openDevice:
				data.enforceInterface(DESCRIPTOR);
				String devicePath = data.readString();
				final ParcelFileDescriptor fd = openDevice(devicePath);
				reply.writeNoException();
				if (fd != null) { 
					// PARCELABLE_WRITE_RETURN_VALUE makes ParcelFileDescriptor close its
					// descriptor in this process once it is written. The caller receives its own
					// copy through the binder reply.
					reply.writeInt(1); fd.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE); }
				else reply.writeInt(0);
				return true;

			case TRANSACTION_stop:
				data.enforceInterface(DESCRIPTOR);
				stop();
				reply.writeNoException();
				return true;
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

	}

}
