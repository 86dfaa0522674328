/*
 * The view takes part in the pager's page-change listeners: onPageSelected redraws, and all three
 * callbacks are passed on to the optional listener. Layout is worked out afresh in starts() on
 * every draw and every tap, from the current page outward. width() switches fake bold on the
 * single shared Paint, so a title is measured in the same weight it is drawn in. Until
 * setViewPager is called with a pager that has an adapter, count() is 0, so nothing is drawn and
 * taps are not taken.
 */
package tiny.lib.views.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The titles of a ViewPager's pages in a row, the current one centred, highlighted and underlined
 * and its neighbours beside it (cut at the edges); a tap on a title opens its page. Titles are
 * read from the adapter on every draw.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 14 scaled pixels, so the size follows the user's font scale.
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        listener = pageChangeListener;
    }

    private int count() {
        PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // At a 28 px text size the view asks for 70 px; an exact height spec overrides this
        // through resolveSize.
        int height = (int) (paint.getTextSize() * 2.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    private String title(int i) {
        CharSequence title = pager.getAdapter().getPageTitle(i);
        return title != null ? title.toString() : "";
    }

    /** Where each title starts: the current one centred, each other one beside its neighbour, a gap apart. */
    private float[] starts(int count) {
        // At a 28 px text size the gap is 42 px.
        float gap = paint.getTextSize() * 1.5f;
        float[] start = new float[count];
        int current = pager.getCurrentItem();
        // On a 1080 px view with a 200 px current title, that title starts at 440 and the next one
        // at 440 + 200 + 42 = 682.
        start[current] = (getWidth() - width(current)) / 2f;
        for (int i = current + 1; i < count; i++) start[i] = start[i - 1] + width(i - 1) + gap;
        // Titles that do not fit get negative starts, or starts past the width, and are drawn
        // partly off the view.
        for (int i = current - 1; i >= 0; i--) start[i] = start[i + 1] - gap - width(i);
        return start;
    }

    private float width(int i) {
        // A side effect on the shared paint: the bold state left here is the one the next drawText
        // or measureText uses.
        paint.setFakeBoldText(i == pager.getCurrentItem());
        return paint.measureText(title(i));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        if (count == 0) return;
        float[] start = starts(count);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs sit centred in the height.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        for (int i = 0; i < count; i++) {
            boolean current = i == pager.getCurrentItem();
            float width = width(i);
            paint.setColor(current ? 0xff000000 : 0xff757575);
            canvas.drawText(title(i), start[i], baseline, paint);
            // A 4 px bar along the bottom edge, as wide as the bold title and in the same black.
            if (current) canvas.drawRect(start[i], getHeight() - 4, start[i] + width, getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = count();
        // Only the lift of the finger picks a page; returning true on the down event keeps the
        // rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP && count > 0) {
            // The title whose middle is nearest the tap.
            float[] start = starts(count);
            // The comparison is strict, so on a tie the lower index keeps the tap.
            int nearest = 0;
            for (int i = 1; i < count; i++)
                if (Math.abs(start[i] + width(i) / 2 - event.getX()) < Math.abs(start[nearest] + width(nearest) / 2 - event.getX())) nearest = i;
            pager.setCurrentItem(nearest);
            // Runs any click listener and the accessibility click event.
            performClick();
        }
        return count > 0;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Scroll offsets are never used for drawing, so on each selection the row jumps to the new
        // page rather than sliding.
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
