/*
 * Runs a three-second countdown on a button. Each one-second tick writes the remaining whole
 * seconds into a formatted label, and when it finishes the button is re-enabled and given its
 * final text.
 */
package app.hud;

import android.os.CountDownTimer;
import android.widget.Button;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;

public final class ButtonCountdownTimer extends CountDownTimer {
    public final MainActivity activity;
    public final Button button;

    public ButtonCountdownTimer(MainActivity activity, Button button) {
        super(3000L, 1000L);
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onFinish() {
        Button button = this.button;
        button.setEnabled(true);
        button.setText(R.string.awaitunact);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // This rounds up so the label reads 3, 2, 1 rather than 2, 1, 0. For example, 2999 ms
        // gives (2999 + 999) / 1000 = 3, and 1 ms gives 1.
        long secondsLeft = (millisUntilFinished + 999L) / 1000L;
        button.setText(activity.getString(R.string.awaitfuckact, secondsLeft));
    }
}
