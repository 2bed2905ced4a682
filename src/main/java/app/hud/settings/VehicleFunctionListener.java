/*
 * Receives vehicle function changes from VehicleSensorManager and hands each one to the UI thread
 * as a SnowModeUpdater, passing the function id and the third argument as the value; the second
 * argument is not used.
 */
package app.hud.settings;

import cn.velmetra.managers.VehicleSensorManager;

public final class VehicleFunctionListener implements VehicleSensorManager.Listener {
    public final HudController editor;

    public VehicleFunctionListener(HudController controller) {
        this.editor = controller;
    }

    @Override // cn.velmetra.managers.VehicleSensorManager.Listener
    public final void onFunctionChanged(int i, int i2, int i3) {
        this.editor.activity.runOnUiThread(new SnowModeUpdater(this, i, i3));
    }
}
