package tiny.lib.misc.utils;

import android.content.res.Resources;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id named "pkg.R.type.name", looked up among the system's resources; 0 if absent. */
    public static int getResourceId(String name) {
        String[] parts = name.split("\\.");
        if (parts.length < 3) return 0;
        return Resources.getSystem().getIdentifier(parts[parts.length - 1], parts[parts.length - 2], "android");
    }
}
