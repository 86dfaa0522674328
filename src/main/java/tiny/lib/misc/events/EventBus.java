/*
 * Keeps one shared list of listeners per event name, each held strongly or through a weak
 * reference. post takes a snapshot of the live listeners under the instance lock and calls them on
 * the main thread outside it. A listener can therefore register more listeners while it is being
 * called without changing that delivery.
 */
package tiny.lib.misc.events;

import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.log.Log2;
import tiny.lib.misc.AppContext;

/**
 * The app's event bus: listeners register for named events and receive them, with their data, on
 * the main thread. A listener registered weakly is dropped once it is collected.
 */
public final class EventBus {
    public interface Listener {
        void onEvent(String event, Object... data) throws RemoteException;
    }

    private static final EventBus instance = new EventBus();
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Adding the same listener again for an event, weakly or strongly, is ignored; entries match
     * by identity after weak ones are unwrapped.
     */
    public synchronized void addListener(Listener listener, boolean weak, String event) {
        List<Object> list = listeners.get(event);
        if (list == null) listeners.put(event, list = new ArrayList<>());
        for (Object o : list) {
            if ((o instanceof WeakReference ? ((WeakReference<?>) o).get() : o) == listener) return;
        }
        list.add(weak ? new WeakReference<>(listener) : listener);
    }

    public static void register(Listener listener, boolean weak, String... events) {
        for (String event : events) instance.addListener(listener, weak, event);
    }

    public static void register(Listener listener, String event) {
        // This form holds the listener weakly, so once nothing else refers to it, it can be
        // collected and then stops receiving events.
        register(listener, true, event);
    }

    private synchronized List<Listener> listenersOf(String event) {
        List<Listener> result = new ArrayList<>();
        List<Object> list = listeners.get(event);
        if (list == null) return result;
        // Walks backward so that removing a cleared weak entry does not shift the entries still to
        // visit; adding each listener at index 0 restores registration order.
        for (int i = list.size() - 1; i >= 0; i--) {
            Object o = list.get(i);
            Listener l = (Listener) (o instanceof WeakReference ? ((WeakReference<?>) o).get() : o);
            if (l == null) list.remove(i);
            else result.add(0, l);
        }
        return result;
    }

    /** Delivers the event to its listeners on the main thread: now when called there, else posted. */
    public static void post(final String event, final Object... data) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (Listener l : instance.listenersOf(event)) {
                    // A RemoteException from one listener is logged, and the remaining listeners
                    // still receive the event.
                    try {
                        l.onEvent(event, data);
                    } catch (RemoteException e) {
                        Log2.error("EventBus", "onEvent(" + event + ")", e);
                    }
                }
            }
        };
        AppContext.runOnUiThread(deliver);
    }
}
