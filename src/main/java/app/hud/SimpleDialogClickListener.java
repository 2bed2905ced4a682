/*
 * Handles AlertDialog button clicks by actionId. Id 0 does nothing itself and leaves closing to
 * AlertDialog's own dismissal after a button press. Id 1 dismisses explicitly, and other ids make
 * no call on the dialog.
 */
package app.hud;

import android.content.DialogInterface;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.UpdateManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SimpleDialogClickListener implements DialogInterface.OnClickListener {
    public final int actionId;

    public SimpleDialogClickListener(int actionId) {
        this.actionId = actionId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (actionId) {
            case 0:
                return;
            case 1:
                dialog.dismiss();
                return;
            default:
                AtomicBoolean lockFlag = UpdateManager.silentDownloadInProgress;
                return;
        }
    }
}
