package fennevio.apps.undelete.storage.base;

/** Progress of a fast scan: phase 1 and 2 are the inode passes, 3 the examination of one. */
public interface ScanProgressListener {
    void onProgress(long max, long progress, int phase, long extra);
}
