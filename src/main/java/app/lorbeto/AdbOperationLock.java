/*
 * Serializes ADB work across threads with one shared fair lock. runExclusive waits up to 60
 * seconds for the lock, runs the callable while holding it and returns its result, then releases
 * the lock and logs. A caller that times out gets a TimeoutException, and its callable does not
 * run.
 */
package app.lorbeto;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AdbOperationLock
{
    /**
     * Fair, so waiting threads get the lock in arrival order; reentrant, so a callable that calls
     * runExclusive again on the same thread does not block itself.
     */
    public static final ReentrantLock lock = new ReentrantLock(true);

    public static Object runExclusive(String owner, Callable callable) throws Exception {
        String label;
        // A blank owner such as "  " is logged as "unknown"; the label appears only in log and
        // error text.
        String normalizedOwner = owner.trim();
        if (normalizedOwner.isEmpty()) {
            label = "unknown";
        } else {
            label = normalizedOwner;
        }
        long timeoutMs = 60000L;
        long maxWaitMs = Math.max(0L, timeoutMs);
        long waitStartedMs = System.currentTimeMillis();
        boolean locked = false;
        try {
            // An interrupt during the wait throws InterruptedException and leaves locked false, so
            // finally does not unlock.
            locked = lock.tryLock(maxWaitMs, TimeUnit.MILLISECONDS);
            if (locked) {
                String acquiredMessage = "ADB operation lock acquired, owner=" + label + ", waitedMs=" + (System.currentTimeMillis() - waitStartedMs);
                try {
                    AppLog.debug("AdbOperationCoordinator", acquiredMessage);
                } catch (Throwable th) {
                }
                return callable.call();
            }
            throw new TimeoutException("ADB operation lock timeout, owner=" + label + ", waitMs=" + Math.max(0L, timeoutMs));
        } finally {
            // Unlocks only when this call took the lock, so a timeout never releases a lock that
            // another thread holds; totalMs covers both waiting and running.
            if (locked) {
                lock.unlock();
                String releasedMessage = "ADB operation lock released, owner=" + label + ", totalMs=" + (System.currentTimeMillis() - waitStartedMs);
                try {
                    AppLog.debug("AdbOperationCoordinator", releasedMessage);
                } catch (Throwable th2) {
                }
            }
        }
    }
}
