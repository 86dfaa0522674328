/*
 * Default progress callback for PageScanner.ScanCallbacks: one shared Kotlin lambda of arity one
 * that returns true for every progress value, so progress alone never stops a scan.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DefaultOnProgress extends Lambda implements Function1 {
  public final boolean invoke(int it) {
    return true;
  }

  public static final DefaultOnProgress INSTANCE;

  static {
     INSTANCE = new DefaultOnProgress();
  }

  DefaultOnProgress() {
    super(1);
  }

  @Override
  public Object invoke(Object o) {
    // Bridge for untyped callers: unboxes the Number and delegates to the int version.
    return this.invoke(((Number) o).intValue());
  }
}
