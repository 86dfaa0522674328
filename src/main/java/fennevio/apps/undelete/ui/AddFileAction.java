/*
 * Runnable that ListFilesAction posts to the UI thread to append one FileItem to the activity's
 * adapter, one post per entry.
 */
package fennevio.apps.undelete.ui;

final class AddFileAction implements Runnable {
    final ListFilesAction listFiles;
    final FSListActivity.FileItem item;

    @Override
    public final void run() {
        this.listFiles.activity.getAdapter().add(this.item);
    }

    AddFileAction(FSListActivity.FileItem fileItem, ListFilesAction listFilesAction) {
        this.item = fileItem;
        this.listFiles = listFilesAction;
    }
}
