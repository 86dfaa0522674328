/*
 * Reserves room under each row in getItemOffsets, then draws the divider into that room in onDraw,
 * spanning the list's width minus its side padding.
 */
package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A line under each row of a list: the given drawable, or the theme's list divider when null. */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerDecoration(Context context, Drawable divider) {
        if (divider == null) {
            // The theme's listDivider is the fallback; the TypedArray is recycled right after
            // reading, and the drawable may still be null if the theme sets none.
            TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = theme.getDrawable(0);
            theme.recycle();
        }
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // When there is no divider the offset is zero, so rows keep their normal spacing.
        outRect.set(0, 0, 0, divider != null ? divider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The divider begins below the child's bottom margin, inside the gap that
            // getItemOffsets added under the row.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
