/*
 * Click listener that closes the dialog it was given and then runs the follow-up action; the
 * default branch and case 0 are identical, so mode has no effect on what a click does.
 */
package cn.velmetra.managers;

import android.app.AlertDialog;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissAndRunListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;
    public final Runnable followUp;

    public DismissAndRunListener(AlertDialog alertDialog, Runnable runnable, int mode) {
        this.mode = mode;
        this.dialog = alertDialog;
        this.followUp = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default: {
                AtomicBoolean atomicBoolean = UpdateManager.silentDownloadInProgress;
                this.dialog.dismiss();
                this.followUp.run();
                return;
            }
            case 0:
        }
        AtomicBoolean atomicBoolean = UpdateManager.silentDownloadInProgress;
        // Dismissal comes first, so the follow-up runs with the dialog already closed; a null
        // follow-up would throw only after the dialog is gone.
        this.dialog.dismiss();
        this.followUp.run();
    }
}
