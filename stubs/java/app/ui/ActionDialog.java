package app.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for AndroidX's AppCompatDialog (renamed app.ui.ActionDialog; not served here): a plain
 * Dialog without a title bar.
 */
public class ActionDialog extends Dialog {
    public ActionDialog(Context context) {
        super(context);
        requestWindowFeature(1);
    }

    public ActionDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(1);
    }
}
