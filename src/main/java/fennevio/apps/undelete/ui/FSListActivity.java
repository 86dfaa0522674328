/*
 * Browses a real directory tree as a list. The directory comes from saved state or the launch
 * intent, and the activity finishes when neither has one. loadDirectory records the new directory,
 * clears the adapter and hands the listing to ListFilesAction on a background executor; the sorted
 * FileItems come back one at a time on the UI thread. Tapping a folder descends into it and pushes
 * the previous directory on the history stack, which back and up navigation pop until it is empty;
 * tapping a file opens it in an outside viewer. The list view and directory live in Kotlin
 * property delegates, and the loader, item manager and adapter are created lazily on first use.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function0;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.BlockDeviceStream;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.ui.base.ActionToast;
import fennevio.apps.undelete.ui.items.FileObjectLoader;
import fennevio.apps.undelete.ui.items.FileObjectLoader.FileObjectAdapter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Stack;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

import tiny.lib.support.IntentKt;
import tiny.lib.support.LogUtils;
import tiny.lib.support.android.async.BackgroundExecutor;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView(layout = "R.layout.fs_list_activity")
public final class FSListActivity extends fennevio.apps.undelete.ui.base.RewardAdActivity {

    /**
     * Bundle key shared by the launch extra written in createIntent and the saved state written in
     * onSaveInstanceState, so onCreate reads both the same way.
     */
    private static String extraDirKey = "dir";
    private final ReadOnlyProperty listViewDelegate;
    private final ReadWriteProperty directoryDelegate;
    /**
     * Directories to return to, newest on top. Example: open at /A, tap folder B, and /A is pushed
     * while /A/B is shown; back pops /A, which empties the stack; a further back leaves the
     * activity.
     */
    private final Stack<String> history;

    /**
     * Property references handed to the delegates' getValue and setValue: index 0 is listView and
     * 1 is directory. The loader, manager and adapter getters read their Lazy directly and do not
     * use entries 2 to 4.
     */
    static final KProperty[] properties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "listView", "getListView()Lorg/lucasr/smoothie/AsyncListView;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "directory", "getDirectory()Ljava/lang/String;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "loader", "getLoader()Lfennevio/apps/undelete/ui/items/FileObjectLoader;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "manager", "getManager()Lorg/lucasr/smoothie/ItemManager;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class), "adapter", "getAdapter()Lfennevio/apps/undelete/ui/items/FileObjectLoader$FileObjectAdapter;"))};

    public static final Companion Companion = new Companion(null);

    public static Intent createIntent(String dir) {
        return Companion.createIntent(dir);
    }

    private final void launchViewer(FileItem fileItem) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile((Context) this, "fennevio.apps.undelete.restored.files.provider", fileItem.getFile()) : Uri.fromFile(fileItem.getFile());
        intent.setDataAndType(uri, fileItem.getMimeType());
        // startActivity throws ActivityNotFoundException when no app handles the intent;
        // onItemClick catches this and shows the no-app toast.
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads, so a recreated activity reopens the
        // directory being viewed rather than the one it was launched with.
        outState.putString(Companion.getExtraDirKey(), getDirectory());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Saved state, which holds the directory shown, takes precedence over the launch intent.
        if (bundle == null) {
            Intent intent = getIntent();
            bundle = intent != null ? intent.getExtras() : null;
        }
        String str = bundle != null ? bundle.getString(Companion.getExtraDirKey()) : null;
        if (str != null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            getListView().setOnItemClickListener((AdapterView.OnItemClickListener) new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                    Object item = FSListActivity.this.getAdapter().getItem(i);
                    // Items that are not a FileItem become null and the click is ignored.
                    if (!(item instanceof FileItem)) {
                        item = null;
                    }
                    FileItem fileItem = (FileItem) item;
                    if (fileItem != null) {
                        FileType type = fileItem.getFileType();
                        switch (type) {
                            case FOLDER:
                                FSListActivity fSListActivity = FSListActivity.this;
                                String absolutePath = fileItem.getFile().getAbsolutePath();
                                if (absolutePath == null) {
                                    Intrinsics.throwNpe();
                                }
                                // Mask 2 makes loadDirectoryDefault pass addToHistory as true, so
                                // the directory being left is pushed for back navigation.
                                loadDirectoryDefault(fSListActivity, absolutePath, false, 2, null);
                                return;
                            default:
                                try {
                                    // Any type other than FOLDER goes to an outside viewer, and
                                    // any exception from launching it ends in the toast instead of
                                    // a crash.
                                    FSListActivity.this.launchViewer(fileItem);
                                } catch (Exception e) {
                                    ActionToast.Companion.createFromResource((Context) FSListActivity.this, R.string.no_app_found_to_show_file, 0, (Function0) NoOpAction.INSTANCE).show();
                                }
                        }
                    }
                }
            });
            // Adapter and item manager are attached before the first load, so entries posted by
            // ListFilesAction go straight into the visible list.
            getListView().setAdapter((ListAdapter) getAdapter());
            getListView().setItemManager(getManager());
            // addToHistory is false because directory has no value yet, and pushing it would read
            // a Delegates.notNull property before it is assigned, which throws
            // IllegalStateException.
            loadDirectory(str, false);
            return;
        }
        finish();
    }

    // Default-argument bridge: when bit 2 of the mask is set, addToHistory defaults to true.
    public static void loadDirectoryDefault(FSListActivity fSListActivity, String dir, boolean addToHistory, int mask, Object marker) {
        // Other masks keep the caller's value: mask 2 with false gives true, while mask 0 keeps
        // false. The marker argument is not read.
        if ((mask & 2) != 0) {
            addToHistory = true;
        }
        fSListActivity.loadDirectory(dir, addToHistory);
    }

    public final void loadDirectory(String dir, boolean addToHistory) {
        Intrinsics.checkParameterIsNotNull(dir, "dir");
        // The old directory is pushed before setDirectory replaces it, and the adapter is cleared
        // before the background listing starts, so the new entries are added to an empty list.
        if (addToHistory) {
            this.history.push(getDirectory());
        }
        setDirectory(dir);
        getAdapter().clear();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setSubtitle((CharSequence) getDirectory());
        }
        // A fresh counter starting at 1 for each load; ListFilesAction numbers entries from it, so
        // indexes restart at 1 in every directory.
        Ref.LongRef longRef = new Ref.LongRef();
        longRef.element = 1L;
        BackgroundExecutor.Companion.getInstance().execute(new ListFilesAction(this, longRef)::invoke);
    }

    /**
     * Returns true when there is nowhere to go back to, which tells the caller to leave. Otherwise
     * it reloads the popped directory and returns false; the reload passes false so that entry is
     * not pushed again.
     */
    public final boolean navigateBack() {
        if (this.history.isEmpty()) {
            return true;
        }
        String str = (String) this.history.pop();
        if (str == null) {
            return true;
        }
        loadDirectory(str, false);
        return false;
    }

    @Override
    public boolean onNavigateUp() {
        // When a previous directory was loaded, up navigation stops there and returns false; with
        // an empty history the activity finishes and returns true.
        if (!navigateBack()) {
            return false;
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when navigateBack reports an empty history.
        if (navigateBack()) {
            super.onBackPressed();
        }
    }

    public FSListActivity() {
        ReadOnlyProperty listView = ViewBinder.bindView(this, null, 1, null);
        this.listViewDelegate = listView;
        // Reading directory before the first setDirectory throws IllegalStateException.
        this.directoryDelegate = Delegates.INSTANCE.notNull();
        this.history = new Stack<>();
        // Each Lazy uses LazyThreadSafetyMode.NONE, which adds no locking; it is built on the
        // first get and then reused. The manager and adapter factories both call getLoader, so
        // they share a single loader.
        Lazy loader = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) new FileLoaderFactory());
        this.loaderDelegate = loader;
        Lazy manager = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) new ItemManagerFactory());
        this.managerDelegate = manager;
        Lazy adapter = LazyKt.lazy(LazyThreadSafetyMode.NONE, (Function0) new AdapterFactory());
        this.adapterDelegate = adapter;
    }

    public final void setDirectory(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.directoryDelegate.setValue(this, properties[1], str);
    }

    public final AsyncListView getListView() {
        return (AsyncListView) this.listViewDelegate.getValue(this, properties[0]);
    }

    public final String getDirectory() {
        return (String) this.directoryDelegate.getValue(this, properties[1]);
    }

    // Entry backed by an existing file, used to browse the real file system.
    public static final class FileItem extends StorageEntry implements Comparable {
        private final File file;

        @Override
        protected void writeSubclassData(Parcel parcel, int flags) {
            // Both writeSubclassData and getMapper throw UnsupportedOperationException: a FileItem
            // cannot be written to a Parcel and has no block mapping, and it works through its
            // File instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public BlockDeviceStream.BlockMapper getMapper() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Object obj) {
            // ListFilesAction sorts with this through CollectionsKt.sorted; an argument that is
            // not a FileItem fails the cast with ClassCastException.
            return compareFileItems((FileItem) obj);
        }

        public final File getFile() {
            return this.file;
        }

        public FileItem(File file, long index) {
            super(0);
            Intrinsics.checkParameterIsNotNull(file, "file");
            this.file = file;
            setName(file.getName());
            // File.length and lastModified return 0 for a missing or unreadable file, so such an
            // entry shows size 0 and time 0.
            setSize(file.length());
            setDateModified(file.lastModified());
            setFileType(FileType.fromFile(file));
            // The dateDeleted field carries the listing index assigned by ListFilesAction; flags, the
            // adapter's stable id, does too.
            setDateDeleted(index);
            setFlags((int) index);
        }

        @Override
        public String resolveFilePath(String mountPath, String extension, long size) {
            // The arguments are ignored because the entry is already a file on disk; its absolute
            // path is returned.
            return this.file.getAbsolutePath();
        }

        @Override
        public SeekableInputStream openStream(FileSystem fileSystem) {
            SeekableInputStream seekableInputStream;
            try {
                // Opened read-only. Any failure, such as a missing file, is logged and null is
                // returned, so callers must check for null.
                seekableInputStream = new RandomAccessReader(new RandomAccessFile(this.file, "r"));
            } catch (Exception e) {
                LogUtils.logWarning(this, "Failed to create IO!", e);
                seekableInputStream = null;
            }
            return seekableInputStream;
        }

        /** A listed file is a plain file here, opened directly (it has no volume to open it through). */
        @Override
        public ParcelFileDescriptor openFile() throws RemoteException {
            try {
                return ParcelFileDescriptor.open(this.file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                // The missing-file error is rethrown as RemoteException, which keeps only its
                // message.
                throw new RemoteException(e.getMessage());
            }
        }

        // Directories sort before files, then by name.
        public int compareFileItems(FileItem fileItem) {
            Intrinsics.checkParameterIsNotNull(fileItem, "other");
            if (this.file.isDirectory() && !fileItem.file.isDirectory()) {
                return -1;
            }
            // This condition is false only when this is a file and the other is a folder, and that
            // case returns 1 below. Names are compared case-sensitively by UTF-16 code, so
            // "Zed.txt" sorts before "apple.txt".
            if (this.file.isDirectory() || !fileItem.file.isDirectory()) {
                String name = this.file.getName();
                String name2 = fileItem.file.getName();
                Intrinsics.checkExpressionValueIsNotNull(name2, "other.file.name");
                return name.compareTo(name2);
            }
            return 1;
        }
    }

    private final class FileLoaderFactory extends Lambda implements Function0 {
        FileLoaderFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return create();
        }

        public final FileObjectLoader create() {
            return new FileObjectLoader((Context) FSListActivity.this);
        }
    }

    private final Lazy loaderDelegate;

    public final FileObjectLoader getLoader() {
        return (FileObjectLoader) this.loaderDelegate.getValue();
    }

    private final Lazy managerDelegate;

    private final Lazy adapterDelegate;

    private final class ItemManagerFactory extends Lambda implements Function0 {
        ItemManagerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return create();
        }

        public final ItemManager create() {
            // The manager drives the loader for the AsyncListView with preloading turned off and a
            // pool of four loader threads.
            return new ItemManager.Builder((org.lucasr.smoothie.ItemLoader) FSListActivity.this.getLoader()).setPreloadItemsEnabled(false).setPreloadItemsCount(0).setThreadPoolSize(4).build();
        }
    }

    public final ItemManager getManager() {
        return (ItemManager) this.managerDelegate.getValue();
    }

    private final class AdapterFactory extends Lambda implements Function0 {
        AdapterFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return create();
        }

        public final FileObjectAdapter create() {
            // The adapter starts from an empty ArrayList. Entries are added through AddFileAction
            // and removed by the clear in loadDirectory.
            return FSListActivity.this.getLoader().createAdapter(new ArrayList<>());
        }
    }

    public final FileObjectAdapter getAdapter() {
        return (FileObjectAdapter) this.adapterDelegate.getValue();
    }

    /**
     * Adapts a RandomAccessFile to SeekableInputStream and keeps the inherited position field in
     * step with the file pointer.
     */
    private static final class RandomAccessReader extends SeekableInputStream {
        private final java.io.RandomAccessFile file;

        @Override
        public synchronized int readAt(long position, byte[] buf, int offset, int length) throws IOException {
            Intrinsics.checkParameterIsNotNull(buf, "buf");
            this.file.seek(position);
            this.position = position;
            return this.file.read(buf, offset, length);
        }

        @Override
        public synchronized int read() throws IOException {
            // Seeks to the stored position first, because readAt may have moved the file pointer.
            // Example: at position 10 this reads byte 10 and moves to 11; at end of file it
            // returns -1 and the position stays.
            this.file.seek(this.position);
            int b = this.file.read();
            if (b >= 0) {
                this.position++;
            }
            return b;
        }

        public RandomAccessReader(java.io.RandomAccessFile randomAccessFile) {
            Intrinsics.checkParameterIsNotNull(randomAccessFile, "file");
            this.file = randomAccessFile;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getExtraDirKey() {
            return extraDirKey;
        }

        public final Intent createIntent(String str) {
            Intrinsics.checkParameterIsNotNull(str, "dir");
            // The directory goes in under extraDirKey, the same key that onCreate reads.
            Intent intent = IntentKt.createIntentDefault(FSListActivity.class, null, 1, null).putExtra(getExtraDirKey(), str);
            Intrinsics.checkExpressionValueIsNotNull(intent, "FSListActivity::class.ja\u2026.putExtra(EXTRA_DIR, dir)");
            return intent;
        }
    }
}
