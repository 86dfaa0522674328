package fennevio.apps.undelete.ui;

import c.a.i;
import c.e.b.l;
import c.e.b.m;
import c.e.b.t;
import c.o;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Lists the current directory in the background and posts the sorted entries to the adapter.
final class ListFilesAction extends m implements c.e.a.a_2 {
    final FSListActivity activity;
    final t.c_2 counter;

    ListFilesAction(FSListActivity fSListActivity, t.c_2 longRef) {
        super(0);
        this.activity = fSListActivity;
        this.counter = longRef;
    }

    @Override
    public Object a() {
        return invoke();
    }

    /**
     * The directory is read once at the start, so the listing reflects the directory that was
     * current when the task began.
     */
    public final o invoke() {
        String directory = this.activity.getDirectory2();
        File[] listFiles = new File(directory).listFiles();
        // listFiles returns null for a path that is not a directory or cannot be read. The result
        // is then null and the adapter stays empty.
        if (listFiles != null) {
            Collection collection = new ArrayList<>(listFiles.length);
            for (File it : listFiles) {
                l.a(it, "it");
                // Post-increment: the first file gets 1, the second 2, and so on.
                long index = this.counter.a++;
                collection.add(new FSListActivity.FileItem(it, index));
            }
            List list = i.d((Iterable) collection);
            if (list != null) {
                for (FSListActivity.FileItem fileItem : (List<FSListActivity.FileItem>) list) {
                    // One UI-thread post per item, so the adapter is only ever changed on the main
                    // thread.
                    this.activity.runOnUiThread((Runnable) new AddFileAction(fileItem, this));
                }
                return o.a;
            }
        }
        return null;
    }
}
