/*
 * Default onCreate handler for ActionModeCallback: it checks that both arguments are non-null and
 * returns true, so the action mode is created when no other handler is set.
 */
package tiny.lib.support;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultCreateHandler extends Lambda implements kotlin.jvm.functions.Function2 {
   public static final DefaultCreateHandler INSTANCE = new DefaultCreateHandler();

   /**
    * Generic entry point; arguments of other types throw ClassCastException.
    */
   @Override
   public Object invoke(Object mode, Object menu) {
      return invoke((ActionMode) mode, (Menu) menu);
   }

   public final boolean invoke(ActionMode mode, Menu menu) {
      Intrinsics.checkParameterIsNotNull(mode, "<anonymous parameter 0>");
      Intrinsics.checkParameterIsNotNull(menu, "<anonymous parameter 1>");
      return true;
   }

   DefaultCreateHandler() {
      super(2);
   }
}
