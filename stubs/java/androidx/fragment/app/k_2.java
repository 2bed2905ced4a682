package androidx.fragment.app;

import android.content.Context;

import app.ui.AppDialog;
import app.ui.DialogParams;

/**
 * Stand-in for AndroidX's AlertDialog.Builder (renamed androidx.fragment.app.k_2; not served
 * here): b holds the params, a() creates the dialog.
 */
public class k_2 {
    public final DialogParams b;

    public k_2(Context context) {
        this.b = new DialogParams(context);
    }

    public AppDialog a() {
        return new AppDialog(this.b.context, this.b);
    }
}
