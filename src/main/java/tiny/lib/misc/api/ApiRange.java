package tiny.lib.misc.api;

import android.os.Build;

/** A range of Android API levels, inclusive, that the running system may fall in. */
public final class ApiRange {
    public static final int LOW = 1;
    public static final int HIGH = Integer.MAX_VALUE;

    private final int low;
    private final int high;

    private ApiRange(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public static ApiRange of(int low, int high) {
        return new ApiRange(low, high);
    }

    public boolean matches() {
        return Build.VERSION.SDK_INT >= low && Build.VERSION.SDK_INT <= high;
    }
}
