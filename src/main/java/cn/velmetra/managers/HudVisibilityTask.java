/*
 * Updates the left (isPrimary) or right turn-signal state on HudManager, starts or stops the
 * shared blink runnable, then redraws the signal.
 */
package cn.velmetra.managers;

import android.os.Handler;

public final class HudVisibilityTask implements Runnable {

    public final HudManager hud;
    public final boolean isPrimary;
    public final boolean value;

    public HudVisibilityTask(HudManager hudManager, boolean isPrimary, boolean value) {
        this.hud = hudManager;
        this.isPrimary = isPrimary;
        this.value = value;
    }

    @Override
    public void run() {
        HudManager hudInstance = hud;
        boolean wasEmpty = !(hudInstance.leftSignalOn || hudInstance.rightSignalOn);
        if (isPrimary) {
            hudInstance.leftSignalOn = value;
        } else {
            hudInstance.rightSignalOn = value;
        }
        boolean isNowEmpty = !(hudInstance.leftSignalOn || hudInstance.rightSignalOn);

        Runnable blinkRunnable = hudInstance.blinkRunnable;
        Handler handler = hudInstance.lyricHandler;

        // Blinking starts only when the first signal turns on and stops only when the last turns
        // off; for example, with left on, turning right on does not restart the timer, so both
        // stay in phase.
        if (value) {
            if (wasEmpty) {
                hudInstance.signalBlinkOn = true;
                handler.removeCallbacks(blinkRunnable);
                // The first toggle comes 390 ms later; removing any queued run first prevents two
                // blink chains.
                handler.postDelayed(blinkRunnable, 390);
            }
        } else {
            if (isNowEmpty) {
                handler.removeCallbacks(blinkRunnable);
                hudInstance.signalBlinkOn = false;
            }
        }
        hudInstance.refreshTurnSignal();
    }
}
