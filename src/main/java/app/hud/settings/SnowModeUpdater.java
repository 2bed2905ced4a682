/*
 * Applies a vehicle function change on the UI thread, acting only on the HUD snow-mode function. A
 * value of 1 means on and any other value means off. When this differs from the controller's flag,
 * the flag is stored in ConfigManager, the controller refreshes its snow mode and snow components,
 * and the properties are saved.
 */
package app.hud.settings;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.VehicleSensorManager;

public final class SnowModeUpdater implements Runnable {
    public final int functionId;
    public final VehicleFunctionListener owner;
    public final int value;

    public SnowModeUpdater(VehicleFunctionListener owner, int functionId, int value) {
        this.owner = owner;
        this.functionId = functionId;
        this.value = value;
    }

    @Override
    public final void run() {
        VehicleFunctionListener vehicleFunctionListener = this.owner;
        vehicleFunctionListener.getClass();
        int i = this.functionId;
        if (i == VehicleSensorManager.FUNC_HUD_SNOW_MODE) {
            boolean snowMode = this.value == 1;
            HudController hudController = vehicleFunctionListener.editor;
            // Unchanged values skip the refresh and the save, so repeated reports of the same
            // state do no work.
            if (hudController.snowMode != snowMode) {
                hudController.snowMode = snowMode;
                ConfigManager.getInstance().setBoolean("hud_snow_mode", hudController.snowMode);
                hudController.refreshSnowMode();
                hudController.refreshSnowComponents();
                ConfigManager.getInstance().saveProperties();
            }
        }
    }
}
