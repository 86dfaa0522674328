/*
 * Declares setters for a lazy flag, loading view and real view resource.
 */
package tiny.lib.misc.app;

import android.view.View;

public interface LazyLoadable {
  void setLazy(boolean lazy);

  void setLoadingView(View loadingView);

  void setRealViewResId(int resId);
}
