/*
 * Blinks the HUD turn-signal indicators by reposting itself on the controller's handler every 500
 * ms while controller.blinking is true. Each run toggles the lit state, so one on-off cycle lasts
 * a second.
 */
package app.lorbeto;

import cn.velmetra.managers.HudManager;

public final class TurnSignalBlinker implements Runnable
{
    public final SettingsStore controller;
    public final boolean flashBoth;
    public final boolean flashLeft;
    public boolean lightOn;

    public TurnSignalBlinker(SettingsStore controller, boolean flashBoth, boolean flashLeft)
    {
        this.controller = controller;
        this.flashBoth = flashBoth;
        this.flashLeft = flashLeft;
        // Starts lit, so the first run shows the light.
        this.lightOn = true;
    }

    @Override
    public void run()
    {
        SettingsStore controller = this.controller;
        // Clearing blinking stops the loop at the next run; the indicators keep the last state
        // sent.
        if (!controller.blinking) {
            return;
        }

        if (flashBoth) {
            HudManager.getInstance(controller.context).updateTurnSignal(true, lightOn);
            HudManager.getInstance(controller.context).updateTurnSignal(false, lightOn);
        } else if (flashLeft) {
            HudManager.getInstance(controller.context).updateTurnSignal(true, lightOn);
            HudManager.getInstance(controller.context).updateTurnSignal(false, false);
        } else {
            HudManager.getInstance(controller.context).updateTurnSignal(true, false);
            HudManager.getInstance(controller.context).updateTurnSignal(false, lightOn);
        }

        lightOn = !lightOn;

        controller.handler.postDelayed(this, 500);
    }
}
