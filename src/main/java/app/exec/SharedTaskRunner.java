/*
 * Holds one lazily created SharedTaskRunner for the whole process, built with double-checked
 * locking, and each instance owns its own BackgroundExecutor.
 */
package app.exec;

import com.google.android.material.datepicker.e_2;

public final class SharedTaskRunner extends e_2 {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built object, not one
     * still being constructed.
     */
    public static volatile SharedTaskRunner instance;
    public final BackgroundExecutor dispatcher = new BackgroundExecutor();

    public static SharedTaskRunner getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SharedTaskRunner.class) {
            if (instance == null) {
                instance = new SharedTaskRunner();
            }
        }
        return instance;
    }
}
