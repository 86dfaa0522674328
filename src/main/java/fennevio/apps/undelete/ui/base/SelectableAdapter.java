/*
 * Base RecyclerView adapter that keeps a set of selected items and reports each selection change
 * to a listener. Every change made through setSelected or clearSelection calls
 * notifyDataSetChanged, so all rows rebind.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class SelectableAdapter<V, P extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<P> {
    private Function1<? super V, Unit> selectionListener = (Function1) SelectableDefaultBlock.INSTANCE;
    /**
     * A HashSet, so an item already selected is not added twice. Membership depends on the items'
     * equals and hashCode.
     */
    private final HashSet<V> selected = new HashSet();

    public final HashSet<V> getSelected() {
        // Returns the set itself, so changes made through it bypass both the listener and the
        // notification.
        return this.selected;
    }

    public final void setSelectionListener(Function1<? super V, Unit> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "<set-?>");
        this.selectionListener = listener;
    }

    // Default-argument form: selected and animate default to true.
    public static void setSelected(SelectableAdapter adapter, Object item, boolean selected, boolean animate, int mask, Object superCall) {
        // A non-null superCall is rejected. Mask bit 2 defaults selected and bit 4 defaults
        // animate.
        if (superCall != null)
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setSelected");
        if ((mask & 2) != 0)
            selected = true;
        if ((mask & 4) != 0)
            animate = true;
        adapter.setSelected(item, selected, animate);
    }

    public void setSelected(V v, boolean selected, boolean animate) {

        // The listener fires even when the set does not change, for example when an item that is
        // already selected is selected again.
        if (selected) {
            this.selected.add(v);
        } else {
            this.selected.remove(v);
        }
        selectionListener.invoke(v);
        notifyDataSetChanged();
    }

    public boolean isSelected(V item) {
        return selected.contains(item);
    }

    public void clearSelection() {
        // Clearing the selection does not call the listener.
        selected.clear();
        notifyDataSetChanged();
    }

    public final void toggleSelected(V v) {
        // Mask 4 marks animate as defaulted, so the false passed here is replaced with true. The
        // flipped selected value is used as given.
        setSelected(this, v, !isSelected(v), false, 4, null);
    }
}
