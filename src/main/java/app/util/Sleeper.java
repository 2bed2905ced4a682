package app.util;

/**
 * The delay object SilentApkInstaller waits with between install retries.
 */
public final class Sleeper {
    public final int kind;

    public Sleeper(int kind) {
        this.kind = kind;
    }

    public void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
