package fennevio.apps.undelete.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface used to report scan result. 
 */
public interface ScanListener extends IInterface {

	/**
	 * Abstract implementation of interface.
	 */
	public static abstract class Stub extends Binder implements ScanListener {

		/**
		 * Constructs instance of {@code Stub}
		 */
		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns it and asInterface can skip the Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into a ScanListener interface, generating a
		 * proxy if needed.
		 * 
		 * @param obj the binder object to cast.
		 * @return casted interface.
		 */
		public static ScanListener asInterface(IBinder obj) {			
			ScanListener intf = null;
			// A null binder yields a null listener rather than a Proxy around null.
			if (obj == null) {
				intf = null;
			} else {
				// A binder living in this process hands back the Stub itself, so calls run
				// directly without parceling. Any other binder gets a Proxy that marshals each
				// call.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin != null && iin instanceof ScanListener) {
					intf = (ScanListener) iin;
				} else {
					intf = new ScanListener.Stub.Proxy(obj);
				}
			}
			return intf;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.IInterface#asBinder()
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			switch (code) {
				// Answers the platform's descriptor query and writes only the descriptor into
				// reply.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onStatus:{
					// Checks the token the Proxy wrote with writeInterfaceToken. A mismatching
					// caller makes enforceInterface throw before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					onStatus(data.readInt(), data.readString());
					return true;
				}
				
				case TRANSACTION_onWarning:{
					data.enforceInterface(DESCRIPTOR);
					onWarning(data.readInt(), data.readString());
					return true;
				}
				
				case TRANSACTION_onResult:{
					data.enforceInterface(DESCRIPTOR);
					StorageEntry inode = null;
					// The leading int is a presence flag: 0 means a null entry, and anything else
					// means an entry follows. It must match what the Proxy writes.
					if (data.readInt() != 0) {
						inode = StorageEntry.CREATOR.createFromParcel(data);
					}

					onResult(inode);

					return true;
				}

				case TRANSACTION_onChunkFound: {
					data.enforceInterface(DESCRIPTOR);
					StorageEntry inode = null;
					if (data.readInt() != 0) {
						inode = StorageEntry.CREATOR.createFromParcel(data);
					}

					// Java evaluates arguments left to right, so the reads happen in the Proxy's
					// write order: flag, entry, stream index, offsets, copies. Reordering the
					// parameters silently shifts every field.
					onChunkFound(inode, data.readInt(), data.createLongArray(), data.readInt());
					return true;
				}
				case TRANSACTION_onChunkRemoved: {
					data.enforceInterface(DESCRIPTOR);
					StorageEntry inode = null;
					if (data.readInt() != 0) {
						inode = StorageEntry.CREATOR.createFromParcel(data);
					}

					onChunkRemoved(inode, data.readInt(), data.createLongArray(), data.readInt());
					return true;
				}
			}
			// Unknown codes fall through to the Binder default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Local wrapper over IBinder object for remote invocations.
		 */
		private static class Proxy implements ScanListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/*
			 * (non-Javadoc)
			 * @see android.os.IInterface#asBinder()
			 */
			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onStatus(int status, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(status);
					data.writeString(message);
					// FLAG_ONEWAY means the caller does not wait and no reply is produced, hence
					// the null reply parcel. Failures inside the listener never come back to the
					// scanner.
					mRemote.transact(TRANSACTION_onStatus, data, null,
							FLAG_ONEWAY);
				} finally {
					// In finally so the parcel goes back to the pool even when transact throws.
					data.recycle();
				}
			}
			
			@Override
			public void onWarning(int code, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(code);
					data.writeString(message);
					mRemote.transact(TRANSACTION_onWarning, data, null,
							FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onResult(StorageEntry inode) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (inode != null) {
						data.writeInt(1);
						inode.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onResult, data, null,
							FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onChunkFound(StorageEntry inode, int streamIndex, long[] offsets, int copies) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);

					if (inode != null) {
						data.writeInt(1);
						inode.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(streamIndex);
					data.writeLongArray(offsets);
					data.writeInt(copies);
					mRemote.transact(TRANSACTION_onChunkFound, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
			
			@Override
			public void onChunkRemoved(StorageEntry inode, int streamIndex, long[] offsets, int copies) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);

					if (inode != null) {
						data.writeInt(1);
						inode.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(streamIndex);
					data.writeLongArray(offsets);
					data.writeInt(copies);
					mRemote.transact(TRANSACTION_onChunkRemoved, data, null, FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}			
		}

		/**
		 * These codes form the wire protocol. Inserting or reordering entries changes the meaning
		 * of existing codes, so both processes must use the same table.
		 */
		static final int TRANSACTION_onStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onWarning = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onChunkFound = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onChunkRemoved = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	/**
	 * Written as the interface token and checked on receipt, so sender and receiver must carry the
	 * identical string.
	 */
	public static final String DESCRIPTOR = "fennevio.apps.undelete.storage.IScanListener";

	/**
	 * Reports status.
	 * @param status status.
	 * @param path accompanying text.
	 * @throws RemoteException 
	 */
	void onStatus(int status, String path) throws RemoteException;

	/**
	 * Report warning. 
	 * @param level warning level.
	 * @param message warning message.
	 * @throws RemoteException
	 */
	void onWarning(int level, String message) throws RemoteException;
	
	/**
	 * Reports that file is found.
	 * @param fileEntry a description of the file found.
	 * @throws RemoteException
	 */
	void onResult(StorageEntry fileEntry) throws RemoteException;

	/**
	 * Reports that a segment of data was found.
	 *  
	 * @param fileEntry a target file.
	 * @param streamIndex a target data stream index.
	 * @param offsets the found chunks offsets.
	 * @param copies number of times the chunk was found.
	 * @throws RemoteException
	 */
	void onChunkFound(StorageEntry fileEntry, int streamIndex, long[] offsets, int copies) throws RemoteException;

	/**
	 * Reports that a segment of data was removed.
	 *  
	 * @param dirEntry a target entry.
	 * @param streamIndex a target data stream index.
	 * @param offsets the chunks offsets.
	 * @param copies number of times the chunk was registered.
	 * @throws RemoteException
	 */
	void onChunkRemoved(StorageEntry dirEntry, int streamIndex, long[] offsets, int copies) throws RemoteException;
}
