/*
 * Numeric helpers: rounded percentages, a count resolved through StringResolver, and megabytes to
 * bytes in long arithmetic.
 */
package tiny.lib.support;

import tiny.lib.misc.utils.StringResolver;

public final class SizeUtils {
  public static final long percentOf(long value, long total) {
    // Rounded to the nearest whole percent: value 1 of total 3 gives 33.
    return Math.round((value + 0.0D) / total * 100.0D);
  }

  public static final int formatCount(int count) {
    return StringResolver.resolve(count);
  }

  public static final long megabytesToBytes(int megabytes) {
    return ((megabytes + 0L) * 1024L * 1024L);
  }
}
