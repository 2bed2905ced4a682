/*
 * Each message goes to Logcat through record(), and a timestamped copy is kept in a bounded
 * in-memory deque that is guarded by bufferLock and capped at 1000 lines, with the oldest lines
 * dropped first. The d, i, w and e methods set the priority and level letter, and the many named
 * aliases only forward to them. appendToFile writes a formatted line to a file the caller names.
 * toast posts a short Toast to the main looper, so callers on any thread can use it.
 */
package app.lorbeto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.LogListener;

/** The app's logger: Logcat, plus the last 1000 lines in memory for the diagnostics views. */
public final class AppLog {

    public static volatile Context appContext;
    public static final Object bufferLock = new Object();
    /**
     * ArrayDeque is not thread-safe, so every read or write of lineBuffer must hold bufferLock.
     */
    public static final ArrayDeque<String> lineBuffer = new ArrayDeque<>();
    public static final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    private AppLog() {
    }

    public static void init(Context context) {
        // When the context has an application context, that one is stored instead, so the static
        // field does not keep a shorter-lived context alive.
        if (context != null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String formatLine(String level, String tag, String message) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe and
        // record() runs on any thread. For example, level "W", tag "Net" and message "timeout"
        // give "<time> W/Net: timeout".
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " " + level + "/" + tag + ": " + message;
    }

    private static void record(int priority, String level, String tag, String message, Throwable t) {
        // A null message is logged as the text "null". The stack trace goes after a newline, so
        // Logcat and the buffer hold the same text.
        String text = message == null ? "null" : message;
        if (t != null) text = text + "\n" + Log.getStackTraceString(t);
        Log.println(priority, tag, text);
        String line = formatLine(level, tag, text);
        synchronized (bufferLock) {
            // The line is added before trimming, so the deque can briefly hold 1001 entries. The
            // loop then removes the oldest one to bring it back to 1000.
            lineBuffer.addLast(line);
            while (lineBuffer.size() > 1000) lineBuffer.removeFirst();
        }
    }

    public static void d(String tag, String message) { record(Log.DEBUG, "D", tag, message, null); }
    public static void d(String tag, String message, Throwable t) { record(Log.DEBUG, "D", tag, message, t); }
    public static void i(String tag, String message) { record(Log.INFO, "I", tag, message, null); }
    public static void i(String tag, String message, Throwable t) { record(Log.INFO, "I", tag, message, t); }
    public static void w(String tag, String message) { record(Log.WARN, "W", tag, message, null); }
    public static void w(String tag, String message, Throwable t) { record(Log.WARN, "W", tag, message, t); }
    public static void e(String tag, String message) { record(Log.ERROR, "E", tag, message, null); }
    public static void e(String tag, String message, Throwable t) { record(Log.ERROR, "E", tag, message, t); }

    public static void debug(String tag, String message) { d(tag, message); }
    public static void debug(String tag, String message, Throwable t) { d(tag, message, t); }
    public static void info(String tag, String message) { i(tag, message); }
    public static void info(String tag, String message, Throwable t) { i(tag, message, t); }
    public static void warn(String tag, String message) { w(tag, message); }
    public static void warn(String tag, String message, Throwable t) { w(tag, message, t); }
    public static void warnWithCause(String tag, String message, Throwable t) { w(tag, message, t); }
    public static void error(String tag, String message) { e(tag, message); }
    public static void error(String tag, String message, Throwable t) { e(tag, message, t); }
    public static void err(String tag, String message) { e(tag, message); }
    public static void exception(String tag, String message, Throwable t) { e(tag, message, t); }
    public static void log(String tag, String message) { i(tag, message); }
    public static void notice(String tag, String message) { i(tag, message); }
    public static void event(String tag, String message) { i(tag, message); }
    public static void important(String tag, String message) { i(tag, message); }
    public static void h(String tag, String message) { i(tag, message); }
    public static void c(String tag, String message) { i(tag, message); }
    public static void m(String tag, String message) { w(tag, message); }

    /**
     * The where text gets " failed" appended and is logged at error level under the tag "AppLog";
     * "sync" becomes "sync failed". recordException below does the same.
     */
    public static void logError(String where, Throwable t) { e("AppLog", where + " failed", t); }

    public static void recordException(String where, Throwable t) { e("AppLog", where + " failed", t); }

    public static void appendToFile(String path, String message) throws IOException {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(formatLine("I", "File", message));
            writer.write("\n");
        }
    }

    /** Shows a short toast on the main thread. */
    public static void toast(Context context, String message) {
        // A null context or message returns without showing anything.
        if (context == null || message == null) return;
        Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Toasts must be shown from a thread with a Looper, so posting to the main looper lets
        // worker threads call this method.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, String message) { toast(context, message); }
    public static void showMessage(Context context, String message) { toast(context, message); }
    public static void showNotice(Context context, String message) { toast(context, message); }
    public static void k(Context context, String message) { toast(context, message); }
}
