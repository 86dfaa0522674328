package tiny.lib.misc.app.a;

import java.util.ArrayList;

/** Callbacks that an activity runs at points of its lifecycle. */
public final class ActivityCallbacks {
    private ActivityCallbacks() {
    }

    public interface CallbackHost {
        ArrayList<LifecycleCallback<?, ?>> getCallbacks();
    }

    public interface LifecycleCallback<A, B> {
        void onCreate();
    }
}
