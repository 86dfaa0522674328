package tiny.lib.support.ui.binding;

import android.os.Looper;

/** Where bound values are applied by default: the main thread. */
public final class Schedulers {
    public static final Schedulers INSTANCE = new Schedulers();

    private Schedulers() {
    }

    public Looper getDefault() {
        return Looper.getMainLooper();
    }
}
