package fennevio.apps.undelete.storage.base;

/** Called by the disk library for each deleted file that a fast scan finds. */
public interface DeletedFileCallback {
    void onNodeFound(int inode, String name, String path, int inodeAllocation, int uid, long size);
}
