/*
 * Runs an optional callback and dismisses the dialog when a view is clicked, with the action
 * choosing the order. Actions 0 and 1 run the callback first, while 2 and any other value dismiss
 * first. Both constructors store the same three fields and differ only in parameter order.
 */
package app.hud;

import android.app.AlertDialog;
import android.view.View;

import cn.velmetra.activity.MainActivity;

public final class DialogClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final int action;

    public final Runnable callback;

    public DialogClickListener(AlertDialog alertDialog, Runnable runnable, int action) {
        this.action = action;
        this.dialog = alertDialog;
        this.callback = runnable;
    }

    public DialogClickListener(Runnable runnable, AlertDialog alertDialog, int action) {
        this.action = action;
        this.callback = runnable;
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                if (this.callback != null) {
                    // If the callback throws here, dismiss is never reached and the dialog stays
                    // open.
                    this.callback.run();
                }
                // The dialog must be non-null, while the callback may be null in every branch.
                this.dialog.dismiss();
                return;
            case 1:
                if (this.callback != null) {
                    this.callback.run();
                }
                this.dialog.dismiss();
                return;
            case 2:
                this.dialog.dismiss();
                if (this.callback != null) {
                    this.callback.run();
                }
                return;
            default:
                this.dialog.dismiss();
                if (this.callback != null) {
                    this.callback.run();
                }
                return;
        }
    }
}
