/*
 * Runs a stored task whenever the dialog it is attached to is dismissed, however the dismissal
 * happens. Both branches run the same runnable, so actionId does not change what happens.
 */
package app.hud;

import android.content.DialogInterface;

import cn.velmetra.activity.MainActivity;

import app.ui.TaskRunnable;

public final class RunOnDismissListener implements DialogInterface.OnDismissListener {
    public final int actionId;
    public final Runnable runnable;

    public RunOnDismissListener(TaskRunnable runnable, int actionId) {
        this.actionId = actionId;
        this.runnable = runnable;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int actionId = this.actionId;
        Runnable runnable = this.runnable;
        switch (actionId) {
            case 0:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }
}
