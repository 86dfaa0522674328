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
        return identifier(context.getResources(), name, context.getPackageName());
    }

    /** The id that "...R.type.name" names among the resources of the package; 0 if absent. */
    static int identifier(Resources resources, String name, String pkg) {
        String[] parts = name.split("\\.");
        if (parts.length < 3) return 0;
        return resources.getIdentifier(parts[parts.length - 1], parts[parts.length - 2], pkg);
    }
}
