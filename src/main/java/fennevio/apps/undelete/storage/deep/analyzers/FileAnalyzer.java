package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

/**
 * Finds files of the types in its @ProvidesTypes by their content: detect looks at the bytes at
 * an offset of a block and types the entry; analyze then reads the entry to check it and set its
 * size and metadata.
 */
public abstract class FileAnalyzer {
    protected final String TAG = getClass().getSimpleName();
    protected final Context context;
    private final FileType[] supportedTypes;

    public FileAnalyzer(Context context) {
        this.context = context;
        ProvidesTypes provides = getClass().getAnnotation(ProvidesTypes.class);
        supportedTypes = provides != null ? provides.value() : new FileType[0];
    }

    public FileType[] getSupportedTypes() {
        return supportedTypes;
    }

    /** Whether this analyzer finds any of types (FileType ordinals; null for every type). */
    public boolean acceptsTypes(int[] types) {
        for (FileType type : supportedTypes) if (type.matchesTypeOrdinals(types)) return true;
        return false;
    }

    /**
     * Whether an entry detected as type is wanted: it is one of types, or this analyzer refines it
     * (accepts) into a supported type that is.
     */
    public boolean matchesType(FileType type, int[] types) {
        return type.matchesTypeOrdinals(types) || (accepts(type, type) && acceptsTypes(types));
    }

    /** Whether analyze may turn an entry of type into another of the supported types. */
    protected boolean accepts(FileType type, FileType originalType) {
        return false;
    }

    public abstract boolean detect(StorageEntry entry, byte[] buffer, int offset) throws Exception;

    public abstract boolean analyze(StorageEntry entry, byte[] buffer, int offset) throws Exception;

    /** Runs analyze; analyzers whose parsers may loop bound it in time. */
    public boolean scanWithTimeout(StorageEntry entry, byte[] buffer, int offset) throws Exception {
        return analyze(entry, buffer, offset);
    }

    /** Types entry as type, its stream bounded to bound bytes, when buffer holds signature at offset. */
    protected static boolean detectSignature(byte[] signature, byte[] buffer, int offset, StorageEntry entry, FileType type, long bound) {
        if (!matchesAt(signature, buffer, offset)) return false;
        entry.setFileType(type);
        entry.setDateModified(bound);
        return true;
    }

    /** Whether buffer holds signature at offset. */
    protected static boolean matchesAt(byte[] signature, byte[] buffer, int offset) {
        if (offset < 0 || offset + signature.length > buffer.length) return false;
        for (int i = 0; i < signature.length; i++) if (buffer[offset + i] != signature[i]) return false;
        return true;
    }
}
