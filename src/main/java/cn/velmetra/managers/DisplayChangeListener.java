/*
 * Logs display additions and removals; only an addition triggers work, by posting a HudActionTask
 * with code 4 to the manager's main handler.
 */
package cn.velmetra.managers;

import android.hardware.display.DisplayManager;
import app.lorbeto.AppLog;

class DisplayChangeListener implements DisplayManager.DisplayListener {
    private final HudManager hudManager;

    public DisplayChangeListener(HudManager hudManager) {
        this.hudManager = hudManager;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        AppLog.info("HudManager", "Display added: " + displayId);
        // Posting hands the task to mainHandler's thread instead of running it inside this
        // callback.
        hudManager.mainHandler.post(new HudActionTask(hudManager, 4));
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        AppLog.info("HudManager", "Display removed: " + displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {}
}
