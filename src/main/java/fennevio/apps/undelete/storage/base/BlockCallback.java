package fennevio.apps.undelete.storage.base;

/** Called by the disk library for each block of a file, with its offset in the file. */
public interface BlockCallback {
    void onEnumBlock(long block, long fileOffset);
}
