/*
 * Acts as a dismiss listener whose behaviour is chosen by the mode given at construction. Modes 0
 * and 1 take a boolean pick flag and an app-pick listener, and report a null app when the flag is
 * still false. Any exception from that callback is swallowed. Other modes take a one-element
 * CountDownTimer holder and a Runnable.
 */
package app.picker;

import android.content.DialogInterface;
import android.os.CountDownTimer;

import app.hud.settings.AppPickCallback;

import cn.velmetra.activity.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int r_mode;
    public final Object state;
    public final Object payload;

    public DismissHandler(Object state, int mode, Object payload) {
        this.r_mode = mode;
        this.state = state;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.r_mode) {
            case 0:
                boolean[] picked = (boolean[]) this.state;
                AppPickListener listener = (AppPickListener) this.payload;
                try {
                    // Dismissed without a choice: report no app
                    if (!picked[0] && listener != null) {
                        ((AppPickCallback) listener).onAppPicked(null);
                    }
                    return;
                } catch (Exception e) {
                    // Swallowed so that a failing callback does not propagate out of the dialog's
                    // dismiss dispatch.
                    return;
                }
            case 1:
                boolean[] fallbackPicked = (boolean[]) this.state;
                AppPickListener listener2 = (AppPickListener) this.payload;
                try {
                    if (!fallbackPicked[0] && listener2 != null) {
                        ((AppPickCallback) listener2).onAppPicked(null);
                    }
                    return;
                } catch (Exception e2) {
                    return;
                }
            default:
                CountDownTimer[] timers = (CountDownTimer[]) this.state;
                Runnable finishRunnable = (Runnable) this.payload;
                // The timer is read at dismiss time, so one stored in the holder after this
                // handler was built is still cancelled. A null entry is skipped.
                CountDownTimer countDownTimer = timers[0];
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (finishRunnable != null) {
                    finishRunnable.run();
                }
                return;
        }
    }
}
