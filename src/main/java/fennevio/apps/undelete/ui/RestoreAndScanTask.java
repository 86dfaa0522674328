/*
 * Background job that writes one recovered entry into the chosen folder and then tidies up. It
 * resolves the path, restores into a file named after the entry, reports the outcome through
 * PreviewActivity.showSaveResult, asks the media scanner to index the new file, removes the
 * progress view on the UI thread and clears the restoring flag.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.media.MediaScannerConnection;

import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.util.FileRecoveryManager;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RestoreAndScanTask extends Lambda implements Function0 {
   final StorageEntry entry;
   final PathPickCallback pathCallback;
   final String path;

   @Override
   public Object invoke() {
      this.restoreAndScan();
      return Unit.INSTANCE;
   }

   public final void restoreAndScan() {
      File dir = new File(FileRecoveryManager.Companion.getInstance().resolvePath(this.path));
      dir.mkdirs();
      File target = new File(dir, this.entry.getFileName());
      // restoreFile's boolean result picks the toast shown; the activity's cancel flag and restore
      // tracker are passed through to it.
      this.pathCallback.saveAction.activity.showSaveResult(FileRecoveryManager.Companion.getInstance().restoreFile(this.entry, target, this.pathCallback.saveAction.activity.getCancelFlag(), this.pathCallback.saveAction.activity.getRestoreProgress()), dir);
      Context context = this.pathCallback.saveAction.activity;
      String[] paths = new String[1];
      String absolutePath = target.getAbsolutePath();
      // A null path would be sent to the scanner as an empty string.
      paths[0] = absolutePath == null ? "" : absolutePath;
      MediaScannerConnection.scanFile(context, paths, null, (MediaScannerConnection.OnScanCompletedListener) MediaScanCallbacks.listener);
      // This runs off the UI thread, so the view removal is posted.
      this.pathCallback.saveAction.activity.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            RestoreAndScanTask.this.pathCallback.saveAction.activity.getContainer().removeView(RestoreAndScanTask.this.pathCallback.saveAction.activity.getRestoreProgress().getView());
         }
      });
      PreviewActivity.setRestoring(this.pathCallback.saveAction.activity, false);
   }

   RestoreAndScanTask(StorageEntry entry, PathPickCallback pathCallback, String path) {
      super(0);
      this.entry = entry;
      this.pathCallback = pathCallback;
      this.path = path;
   }
}
