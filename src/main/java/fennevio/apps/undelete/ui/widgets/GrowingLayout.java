package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of progress panels that shows only while it holds one, taking its room from the
 * neighbour view beside it.
 */
public class GrowingLayout extends LinearLayout {
    private View neighbour;

    public GrowingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void setNeighbourView(View view) {
        neighbour = view;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        resize();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        resize();
    }

    private void resize() {
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
        if (neighbour != null) neighbour.requestLayout();
    }
}
