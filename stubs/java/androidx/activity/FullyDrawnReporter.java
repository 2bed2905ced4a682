package androidx.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX's FullyDrawnReporter (not served here).
 */
public final class FullyDrawnReporter {
    public final Object lock = new Object();
    public int reporterCount;
    public boolean reportPosted;
    public boolean reportedFullyDrawn;
    public final List<Runnable> onReportCallbacks = new ArrayList<>();

    /** The posted report: runs the callbacks once no reporter is left. */
    public static void fullyDrawnReported(FullyDrawnReporter reporter) {
        synchronized (reporter.lock) {
            reporter.reportPosted = false;
            if (reporter.reporterCount != 0 || reporter.reportedFullyDrawn) {
                return;
            }
            reporter.reportedFullyDrawn = true;
            for (Runnable callback : reporter.onReportCallbacks) {
                callback.run();
            }
            reporter.onReportCallbacks.clear();
        }
    }
}
