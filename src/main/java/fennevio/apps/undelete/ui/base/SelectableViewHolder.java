package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.jetbrains.annotations.NotNull;

/**
 * Whether an item can be selected is fixed at construction and never changes.
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
    private final boolean selectable;

    public final boolean isSelectable() {
        return this.selectable;
    }

    public SelectableViewHolder(@NotNull View view, boolean selectable) {
        super(view);
        this.selectable = selectable;
    }
}
