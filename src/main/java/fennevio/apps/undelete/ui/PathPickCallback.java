/*
 * Receives the save destination chosen for the previewed file and starts the restore. It marks the
 * activity as restoring, shows the restore progress view, and hands the file and path to a
 * RestoreAndScanTask on the background executor.
 */
package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.storage.StorageEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tiny.lib.support.android.async.BackgroundExecutor;

final class PathPickCallback extends Lambda implements Function1 {
   final SaveFileAction saveAction;

   @Override
   public Object invoke(Object path) {
      this.invoke((String) path);
      return Unit.INSTANCE;
   }

   public final void invoke(String path) {
      StorageEntry file = PreviewActivity.getCurrentFile(this.saveAction.activity);
      // With no current file, nothing is shown or started.
      if (file != null) {
         PreviewActivity.setRestoring(this.saveAction.activity, true);
         this.saveAction.activity.getContainer().addView(this.saveAction.activity.getRestoreProgress().getView());
         BackgroundExecutor.Companion.getInstance().execute(new RestoreAndScanTask(file, this, path)::invoke);
      }
   }

   PathPickCallback(SaveFileAction saveAction) {
      super(1);
      this.saveAction = saveAction;
   }
}
