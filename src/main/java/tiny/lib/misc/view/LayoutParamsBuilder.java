/*
 * Wraps one LinearLayout.LayoutParams that the factory methods create and that weight and gravity
 * set in place, each returning the builder for chaining; newBuilder and sized only forward.
 */
package tiny.lib.misc.view;

import android.widget.LinearLayout;

/** Builds LinearLayout.LayoutParams: size (full width, content height unless given), weight, gravity. */
public final class LayoutParamsBuilder {
    public static final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;

    private final LinearLayout.LayoutParams params;

    private LayoutParamsBuilder(int width, int height) {
        params = new LinearLayout.LayoutParams(width, height);
    }

    public static LayoutParamsBuilder create() {
        return new LayoutParamsBuilder(MATCH_PARENT, WRAP_CONTENT);
    }

    public static LayoutParamsBuilder newBuilder() {
        return create();
    }

    public static LayoutParamsBuilder create(int width, int height) {
        return new LayoutParamsBuilder(width, height);
    }

    public static LayoutParamsBuilder sized(int width, int height) {
        return create(width, height);
    }

    /**
     * LinearLayout splits leftover space by weight: two children with width 0 and weights 1 and 2
     * get one third and two thirds.
     */
    public LayoutParamsBuilder weight(float weight) {
        params.weight = weight;
        return this;
    }

    public LayoutParamsBuilder gravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    /**
     * Returns the same instance each time, so later setter calls change params already handed out.
     */
    public LinearLayout.LayoutParams build() {
        return params;
    }
}
