package androidx.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX's FullyDrawnReporter (renamed o_2; not served here).
 */
public final class o_2 {
    public final Object lock = new Object();
    public int reporterCount;
    public boolean reportPosted;
    public boolean reportedFullyDrawn;
    public final List<Runnable> onReportCallbacks = new ArrayList<>();

    /** The posted report: runs the callbacks once no reporter is left. */
    public static void a(o_2 reporter) {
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
