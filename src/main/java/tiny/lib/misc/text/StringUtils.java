/*
 * Null and zero-length text count as empty; isNotEmpty and notEmpty both negate isEmpty, so the
 * three always agree.
 */
package tiny.lib.misc.text;

/** Null-safe emptiness checks for text. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean notEmpty(CharSequence s) {
        return isNotEmpty(s);
    }
}
