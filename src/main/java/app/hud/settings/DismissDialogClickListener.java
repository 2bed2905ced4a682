/*
 * Closes whatever dialog sits in slot 0 of a shared AlertDialog array when the view is clicked;
 * the slot is read at click time, so a dialog stored after this listener was built is still found.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

/** 点击后关闭 dialog[0] */
public final class DismissDialogClickListener implements View.OnClickListener {
    public final AlertDialog[] dialogs;
    public final int mode;

    public DismissDialogClickListener(AlertDialog[] dialogs, int mode) {
        this.mode = mode;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        AlertDialog[] dialogs = this.dialogs;
        // Both branches dismiss dialogs[0], so mode does not change the outcome.
        switch (mode) {
            case 0: {
                Dialog d = dialogs[0];
                // An empty slot makes the click a no-op.
                if (d != null)
                    d.dismiss();
                break;
            }
            default: {
                Dialog d = dialogs[0];
                if (d != null)
                    d.dismiss();
                break;
            }
        }
    }
}
