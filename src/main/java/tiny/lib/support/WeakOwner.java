/*
 * Interface for objects that hold a weak reference, with ContextLiveness deciding whether the
 * referent is still usable.
 */
package tiny.lib.support;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public interface WeakOwner<T> {

  final class ContextLiveness {
    public static <T> boolean isAlive(WeakOwner<T> owner) {
      T ctx = owner.getRef().get();
      // A referent is alive if it is not collected, not a finishing Activity and, for a support
      // Fragment, attached and added.
      return ctx != null && !(ctx instanceof Activity && ((Activity) ctx).isFinishing()) && (!(ctx instanceof Fragment) || (((Fragment) ctx).getActivity() != null && ((Fragment) ctx).isAdded()));
    }
  }

  WeakReference<T> getRef();
}
