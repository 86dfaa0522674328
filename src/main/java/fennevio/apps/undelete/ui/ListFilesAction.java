/*
 * Runs on the background executor for one loadDirectory call. It reads the directory that is
 * current at that moment, wraps each entry in a FileItem numbered from the shared counter, sorts
 * them with FileItem's ordering and posts each one to the UI thread.
 */
package fennevio.apps.undelete.ui;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Lists the current directory in the background and posts the sorted entries to the adapter.
final class ListFilesAction extends Lambda implements Function0 {
    final FSListActivity activity;
    final Ref.LongRef counter;

    ListFilesAction(FSListActivity fSListActivity, Ref.LongRef longRef) {
        super(0);
        this.activity = fSListActivity;
        this.counter = longRef;
    }

    public final Unit invoke() {
        String directory = this.activity.getDirectory();
        // listFiles returns null when the path is not a readable directory; then nothing is posted
        // and the list stays as loadDirectory cleared it.
        File[] listFiles = new File(directory).listFiles();
        if (listFiles != null) {
            Collection collection = new ArrayList<>(listFiles.length);
            for (File it : listFiles) {
                Intrinsics.checkExpressionValueIsNotNull(it, "it");
                // The post-increment on a counter that starts at 1 numbers the entries 1, 2, 3 in
                // listing order, before sorting.
                long index = this.counter.element++;
                collection.add(new FSListActivity.FileItem(it, index));
            }
            List list = CollectionsKt.sorted((Iterable) collection);
            if (list != null) {
                for (FSListActivity.FileItem fileItem : (List<FSListActivity.FileItem>) list) {
                    this.activity.runOnUiThread((Runnable) new AddFileAction(fileItem, this));
                }
                return Unit.INSTANCE;
            }
        }
        return null;
    }
}
