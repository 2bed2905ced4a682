/*
 * Handles clicks on the activation screen: action 0 validates the entered code and schedules
 * activation, and every other action closes the activity. For action 0 the code is trimmed and
 * rejected if empty. It is then checked against the manager's lockout timer, then against a
 * six-character alphanumeric pattern. Only a code that passes all of these disables the buttons,
 * shows the progress bar and posts a TaskRunnable with action 3 after a random delay. Problems are
 * reported through a toast, the shared status TextView or the log.
 */
package app.hud;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import cn.velmetra.activity.ActivationActivity;

import app.compat.ColorResolver;
import compat.ResourceHolder;

import app.lorbeto.AppLog;

import app.logging.LogHelper;

import app.ui.TaskRunnable;

import java.util.Random;
import cn.velmetra.R;

public final class ActivationClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 is the activate path, and any other value finishes the
     * activity.
     */
    public final int action;
    public final ActivationActivity activity;

    public ActivationClickListener(ActivationActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ActivationActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                String code = activity.codeInput.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(activity, "请输入激活码", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A positive remaining time means attempts are locked. If reading it
                        // throws, the failure is logged below and validation goes on as if no lock
                        // were active.
                        long remainingMillis = activity.activationManager.getActivationLockRemainingMillis();
                        if (remainingMillis > 0L) {
                            String lockMessage = "激活尝试已被限制，剩余 "
                                    + ActivationActivity.formatDuration(remainingMillis);
                            TextView statusText = activity.statusText;
                            // With no status view the lock still stops the attempt, but nothing is
                            // shown to the user.
                            if (statusText != null) {
                                try {
                                    statusText.setText(lockMessage);
                                    TextView statusView = activity.statusText;
                                    Object lock = ResourceHolder.LOCK;
                                    statusView.setTextColor(ColorResolver.getColor(activity, R.color.red));
                                    activity.statusText.setVisibility(View.VISIBLE);
                                    return;
                                } catch (Throwable e) {
                                    AppLog.error("ActivationActivity", "Failed to show lock message", e);
                                    return;
                                }
                            }
                            return;
                        }
                    } catch (Throwable e) {
                        LogHelper.appendMessageAndLog(e, new StringBuilder("Failed to check activation lock: "),
                                "ActivationActivity");
                    }
                    // The code must be exactly six ASCII letters or digits after trimming, so
                    // "ab12CD" passes while "ab12C" and "ab12CD7" fail.
                    if (!code.matches("^[A-Za-z0-9]{6}$")) {
                        Toast.makeText(activity, "仅支持 6 位激活码，请检查输入", Toast.LENGTH_LONG).show();
                        TextView statusText = activity.statusText;
                        if (statusText != null) {
                            try {
                                statusText.setText("仅支持 6 位激活码，请检查输入");
                                TextView statusView = activity.statusText;
                                Object lock = ResourceHolder.LOCK;
                                statusView.setTextColor(ColorResolver.getColor(activity, R.color.red));
                                activity.statusText.setVisibility(View.VISIBLE);
                                Animation animation = new AlphaAnimation(0.0F, 1.0F);
                                animation.setDuration(300L);
                                activity.statusText.startAnimation(animation);
                            } catch (Throwable e) {
                                AppLog.error("ActivationActivity", "Failed to show activation failure message", e);
                            }
                        }
                    } else {
                        // Buttons are disabled before the task is posted, so a second tap cannot
                        // queue another activation while one is pending.
                        activity.progressBar.setVisibility(View.VISIBLE);
                        activity.activateButton.setEnabled(false);
                        try {
                            activity.activateButton.setText("");
                        } catch (Throwable ignored) {
                            // Clearing the button text is cosmetic only
                        }
                        activity.exitButton.setEnabled(false);
                        View statusText = activity.statusText;
                        if (statusText != null) {
                            // INVISIBLE rather than GONE keeps the status view's layout space, so
                            // the screen does not shift.
                            statusText.setVisibility(View.INVISIBLE);
                        }
                        // Random delay between 500 and 2000 ms before running the activation
                        int delayMillis = new Random().nextInt(1501) + 500;
                        // A Handler built without a Looper binds to the calling thread's looper.
                        // Since onClick runs on the main thread, the delayed task runs there too.
                        new Handler().postDelayed(new TaskRunnable(activity, 3, code), delayMillis);
                    }
                }
                return;
            }
            default: {
                activity.finish();
                return;
            }
        }
    }
}
