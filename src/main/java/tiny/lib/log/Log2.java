/*
 * Every public method ends in write, the one place that formats, prints to android.util.Log and
 * keeps a copy of the line. The level flags are public static fields that setLevel sets together;
 * each family of overloads checks its own flag, so errors depend on enabled alone. Copies go into
 * a queue of at most 500 lines that sendLog hands to an e-mail app.
 */
package tiny.lib.log;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * Static logging for the app and tiny.lib: a level, a tag, and printf-style messages sent to
 * android.util.Log. A message is formatted only when its level is enabled.
 */
public final class Log2 {
    /**
     * This gates error logging only; debug, info and warning check their own flags, so false here
     * does not silence them.
     */
    public static boolean enabled = true;
    /**
     * Kept equal to debugEnabled only by setLevel; no method here reads it.
     */
    public static boolean DEBUG = false;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean warningEnabled = true;
    public static String tag = "Log2";
    /** The latest lines written, for sending with a report. */
    private static final ArrayDeque<String> recent = new ArrayDeque<>();
    private static final int RECENT_LINES = 500;

    private Log2() {
    }

    /** Sets the lowest level logged: 10 debug, 20 info, 30 warning, 40 error; above 40 nothing. */
    public static void setLevel(int level) {
        // With level 20, debug is off and info, warning and error stay on; with 50, all four are
        // off.
        debugEnabled = level <= 10;
        infoEnabled = level <= 20;
        warningEnabled = level <= 30;
        enabled = level <= 40;
        DEBUG = debugEnabled;
    }

    private static String format(String fmt, Object[] args) {
        // With no args, fmt is logged as it stands, so a percent sign in a plain message is not
        // parsed; a null fmt is logged as the word null.
        if (args == null || args.length == 0) return String.valueOf(fmt);
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    private static void write(int priority, String t, String fmt, Throwable err, Object[] args) {
        String message = format(fmt, args);
        if (err != null) message += '\n' + Log.getStackTraceString(err);
        // A null tag falls back to the shared tag as it stands at the time of the call.
        Log.println(priority, t != null ? t : tag, message);
        synchronized (recent) {
            // The oldest line is dropped before the new one is added, so the queue never holds
            // more than 500; each kept line is prefixed with its tag.
            if (recent.size() == RECENT_LINES) recent.removeFirst();
            recent.addLast((t != null ? t : tag) + ": " + message);
        }
    }

    /** Offers the latest log lines to an e-mail app, under subject. */
    public static void sendLog(Context context, String subject) {
        StringBuilder text = new StringBuilder();
        synchronized (recent) {
            for (String line : recent) text.append(line).append('\n');
        }
        // The message/rfc822 type offers the text to mail apps; NEW_TASK lets a context that is
        // not an activity start the chooser.
        Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text.toString());
        context.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void debug(String t, String fmt, Object... args) {
        if (debugEnabled) write(Log.DEBUG, t, fmt, null, args);
    }

    /**
     * The args come as a plain array so that a Throwable can sit between the format and them.
     */
    public static void debug(String t, String fmt, Throwable err, Object[] args) {
        if (debugEnabled) write(Log.DEBUG, t, fmt, err, args);
    }

    public static void debug(String t, String msg, Throwable err) {
        if (debugEnabled) write(Log.DEBUG, t, msg, err, null);
    }

    public static void debug(String msg, Throwable err) {
        debug(tag, msg, err);
    }

    public static void d(String t, String fmt, Object... args) {
        debug(t, fmt, args);
    }

    public static void d(String t, String msg, Throwable err) {
        debug(t, msg, err);
    }

    public static void info(String t, String fmt, Object... args) {
        if (infoEnabled) write(Log.INFO, t, fmt, null, args);
    }

    public static void info(String t, String fmt, Throwable err, Object[] args) {
        if (infoEnabled) write(Log.INFO, t, fmt, err, args);
    }

    public static void warning(String t, String fmt, Object... args) {
        if (warningEnabled) write(Log.WARN, t, fmt, null, args);
    }

    public static void warning(String t, String fmt, Throwable err, Object[] args) {
        if (warningEnabled) write(Log.WARN, t, fmt, err, args);
    }

    public static void warn(String t, String fmt, Object... args) {
        warning(t, fmt, args);
    }

    public static void error(String t, String fmt, Object... args) {
        if (enabled) write(Log.ERROR, t, fmt, null, args);
    }

    public static void error(String t, String fmt, Throwable err, Object[] args) {
        if (enabled) write(Log.ERROR, t, fmt, err, args);
    }

    public static void error(String t, String msg, Throwable err) {
        if (enabled) write(Log.ERROR, t, msg, err, null);
    }

    public static void error(String t, Throwable err, Object[] args) {
        // The format is empty, so the line holds only the stack trace.
        if (enabled) write(Log.ERROR, t, "", err, args);
    }

    public static void error(String msg, Throwable err) {
        error(tag, msg, err);
    }

    public static void e(String t, String msg, Throwable err) {
        error(t, msg, err);
    }

    public static void log(String fmt, Object... args) {
        info(tag, fmt, args);
    }

    public static void logException(String t, Throwable err) {
        // The message is the throwable's toString, so its class and message head the stack trace.
        error(t, String.valueOf(err), err);
    }
}
