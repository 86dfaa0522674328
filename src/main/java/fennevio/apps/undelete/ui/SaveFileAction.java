/*
 * Passed by saveFile to the unlock dialog as its completion action; when invoked, it opens the
 * save-destination picker for the current file and volume, with a new PathPickCallback as the
 * restore function.
 */
package fennevio.apps.undelete.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SaveFileAction extends Lambda implements Function0 {
   final PreviewActivity activity;

   @Override
   public Object invoke() {
      this.pickDestination();
      return Unit.INSTANCE;
   }

   public final void pickDestination() {
      this.activity.pickSaveDestination(this.activity, PreviewActivity.getCurrentFile(this.activity), this.activity.getStorage(), new PathPickCallback(this));
   }

   SaveFileAction(PreviewActivity activity) {
      super(0);
      this.activity = activity;
   }
}
