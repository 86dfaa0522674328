/*
 * Shows the export-failed message as a long toast, wrapped as a stateless zero-argument Kotlin
 * function whose shared INSTANCE can be passed as a Function0 callback.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import fennevio.apps.undelete.R;
import tiny.lib.support.android.app.Ex;

final class ExportFailedToast extends Lambda implements Function0 {
   public static final ExportFailedToast INSTANCE = new ExportFailedToast();

   public final void showExportFailed() {
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText((Context)Ex.app, R.string.export_failed, 1).show();
   }

   @Override
   public Object invoke() {
      this.showExportFailed();
      // Unit is returned only because Function0 must yield an object; callers get no status back.
      return Unit.INSTANCE;
   }

   ExportFailedToast() {
      super(0);
   }
}
