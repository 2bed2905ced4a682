package app.insets;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

/**
 * Stand-in for AndroidX's WindowInsetsControllerCompat (renamed app.insets; not served here):
 * impl shows the soft keyboard through the window's insets controller, or through the input
 * method manager below API 30.
 */
public final class InsetsController {
    public final Impl impl;

    public InsetsController(Window window, View view) {
        this.impl = new Impl(window, view);
    }

    public static final class Impl {
        public final Window window;
        public final View view;

        public Impl(Window window, View view) {
            this.window = window;
            this.view = view;
        }

        public void showIme() {
            if (Build.VERSION.SDK_INT >= 30 && this.window != null && this.window.getInsetsController() != null) {
                this.window.getInsetsController().show(WindowInsets.Type.ime());
                return;
            }
            if (this.view != null) {
                this.view.requestFocus();
                InputMethodManager imm = (InputMethodManager) this.view.getContext().getSystemService("input_method");
                if (imm != null) {
                    imm.showSoftInput(this.view, 0);
                }
            }
        }
    }
}
