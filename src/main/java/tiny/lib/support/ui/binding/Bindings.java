package tiny.lib.support.ui.binding;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands values from any thread to a looper's thread: a property keeps only the latest value and
 * applies it there once per post, so fast updates coalesce.
 */
public final class Bindings {
    private Bindings() {
    }

    /** A dispatcher on looper, or on scheduler when looper is null (mask bit 1: looper defaults to null). */
    public static Dispatcher dispatcher(Looper scheduler, Looper looper, int mask, Object marker) {
        return new Dispatcher(new Handler((mask & 1) != 0 || looper == null ? scheduler : looper));
    }

    public static final class Dispatcher {
        final Handler handler;

        Dispatcher(Handler handler) {
            this.handler = handler;
        }

        /** A property whose setter runs on the dispatcher's thread, delay ms after a change. */
        public static <T> Property<T> property(Dispatcher dispatcher, long delay, Function1<? super T, Unit> setter, int mask, Object marker) {
            return new Property<>(dispatcher.handler, delay, setter);
        }

        public static final class Property<T> implements Runnable {
            private final Handler handler;
            private final long delay;
            private final Function1<? super T, Unit> setter;
            private T latest;
            private boolean posted;

            Property(Handler handler, long delay, Function1<? super T, Unit> setter) {
                this.handler = handler;
                this.delay = delay;
                this.setter = setter;
            }

            public synchronized void set(T value) {
                latest = value;
                if (!posted) {
                    posted = true;
                    handler.postDelayed(this, delay);
                }
            }

            @Override
            public void run() {
                T value;
                synchronized (this) {
                    value = latest;
                    posted = false;
                }
                setter.invoke(value);
            }
        }
    }
}
