/*
 * Declares one method that returns a non-null list of views.
 */
package tiny.lib.misc.app;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.List;

public interface ViewListProvider {
  @NonNull
  public List<View> getViews();
}
