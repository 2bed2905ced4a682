package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for AndroidX's AlertController.AlertParams (renamed app.ui.DialogParams; not served
 * here).
 */
public class DialogParams {
    /**
     * These six fields are all; AndroidX's AlertParams also holds buttons, icon and list items.
     */
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public View contentView;
    public boolean cancelable = true;
    public DialogInterface.OnDismissListener onDismissListener;

    public DialogParams(Context context) {
        this.context = context;
    }
}
