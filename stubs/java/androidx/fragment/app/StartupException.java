package androidx.fragment.app;

/**
 * Stand-in for AndroidX Startup's StartupException (not served here).
 */
public final class StartupException extends RuntimeException {
    public StartupException(Throwable cause) {
        super(cause);
    }

    public StartupException(String message) {
        super(message);
    }
}
