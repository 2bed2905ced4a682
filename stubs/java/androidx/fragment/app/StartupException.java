package androidx.fragment.app;

/**
 * Stand-in for AndroidX Startup's StartupException (renamed androidx.fragment.app.p_2; not served
 * here).
 */
public final class p_2 extends RuntimeException {
    public p_2(Throwable cause) {
        super(cause);
    }

    public p_2(String message) {
        super(message);
    }
}
