package tiny.lib.misc.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Handlers on the main thread or on named worker threads, and plain background runs. */
public final class HandlerFactory {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private HandlerFactory() {
    }

    /** A handler on a new worker thread of the given name. */
    public static MessageHandler create(String name, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new MessageHandler(thread.getLooper(), callback);
    }

    /** A handler on the main thread. */
    public static Handler createHandler(Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback);
    }

    public static void runInBackground(Runnable r) {
        background.execute(r);
    }
}
