package fennevio.apps.undelete.ui.base;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewParent;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public abstract class HitTestViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
    /** Tells whether the point (x, y) in item view coordinates lies inside the bounds of the given child view. */
    public final boolean hitTest(@NotNull View v, int x, int y) {
        // Only v's own translation counts; each parent adds just its left and top.
        float offsetX = ViewCompat.getTranslationX(v) + 0.5F;
        float offsetY = ViewCompat.getTranslationY(v) + 0.5F;
        float left = (float)v.getLeft() + offsetX;
        float top = (float)v.getTop() + offsetY;
        float right = (float)v.getRight() + offsetX;
        float bottom = (float)v.getBottom() + offsetY;

        // Add the offsets of all parents up to the item view
        for(ViewParent parent = v.getParent(); !Intrinsics.areEqual(parent, this.itemView); parent = parent.getParent()) {
            // If itemView is not an ancestor of v, the walk stops at the root after adding every
            // ancestor's offset.
            if (parent == null) {
                break;
            }

            if (parent instanceof View) {
                left += (float)((View)parent).getLeft();
                top += (float)((View)parent).getTop();
                right += (float)((View)parent).getLeft();
                bottom += (float)((View)parent).getTop();
            }
        }

        // Edges are inclusive, so a point on the border counts as a hit.
        return (float)x >= left
                && (float)x <= right
                && (float)y >= top
                && (float)y <= bottom;
    }

    public HitTestViewHolder(@NotNull View view) {
        super(view);
    }
}
