package fennevio.apps.undelete.storage;

/** A file system reached through the disk library: its calls pass the handle that open gave. */
public abstract class NativeFileSystem {
    protected final long nativeHandle;

    protected NativeFileSystem(long handle) {
        nativeHandle = handle;
    }
}
