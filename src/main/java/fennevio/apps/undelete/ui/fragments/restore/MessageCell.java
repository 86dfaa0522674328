/*
 * Holds one message as a row id plus a column-name-to-value map, so it can be handed around as a
 * Row.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import kotlin.jvm.internal.Intrinsics;
import fennevio.apps.undelete.storage.sqlite.Row;

import java.util.Map;

public final class MessageCell implements Row {
   private long id;
   private final Map<String, Object> values;

   @Override
   public long getRowId() {
      return this.id;
   }

   @Override
   public Object getValue(String name) {
      Intrinsics.checkParameterIsNotNull(name, "name");
      // A column name absent from the map gives null rather than an error.
      return this.values.get(name);
   }

   public MessageCell(long id, Map<String, ? extends Object> map) {
      Intrinsics.checkParameterIsNotNull(map, "map");
      this.id = id;
      // The caller's map is kept by reference, not copied.
      this.values = (Map<String, Object>) map;
   }
}
