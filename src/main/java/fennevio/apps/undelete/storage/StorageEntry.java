/*
 * Holds the metadata of one recoverable file found on a volume: its name, path, size, dates, type
 * and metadata attributes. Reading its bytes is left to subclasses through openStream. Generic
 * helpers build on that stream and on the volume: copying the content to a temporary file, opening
 * a descriptor through the volume, and deriving a file name and MIME type for saving. Entries
 * cross process boundaries as parcels. writeToParcel emits the type code, then the subclass data,
 * then the shared fields, and CREATOR picks the subclass by that code and reads the rest back in
 * the same order.
 */
package fennevio.apps.undelete.storage;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.io.BlockDeviceStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.util.FileRecoveryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;

import tiny.lib.misc.AppContext;
import tiny.lib.misc.utils.StringResolver;
import tiny.lib.misc.text.StringUtils;

public abstract class StorageEntry implements Parcelable, BlockDeviceStream.BlockMapperProvider {
    /**
     * Subclass code written first to a parcel: 0 for a file entry, 1 for a fragmented file, 2 for
     * a block device file.
     */
    private int type;
    private long startOffset;
    private String path;
    private long size;
    private long dateDeleted;
    private long dateModified;
    private boolean recoverable;
    private String name;
    private FileType fileType = FileType.RAW;
    /**
     * Not parceled, so an unparceled entry has no volume until one is set.
     */
    private FileSystem volume;
    private int flags;
    /** Of the block a deep scan found the entry at: positive while a live file holds it. */
    private int allocation;

    /**
     * Cache filled by computeDisplayName and cleared by setName; it is neither copied nor
     * parceled.
     */
    private String displayName;

    protected StorageEntry(int entryType) {
        type = entryType;
    }

    public StorageEntry(StorageEntry other) {
        type = other.type;
        // The attributes field is initialized before any constructor body runs, so it already
        // exists here; putAll shares the Pair objects rather than copying them.
        attributes.putAll(other.attributes);
        name = other.name;
        fileType = other.fileType;
        path = other.path;
        size = other.size;
        dateDeleted = other.dateDeleted;
        dateModified = other.dateModified;
        volume = other.volume;
        flags = other.flags;
        allocation = other.allocation;
        startOffset = other.startOffset;
        recoverable = other.recoverable;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The order of writes here is the contract that StorageEntry.CREATOR and FileEntry.CREATOR
        // read back; volume, allocation and the display name are left out.
        out.writeInt(type);
        this.writeSubclassData(out, flags);
        out.writeLong(dateDeleted);
        // The type is stored by ordinal and read back through FileType.fromInt.
        out.writeInt(fileType.ordinal());
        out.writeString(name);
        out.writeString(path);
        out.writeLong(size);
        out.writeLong(dateModified);
        out.writeLong(startOffset);
        attributes.writeAttributes(out);
        out.writeInt(this.flags);
        out.writeInt(recoverable ? 1 : 0);
    }

    protected abstract void writeSubclassData(Parcel out, int flags);

    public AttributeMap getAttributes() {
        return attributes;
    }

    public String computeDisplayName() {
        if (StringUtils.isNotEmpty(name)) {
            // Block device entries get their type as a prefix: extension jpg and name x give JPG:
            // x.
            if (this instanceof BlockDeviceFile)
                displayName = String.format("%s: %s", fileType.getExtension().toUpperCase(), name);
            else
                displayName = name;
        } else {
            try {
                // Unnamed entries get a resource string built from the type; if that lookup
                // throws, the display name falls back to the name, which is null or empty here.
                displayName = AppContext.getString(R.string.default_file_name, fileType);
            } catch (Throwable e) {
                displayName = name;
            }
        }

        return displayName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
        displayName = null;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final int getAllocation() {
        return allocation;
    }

    public final void setAllocation(int allocation) {
        this.allocation = allocation;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final long getDateDeleted() {
        return dateDeleted;
    }

    public final void setDateDeleted(long dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    public final long getDateModified() {
        return dateModified;
    }

    public final void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public final boolean isRecoverable() {
        return recoverable;
    }

    public final void setRecoverable(boolean recoverable) {
        this.recoverable = recoverable;
    }

    public FileSystem getVolume() {
        return volume;
    }

    public void setVolume(FileSystem fs) {
        this.volume = fs;
    }

    public abstract SeekableInputStream openStream(final FileSystem blockDevice);

    public abstract String resolveFilePath(String mountPath, String extension, long size);

    public final long getStartOffset() {
        return startOffset;
    }

    final public void setStartOffset(long inodeTableOffset) {
        startOffset = inodeTableOffset;
    }

    /** Copies the entry's bytes (its stream on its volume) to a new temporary file in dir, or the system's when null. */
    public File copyToTempFile(String suffix, File dir) throws IOException {
        // Creates the file with the prefix found before copying; both streams are closed before it
        // is returned.
        File copy = File.createTempFile("found", suffix, dir);
        try (InputStream in = openStream(getVolume()); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[64 * 1024];
            // Copies in 64 KB chunks until read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return copy;
    }

    public ParcelFileDescriptor openFile() throws RemoteException {
        // Asks the volume for a descriptor at the path that the subclass resolves under the
        // recovery manager's mount path, with no extension and the entry's size.
        return getVolume().openFileDescriptor(
                resolveFilePath(FileRecoveryManager.Companion.getInstance().getFsMountPath(), null, this.getSize()));
    }

    public boolean isSeekable() {
        return true;
    }

    public String getFileName() {
        if (this instanceof BlockDeviceFile) {
            if (StringUtils.isNotEmpty(name))
                return String.format("%s_%s.%s", name, getDateDeleted(), getFileType().getExtension().toLowerCase());
            // Unnamed block device entries are numbered by deleted date, as in
            // restored_file_123.jpg.
            return String.format("restored_file_%s.%s", getDateDeleted(), getFileType().getExtension().toLowerCase());
        } else if (this instanceof FileEntry) {
            if (StringUtils.isNotEmpty(name))
                return String.format("%s_%s.%s", name, getDateDeleted(), getFileType().getExtension().toLowerCase());
            // Unnamed file entries take the source file's name without its extension, so photo.dat
            // becomes restored_file_photo plus the type's extension.
            return String.format("restored_file_%s.%s", stripExtension(((FileEntry) this).getFile().getName()), getFileType().getExtension().toLowerCase());
        }
        // Any other subclass uses its name as is, which may be null.
        return getName();
    }

    public static String stripExtension(String s) {
        // lastIndexOf gives -1 when there is no dot, and that is clamped to 0; a dot at index 0 is
        // not cut either, so .nomedia and readme come back whole while a.b.jpg gives a.b.
        int end = Math.max(s.lastIndexOf("."), 0);
        if (end > 0)
            return s.substring(0, end);
        return s;
    }

    public String getMimeType() {
        String mime;

        try {
            // Guesses from the extension of getFileName; a null or empty guess, or any exception,
            // gives application/octet-stream.
            mime = URLConnection.guessContentTypeFromName(getFileName());
            if (StringUtils.isEmpty(mime))
                return "application/octet-stream";
        } catch (Exception e) {
            return "application/octet-stream";
        }
        return mime;
    }

    protected void clearAttributes() {
        if (attributes != null)
            attributes.clear();
    }

    @SuppressWarnings("serial")
    public static class AttributeMap extends LinkedHashMap<FileType.MetadataTag, Pair<Integer, Object>> {

        public void putAttribute(FileType.MetadataTag tag, int priority, Object value) {
            put(tag, new Pair<Integer, Object>(priority, value));

        }

        public void putIfNotEmpty(FileType.MetadataTag tag, int priority, Object value) {
            // Null values and empty strings are not stored; other values go in as given.
            if (value == null)
                return;
            if (value instanceof String && StringUtils.isEmpty((String) value))
                return;
            putAttribute(tag, priority, value);
        }

        public int getIntValue(FileType.MetadataTag tag) {
            final Pair<Integer, Object> p = get(tag);
            // Returns the pair's priority, or 0 when the tag is absent.
            return p != null ? p.first : 0;
        }

        public Object getValue(FileType.MetadataTag tag) {
            final Pair<Integer, Object> p = get(tag);
            return p != null ? p.second : null;
        }

        /** The string that names the tag: the analyzers store it as the attribute's priority. */
        public int getTitleRes(FileType.MetadataTag tag) {
            return getIntValue(tag);
        }

        public String getDisplayValue(FileType.MetadataTag tag) {
            // A missing tag yields the text null.
            return String.valueOf(getValue(tag));
        }

        void writeAttributes(Parcel out) {
            // Writes the count, then the ordinal, priority and value of each entry; values must be
            // types that Parcel.writeValue can write.
            out.writeInt(keySet().size());
            for (FileType.MetadataTag key : keySet()) {
                final Pair<Integer, Object> p = get(key);
                out.writeInt(key.ordinal());
                out.writeInt(p.first);
                out.writeValue(p.second);
            }
        }

        void readAttributes(Parcel in) {
            // Clears first so the map holds only the parcel's entries; a count of zero or less
            // leaves it empty.
            clear();
            int size = in.readInt();
            // Java evaluates the call's arguments left to right, so ordinal, priority and value
            // are read in the order written; values load through the system class loader.
            if (size > 0)
                for (int i = 0; i < size; i++)
                    putAttribute(FileType.MetadataTag.fromOrdinal(in.readInt()), in.readInt(),
                            in.readValue(ClassLoader.getSystemClassLoader()));
        }
    }

    private final AttributeMap attributes = new AttributeMap();

    public static final Creator<StorageEntry> CREATOR = new Creator<StorageEntry>() {
        // Reads the type code and lets the subclass read its own data. The shared fields
        // are then filled in writeToParcel's order. An unknown type code yields null.
        public StorageEntry createFromParcel(Parcel in) {
            int type = in.readInt();
            StorageEntry e = null;
            switch (type) {
                // An int takes 4 bytes in a parcel, so stepping back 4 leaves the type code unread
                // for FileEntry.CREATOR.
                case 0:
                    // File entries restore their common fields themselves, reading the type code
                    // too, so it is left for them.
                    in.setDataPosition(in.dataPosition() - 4);
                    return FileEntry.CREATOR.createFromParcel(in);
                case 1:
                    e = FragmentedFile.readSubclassData(in);
                    break;
                case 2:
                    e = BlockDeviceFile.readSubclassData(in);
                    break;
                default:
                    break;
            }

            if (e != null) {
                // The type code read above is stored on the new entry; the shared fields then
                // follow in writeToParcel's order.
                e.type = type;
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
                // Rebuilds the display name from the restored name and type, since it is not
                // parceled.
                e.computeDisplayName();
            }

            return e;
        }

        public StorageEntry[] newArray(int size) {
            return new StorageEntry[size];
        }

    };
}
