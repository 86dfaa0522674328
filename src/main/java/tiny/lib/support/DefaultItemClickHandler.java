/*
 * Default item-click handler for ActionModeCallback: it checks that both arguments are non-null
 * and returns true, so every click counts as handled.
 */
package tiny.lib.support;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultItemClickHandler extends Lambda implements kotlin.jvm.functions.Function2 {
   public static final DefaultItemClickHandler INSTANCE = new DefaultItemClickHandler();

   /**
    * Generic entry point; arguments that are not an ActionMode and a MenuItem throw
    * ClassCastException.
    */
   @Override
   public Object invoke(Object mode, Object item) {
      return invoke((ActionMode) mode, (MenuItem) item);
   }

   public final boolean invoke(ActionMode mode, MenuItem item) {
      Intrinsics.checkParameterIsNotNull(mode, "<anonymous parameter 0>");
      Intrinsics.checkParameterIsNotNull(item, "<anonymous parameter 1>");
      return true;
   }

   DefaultItemClickHandler() {
      super(2);
   }
}
