package tiny.lib.misc.app.b;

/** Mirrors a pager's titles and position onto a tab strip. */
public class TabStripHelper {
    public interface TabStripCallbacks {
    }

    private TabStripCallbacks callbacks;

    public void setCallbacks(TabStripCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTitle(int position, CharSequence title) {
    }

    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    public void onPageSelected(int position) {
    }
}
