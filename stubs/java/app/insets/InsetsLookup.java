package app.insets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for AndroidX's ViewCompat.getWindowInsetsController (renamed app.insets; not served
 * here): the controller of the window of the activity the view belongs to, or null.
 */
public final class InsetsLookup {
    private InsetsLookup() {
    }

    public static InsetsController getController(View view) {
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                Window window = ((Activity) context).getWindow();
                return window != null ? new InsetsController(window, view) : null;
            }
        }
        return null;
    }
}
