/*
 * Lets registered lifecycle callbacks run their onCreate before the host activity's own onCreate.
 * Callbacks are held in a mutable list that getCallbacks returns.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.annotation.CallSuper;

import java.util.ArrayList;

import tiny.lib.misc.app.a.ActivityCallbacks;

public abstract class ComponentHostActivity extends HostActivity implements ActivityCallbacks.CallbackHost {
  private final ArrayList<ActivityCallbacks.LifecycleCallback<?, ?>> callbacks = new ArrayList<ActivityCallbacks.LifecycleCallback<?, ?>>();


  @Override
  public ArrayList<ActivityCallbacks.LifecycleCallback<?, ?>> getCallbacks() {
    return callbacks;
  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, so a callback must already be in the list when creation starts
    // to receive this call.
    for (ActivityCallbacks.LifecycleCallback<?, ?> callback : getCallbacks()) {
      callback.onCreate();
    }

    super.onCreate(savedInstanceState);
  }
}
