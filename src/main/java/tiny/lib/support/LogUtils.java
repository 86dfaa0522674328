/*
 * Logging helpers over Log2. Tag-based methods pass the message as the sole argument of a "%s"
 * pattern and hand over the throwable only when there is one. Owner-based methods use the owner's
 * simple class name as the tag and skip all work, including the class lookup, when the matching
 * Log2 flag is off. logError goes straight to Log2.error, and debug is an alias for logDebug.
 */
package tiny.lib.support;

import kotlin.jvm.internal.Intrinsics;

import tiny.lib.log.Log2;

public final class LogUtils {
  public static final void logInfo(String tag, Object message, Throwable err) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    // The message is the argument for "%s" rather than the pattern itself; the overload without a
    // throwable is used when err is null.
    if(err != null) {
      Log2.info(tag, "%s", err, new Object[]{message});
    } else {
      Log2.info(tag, "%s", new Object[]{message});
    }

  }

  public static final void logWarning(String tag, Object message, Throwable err) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    if(err != null) {
      Log2.warning(tag, "%s", err, new Object[]{message});
    } else {
      Log2.warning(tag, "%s", new Object[]{message});
    }

  }

  public static final void logDebug(String tag, Object message, Throwable err) {
    Intrinsics.checkParameterIsNotNull(tag, "tag");
    if(err != null) {
      Log2.debug(tag, "%s", err, new Object[]{message});
    } else {
      Log2.debug(tag, "%s", new Object[]{message});
    }

  }

  public static final void logInfo(Object owner, Object message, Throwable throwable) {
    Intrinsics.checkParameterIsNotNull(owner, "$receiver");
    // Checking the level first avoids the getClass lookup when info logging is off; an owner of
    // class a.b.Foo logs under the tag "Foo".
    if(Log2.infoEnabled) {
      String simpleName = owner.getClass().getSimpleName();
      Intrinsics.checkExpressionValueIsNotNull(simpleName, "this::class.java.simpleName");
      logInfo(simpleName, message, throwable);
    }

  }

  /**
   * Bit 2 clears the throwable, so mask 2 logs the message with no exception attached.
   */
  public static void logWarning$default(Object receiver, Object message, Throwable throwable, int mask, Object marker) {
    if((mask & 2) != 0) {
      throwable = (Throwable)null;
    }

    logWarning(receiver, message, throwable);
  }

  public static final void logWarning(Object owner, Object message, Throwable throwable) {
    Intrinsics.checkParameterIsNotNull(owner, "$receiver");
    if(Log2.warningEnabled) {
      String simpleName = owner.getClass().getSimpleName();
      Intrinsics.checkExpressionValueIsNotNull(simpleName, "this::class.java.simpleName");
      logWarning(simpleName, message, throwable);
    }

  }

  public static final void logDebug(Object owner, Object message, Throwable throwable) {
    Intrinsics.checkParameterIsNotNull(owner, "$receiver");
    if(Log2.debugEnabled) {
      String simpleName = owner.getClass().getSimpleName();
      Intrinsics.checkExpressionValueIsNotNull(simpleName, "this::class.java.simpleName");
      logDebug(simpleName, message, throwable);
    }

  }

  public static final void logError(Object owner, Object message, Throwable throwable) {
    Intrinsics.checkParameterIsNotNull(owner, "$receiver");
    if(Log2.enabled) {
      // Unlike the other levels, the message is converted with String.valueOf instead of a "%s"
      // pattern, so null becomes "null".
      Log2.error(owner.getClass().getSimpleName(), String.valueOf(message), throwable);
    }

  }

  /**
   * Same as logDebug, including its check of Log2.debugEnabled.
   */
  public static final void debug(Object owner, Object message, Throwable throwable) {
    logDebug(owner, message, throwable);
  }
}
