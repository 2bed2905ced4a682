/*
 * Sets one HUD element's visibility on the HudManager's presentation manager: action 0 the green
 * background, 1 instant fuel, 2 high beam, 3 RPM, and any other value the gear.
 */
package cn.velmetra.managers;

public final class HudPresentationTask implements Runnable {

    public final int action;
    public final HudManager hud;
    public final boolean visible;

    public HudPresentationTask(HudManager hudManager, boolean visible, int action) {
        this.action = action;
        this.hud = hudManager;
        this.visible = visible;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // Each case does nothing when no presentation manager exists, so the task can run
                // before or after the presentation is created without throwing.
                if (hud.presentationManager != null) {
                    hud.presentationManager.setHudGreenBg(visible);
                }
                break;
            case 1:
                if (hud.presentationManager != null) {
                    hud.presentationManager.setInstantFuelVisible(visible);
                }
                break;
            case 2:
                if (hud.presentationManager != null) {
                    hud.presentationManager.setHighBeamVisible(visible);
                }
                break;
            case 3:
                if (hud.presentationManager != null) {
                    hud.presentationManager.setRpmVisible(visible);
                }
                break;
            default:
                if (hud.presentationManager != null) {
                    hud.presentationManager.setGearVisible(visible);
                }
                break;
        }
    }
}
