/*
 * Closes an AlertDialog when a view is clicked, with any extra work chosen by actionId. Only
 * action 0 does more than dismiss: it first records in ConfigManager that the release notice was
 * accepted. Every other id, including unknown ones, only dismisses the dialog.
 */
package app.hud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.UpdateManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final int actionId;
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog dialog, int actionId) {
        this.actionId = actionId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        Dialog dialog = this.dialog;
        switch (actionId) {
            case 0:
                // Sets the key to true whatever it held before, so repeated clicks leave it true.
                // It is written before the dialog is dismissed.
                ConfigManager.getInstance().setBoolean("release_notice_accepted", true);
                dialog.dismiss();
                return;
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3:
                AtomicBoolean lockFlag = UpdateManager.silentDownloadInProgress;
                dialog.dismiss();
                return;
            default:
                dialog.dismiss();
                return;
        }
    }
}
