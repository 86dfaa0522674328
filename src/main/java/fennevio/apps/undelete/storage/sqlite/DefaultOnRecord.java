/*
 * Default record callback for PageScanner.ScanCallbacks: one shared one-argument Kotlin lambda
 * that returns true for every Cell, so the scan goes on after each found record.
 */
package fennevio.apps.undelete.storage.sqlite;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DefaultOnRecord extends Lambda implements Function1 {
  public final boolean invoke(Cell it) {
    return true;
  }

  public static final DefaultOnRecord INSTANCE;

  static {
      INSTANCE = new DefaultOnRecord();
  }

  DefaultOnRecord() {
    super(1);
  }

  @Override
  public Object invoke(Object o) {
      return this.invoke((Cell) o);
   }
}
