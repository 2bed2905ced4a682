package androidx.fragment.app;

import android.content.Context;

import app.ui.AppDialog;
import app.ui.DialogParams;

/**
 * Stand-in for AndroidX's AlertDialog.Builder (not served here): params holds what the dialog
 * shows, create() makes the dialog.
 */
public class DialogBuilder {
    public final DialogParams params;

    public DialogBuilder(Context context) {
        this.params = new DialogParams(context);
    }

    public AppDialog create() {
        return new AppDialog(this.params.context, this.params);
    }
}
