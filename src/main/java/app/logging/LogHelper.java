package app.logging;

import app.lorbeto.AppLog;

/** Logs a throwable after a message prefix, and builds the small strings the log lines use. */
public final class LogHelper {

    private LogHelper() {
    }

    /** Appends the throwable's message to the prefix and logs it as a warning under the tag. */
    public static void appendMessageAndLog(Throwable t, StringBuilder prefix, String tag) {
        prefix.append(t == null ? null : t.getMessage());
        AppLog.w(tag, prefix.toString(), t);
    }

    public static void warn(Throwable t, StringBuilder prefix, String tag) { appendMessageAndLog(t, prefix, tag); }
    public static void logFailure(Throwable t, StringBuilder prefix, String tag) { appendMessageAndLog(t, prefix, tag); }
    public static void logError(Throwable t, StringBuilder prefix, String tag) { appendMessageAndLog(t, prefix, tag); }
    public static void logThrowable(Throwable t, StringBuilder prefix, String tag) { appendMessageAndLog(t, prefix, tag); }

    public static StringBuilder builderOf(String first, String value, String last) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(value);
        builder.append(last);
        return builder;
    }

    public static StringBuilder build(String first, String value, String last) { return builderOf(first, value, last); }

    public static String concat(String first, Object value) { return first + value; }

    public static String concat(String first, String second, String third) { return first + second + third; }

    public static String appendNumber(String prefix, int number) { return prefix + number; }
}
