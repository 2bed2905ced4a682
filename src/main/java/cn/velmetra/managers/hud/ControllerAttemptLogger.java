/*
 * Passes each setter attempt message from HudDisplayModeSetter to the controller's static
 * diagnostic log, with the setHudDisplayMode prefix added.
 */
package cn.velmetra.managers.hud;

public final class ControllerAttemptLogger implements HudDisplayModeSetter.AttemptLogger {
    public final HudDisplayModeController controller;

    public ControllerAttemptLogger(HudDisplayModeController controller) {
        this.controller = controller;
    }

    @Override
    public void log(String message) {
        HudDisplayModeController.logDiag("setHudDisplayMode " + message);
    }
}
