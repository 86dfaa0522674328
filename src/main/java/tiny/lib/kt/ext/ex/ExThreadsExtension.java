package tiny.lib.kt.ext.ex;

import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands values from worker threads to a looper's thread, where they are applied in the order they
 * came. The int masks pick defaults for the arguments left out, as Kotlin's default arguments do:
 * bit 1 the main looper (or no delay).
 */
public final class ExThreadsExtension {
    private ExThreadsExtension() {
    }

    public static Handler handler(Object threads, Looper looper, int mask, Object marker) {
        return new Handler((mask & 1) != 0 || looper == null ? Looper.getMainLooper() : looper);
    }

    public static class Handler extends android.os.Handler {
        public Handler(Looper looper) {
            super(looper);
        }

        public static <T> Dispatcher<T> dispatcher(Handler handler, long delayMillis, Function1<? super T, Unit> apply, int mask, Object marker) {
            return new Dispatcher<>(handler, (mask & 1) != 0 ? 0 : delayMillis, apply);
        }

        /** Applies each dispatched value on the handler's thread. */
        public static final class Dispatcher<T> {
            private final Handler handler;
            private final long delayMillis;
            private final Function1<? super T, Unit> apply;

            Dispatcher(Handler handler, long delayMillis, Function1<? super T, Unit> apply) {
                this.handler = handler;
                this.delayMillis = delayMillis;
                this.apply = apply;
            }

            public void dispatch(final T value) {
                handler.postDelayed(() -> apply.invoke(value), delayMillis);
            }
        }
    }
}
