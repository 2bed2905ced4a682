package androidx.activity;

/**
 * Stand-in for AndroidX's ComponentActivity report-fully-drawn executor (not served here): holds
 * the next runnable to run.
 */
public final class ReportFullyDrawnExecutorImpl {
    public Runnable currentRunnable;
}
