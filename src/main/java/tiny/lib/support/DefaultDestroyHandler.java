/*
 * Default onDestroy handler for ActionModeCallback: it checks that the action mode is non-null and
 * does nothing else.
 */
package tiny.lib.support;

import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultDestroyHandler extends Lambda implements Function1 {
   public static final DefaultDestroyHandler INSTANCE = new DefaultDestroyHandler();

   /**
    * Returns Unit, as required of a Function1 used where a Unit result is expected.
    */
   @Override
   public Object invoke(Object mode) {
      invoke((ActionMode) mode);
      return Unit.INSTANCE;
   }

   public final void invoke(ActionMode it) {
      Intrinsics.checkParameterIsNotNull(it, "it");
   }

   DefaultDestroyHandler() {
      super(1);
   }
}
