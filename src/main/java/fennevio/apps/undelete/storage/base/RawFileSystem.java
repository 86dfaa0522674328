package fennevio.apps.undelete.storage.base;

public interface RawFileSystem {

    /**
     * Reads a block to an byte array.
     * @param blockIndex block index
     * @param anArray output array
     */
    boolean readBlockInto(long blockIndex, byte[] anArray);

    /**
     * Writes block from byte array.
     * @param blockIndex block index to write.
     * @param anArray data to write
     * @return true if written
     */
    boolean writeBlock(long blockIndex, byte[] anArray);

    /**
     * Retrives block allocation status
     * @param blockIndex block index
     * @return a positive value if allocated
     */
    int getBlockAllocation(long blockIndex);

    /**
     * Returns block size
     * @return The size of the block in bytes.
     */
    long getBlockSize();

    /**
     * Returns counts of block for the filesystem
     * @return Total number of blocks
     */
    long getBlocksCount();

    /**
     * Unmounts the current filesystem.
     */
    void unmount();

    /**
     * Mounts a filesystem.
     * @param partName device name
     * @param mountPointName mount point path
     * @param major major number of device
     * @param minor minor number of device
     * @param streamInode the inode of the file to mount
     */
    int mount(String partName, String mountPointName, int major, int minor, int streamInode);

    /**
     * Scan filesystem for deleted files.
     * @param deletedFileCallback callback to process found files.
     * @param progressListener listener which reports the progress to.
     */
    boolean scanFiles(DeletedFileCallback deletedFileCallback, ScanProgressListener progressListener);

    /**
     * Enumerate blocks of specified file
     * @param inode inode to enumerate
     * @param fileSize size of the inode
     * @param listener callback to report fragments to
     */
    long enumerateBlocks(int inode, long fileSize, BlockCallback listener);

    /**
     * Returns if journal checks OK
     */
    boolean isJournalReadable();

    /**
     * Returns if volume is ready
     */
    boolean isReady();

    /**
     * Returns if volume is writeable
     */
    boolean isWriteable();
}
