package app.ui;

import android.content.Context;

/**
 * Stand-in for AndroidX ProfileInstaller's background write task (renamed app.ui.ToastTask; not
 * served here): with no ART profile in this build there is nothing to write.
 */
public final class ToastTask implements Runnable {
    public final Context context;
    public final int kind;
    public volatile boolean done;

    public ToastTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.done = true;
    }
}
