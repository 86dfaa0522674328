package fennevio.apps.undelete.storage.util;

/** Text helpers for building names out of metadata. */
public final class StringUtils {
    private StringUtils() {
    }

    /** Appends the non-empty parts joined by separator; true if any part was appended. */
    public static boolean appendJoined(StringBuilder out, String separator, String... parts) {
        boolean appended = false;
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;
            if (appended) out.append(separator);
            out.append(part.trim());
            appended = true;
        }
        return appended;
    }
}
