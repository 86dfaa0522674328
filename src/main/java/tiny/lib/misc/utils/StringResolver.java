package tiny.lib.misc.utils;

import android.content.Context;
import android.content.res.Resources;

public final class StringResolver {
    private StringResolver() {
    }

    /** Density-independent pixels to screen pixels. */
    public static int resolve(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The id that "R.type.name" names in the context's package; 0 if absent. */
    public static int resolveId(Context context, String name) {
        String[] parts = name.split("\\.");
        if (parts.length < 3) return 0;
        return context.getResources().getIdentifier(parts[parts.length - 1], parts[parts.length - 2], context.getPackageName());
    }
}
