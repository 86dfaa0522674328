package tiny.lib.misc.utils;

import android.content.res.Resources;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id named "pkg.R.type.name", looked up among the system's resources; 0 if absent. */
    public static int getResourceId(String name) {
        return StringResolver.identifier(Resources.getSystem(), name, "android");
    }
}
