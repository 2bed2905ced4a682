package app.ui;

import android.view.View;

/**
 * Stand-in for a renamed AppCompat click helper (app.ui.OptionClickListener; not served here):
 * runs its action, then afterRun.
 */
public class OptionClickListener implements View.OnClickListener {
    public final Runnable action;
    public boolean running;

    public OptionClickListener(Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        this.running = true;
        try {
            this.action.run();
        } finally {
            afterRun();
        }
    }

    public void afterRun() {
        this.running = false;
    }
}
