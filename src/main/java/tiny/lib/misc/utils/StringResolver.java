package tiny.lib.misc.utils;

import android.content.res.Resources;

public final class StringResolver {
    private StringResolver() {
    }

    /** Density-independent pixels to screen pixels. */
    public static int resolve(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
