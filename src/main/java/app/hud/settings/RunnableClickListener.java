/*
 * Lets a dialog button trigger a plain Runnable; the dialog and the button index are ignored, so
 * the same task runs whichever button it is attached to.
 */
package app.hud.settings;

import android.content.DialogInterface;

/**
 * RunnableClickListener - DialogInterface.OnClickListener，点击时执行 Runnable（若不为空）。
 */
public final class RunnableClickListener implements android.content.DialogInterface.OnClickListener {
    public final Runnable runnable;

    public RunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
