/*
 * Tests whether a CellGroup has at least one selected entry by counting the true values in its
 * selection map, exposed as a stateless one-argument Kotlin function through a shared INSTANCE.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import fennevio.apps.undelete.ui.base.CellGroup;

import java.util.Map;

final class HasCheckedItemsB extends Lambda implements Function1 {
   public static final HasCheckedItemsB INSTANCE = new HasCheckedItemsB();

   public final boolean hasCheckedItems(CellGroup cellGroup) {
      Intrinsics.checkParameterIsNotNull(cellGroup, "it");
      Map<Integer, Boolean> selection = (Map) cellGroup.getSelectionMap();
      int checkedCount = 0;
      // An empty map skips the loop and leaves the count at zero, so the answer is false.
      if (!selection.isEmpty()) {
         for (Map.Entry<Integer, Boolean> entry : selection.entrySet()) {
            // Only true values count; for example {3=true, 5=false} gives a count of 1 and so
            // true.
            if (entry.getValue().booleanValue()) {
               ++checkedCount;
            }
         }
      }

      return checkedCount > 0;
   }

   @Override
   public Object invoke(Object item) {
      // The result is boxed for Function1; an argument that is not a CellGroup fails the cast.
      return Boolean.valueOf(this.hasCheckedItems((CellGroup)item));
   }

   HasCheckedItemsB() {
      super(1);
   }
}
