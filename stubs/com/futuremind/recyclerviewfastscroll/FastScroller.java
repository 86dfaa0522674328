/*
 * Stand-in for the recyclerview-fastscroll library (not served): a handle along the right edge
 * that follows the list's scroll position and, when dragged, scrolls the list to the same share.
 * It is as wide as its handle and takes only the touches that start on the handle.
 */
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FastScroller extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView;
    private float share;
    private final int handleWidth;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff9e9e9e);
        handleWidth = (int) (12 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(resolveSize(handleWidth, widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    public void setRecyclerView(RecyclerView view) {
        recyclerView = view;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                int range = list.computeVerticalScrollRange() - list.computeVerticalScrollExtent();
                share = range > 0 ? list.computeVerticalScrollOffset() / (float) range : 0;
                invalidate();
            }
        });
    }

    private float handleTop() {
        return share * (getHeight() - getHeight() / 10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, handleTop(), getWidth(), handleTop() + getHeight() / 10f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && (event.getY() < handleTop() || event.getY() > handleTop() + getHeight() / 10f)) return false;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            share = Math.max(0, Math.min(1, event.getY() / getHeight()));
            int count = recyclerView.getAdapter().getItemCount();
            recyclerView.scrollToPosition(Math.min(count - 1, (int) (share * count)));
            invalidate();
            return true;
        }
        return action == MotionEvent.ACTION_UP;
    }
}
