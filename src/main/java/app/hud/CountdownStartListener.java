/*
 * When a dialog is shown, starts a ButtonCountdownTimer on the given button and puts the running
 * timer in slot 0 of a shared array. Code that holds that same array can then reach the timer
 * after this callback returns.
 */
package app.hud;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import cn.velmetra.activity.MainActivity;

public final class CountdownStartListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final CountDownTimer[] timers;
    public final Button button;

    public CountdownStartListener(MainActivity activity, CountDownTimer[] timers, Button button) {
        this.activity = activity;
        this.timers = timers;
        this.button = button;
    }

    @Override
    public final void onShow(DialogInterface di) {
        MainActivity activity = this.activity;
        // getClass throws if activity is null, so a missing activity fails here before any timer
        // is created or started.
        activity.getClass();

        CountDownTimer[] localTimers = this.timers;
        CountDownTimer countdownTimer = new ButtonCountdownTimer(activity, this.button).start();
        // The array needs at least one slot. Any timer already in slot 0 is overwritten by the new
        // one.
        localTimers[0] = countdownTimer;
    }
}
