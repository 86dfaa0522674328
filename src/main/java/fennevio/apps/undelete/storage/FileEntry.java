/*
 * Represents a recovery entry backed by an ordinary file rather than a scanned block device, read
 * through FileContentStream. Its content is size bytes of that file starting at position. The
 * nested NullBlockDevice serves as its volume: it has no blocks and mounts nothing, and answers
 * most queries with false, zero or null, yet it can still write an entry out through saveFile.
 * Parceling writes the path and position after the type code. The CREATOR reads them back before
 * the fields shared with StorageEntry, in writeToParcel's order.
 */
package fennevio.apps.undelete.storage;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.io.BlockDeviceStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import tiny.lib.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStream;

public class FileEntry extends StorageEntry {

    public static class NullBlockDevice implements FileSystem {

        /**
         * Single shared instance, which every FileEntry reports as its volume.
         */
        public static NullBlockDevice INSTANCE = new NullBlockDevice();

        @Override
        public void performFastScan(ScanListener listener) throws RemoteException {
        }

        @Override
        public void performDeepScan(ScanListener listener, int increment, int[] types) throws RemoteException {
        }

        @Override
        public void abortFastScan() throws RemoteException {
        }

        @Override
        public void abortDeepScan() throws RemoteException {
        }

        @Override
        public void pauseScan() throws RemoteException {
        }

        @Override
        public void resumeScan() throws RemoteException {
        }

        @Override
        public boolean isPaused() throws RemoteException {
            return false;
        }

        @Override
        public boolean readBlock(long blockIndex, byte[] buffer) throws RemoteException {
            return false;
        }

        @Override
        public boolean writeBlock(long blockIndex, byte[] buffer) throws RemoteException {
            return false;
        }

        @Override
        public boolean isBlockAllocated(long blockIndex) throws RemoteException {
            return false;
        }

        @Override
        public boolean isWriteable() throws RemoteException {
            return false;
        }

        @Override
        public long getBlocksCount() throws RemoteException {
            return 0;
        }

        @Override
        public int getBlockSize() throws RemoteException {
            return 0;
        }

        @Override
        public VolumeInfo getVolume() throws RemoteException {
            return null;
        }

        @Override
        public boolean canPossiblyWrite(String mountPoint) throws RemoteException {
            return FileUtils.canWriteToPath(new File(mountPoint));
        }

        @Override
        /** Copies the entry's bytes (its stream) to outputFile; the listener hears the progress and may cancel. */
        public boolean saveFile(StorageEntry entry, String outputFile, SaveListener saveListener) throws RemoteException {
            File target = new File(outputFile);
            // Creates any missing parent directories before the output stream opens the file.
            target.getParentFile().mkdirs();
            try (InputStream in = entry.openStream(this); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Copies in 8 KB chunks until read returns -1 or 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The listener gets the running byte count after each chunk; if it returns
                    // false, the partial output is deleted and the save reports failure.
                    if (!saveListener.onProgress(done)) {
                        target.delete();
                        return false;
                    }
                }
                return true;
            } catch (IOException e) {
                // A read or write failure is reported as false rather than thrown.
                return false;
            }
        }

        @Override
        public void mount(String targetDevice, String mountPoint, int filesystemType, int filesystemOptions, int mountFlags) throws RemoteException {
        }

        @Override
        public String getMountPoint() throws RemoteException {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFileDescriptor(String fsPath) throws RemoteException {
            return null;
        }

        @Override
        public void close() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private final File file;
    /**
     * Byte offset in file where the entry's content begins; openStream uses it as the window
     * start, and it is parceled after the path.
     */
    private long position = 0;

    // duplicate
    public FileEntry(StorageEntry other, File file) {
        // Takes all shared fields from other; position starts at 0 whatever other held.
        super(other);
        this.file = file;
    }

    // normal
    public FileEntry(File file) {
        // Type code 0 is what routes a parcel from StorageEntry's CREATOR to this class's CREATOR.
        super(0);
        this.file = file;
    }

    @Override
    public FileSystem getVolume() {
        // Ignores any volume set through setVolume; openStream does not use its argument either.
        return NullBlockDevice.INSTANCE;
    }

    public File getFile() {
        return file;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public SeekableInputStream openStream(FileSystem blockDevice) {
        // Reads size bytes of the file starting at position: with position 512 and size 1000, the
        // stream covers file bytes 512 to 1511.
        return new FileContentStream(file, getPosition(), getSize());
    }

    @Override
    protected void writeSubclassData(Parcel out, int flags) {
        // Written right after the type code by StorageEntry.writeToParcel; the CREATOR below reads
        // path then position in this order.
        out.writeString(file.getAbsolutePath());
        out.writeLong(position);
    }

    @Override
    public String resolveFilePath(String mountPath, String extension, long size) {
        return null;
    }

    @Override
    public String getFileName() {
        // The base method's FileEntry branch names an unnamed entry after its source file without
        // the extension.
        return super.getFileName();
    }

    @Override
    public BlockDeviceStream.BlockMapper getMapper() {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile() throws RemoteException {
        return null;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    public void reset() {
        // Returns the entry to a blank state for reuse; the file and type code are kept.
        this.setPosition(0);
        this.setName((String) null);
        this.setDateModified(0);
        this.setSize(0);
        this.setPath((String) null);
        this.clearAttributes();
    }

    public static final Creator<FileEntry> CREATOR = new Creator<FileEntry>() {
        public FileEntry createFromParcel(Parcel in) {
            // Skips the type code, which StorageEntry's CREATOR rewinds so that it is still
            // present here.
            in.readInt();

            String entryPath = in.readString();
            FileEntry e = new FileEntry(new File(entryPath));
            e.setPosition(in.readLong());
            // The shared fields follow in writeToParcel's order; a mismatch would shift every
            // later read.
            e.setDateDeleted(in.readLong());
            e.setFileType(FileType.fromInt(in.readInt()));
            e.setName(in.readString());
            e.setPath(in.readString());
            e.setSize(in.readLong());
            e.setDateModified(in.readLong());
            e.setStartOffset(in.readLong());
            e.getAttributes().readAttributes(in);
            e.setFlags(in.readInt());
            e.setRecoverable(in.readInt() != 0);
            // Rebuilds the cached display name, which is not parceled.
            e.computeDisplayName();
            return e;
        }

        public FileEntry[] newArray(int size) {
            return new FileEntry[size];
        }
    };
}
