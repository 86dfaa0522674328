package tiny.lib.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Static access to the application context and the main thread. The Application (or the first
 * ContentProvider, which starts before it) calls init.
 */
public final class AppContext {
    private static Context context;
    private static Handler mainHandler;

    private AppContext() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** The activity in front, as the application tracks it for dialogs; null if none. */
    public static android.app.Activity currentActivity() {
        return tiny.lib.misc.app.DialogUtils.getActivity();
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    public static Looper getLooper() {
        return Looper.getMainLooper();
    }

    public static Thread getMainThread() {
        return Looper.getMainLooper().getThread();
    }

    public static Thread uiThread() {
        return getMainThread();
    }

    private static Handler handler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    public static void post(Runnable r) {
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler().postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        handler().removeCallbacks(r);
    }

    /** Runs r now when on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (Thread.currentThread() == getMainThread()) r.run();
        else post(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }
}
