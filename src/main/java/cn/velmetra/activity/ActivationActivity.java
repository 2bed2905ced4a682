/*
 * Shows a screen where the user types an activation code, with the device id from the
 * ActivationManager singleton displayed above it. onCreate binds the views to public fields and
 * gives both buttons the same ActivationClickListener class, which receives this activity. It then
 * widens the window, removes dimming and sizes the card, each in its own try block so that a
 * failure is only logged and later steps still run. The static formatDuration turns a remaining
 * time into days, hours and minutes.
 */
package cn.velmetra.activity;

import app.logging.LogHelper;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.hud.ActivationClickListener;

import cn.velmetra.R;
import cn.velmetra.managers.ActivationManager;

/**
 * 激活页面
 * 显示激活码输入界面
 */
public class ActivationActivity extends Activity {

    private static final String TAG = "ActivationActivity";

    public ActivationManager activationManager;
    public EditText codeInput;
    public Button activateButton;
    public Button exitButton;
    public TextView deviceIdText;
    public ProgressBar progressBar;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        
        activationManager = ActivationManager.getInstance(this);
        
        deviceIdText = findViewById(R.id.activation_device_id);
        codeInput = findViewById(R.id.activation_code_input);
        // Force uppercase input
        try {
            // AllCaps turns typed letters into uppercase as they are entered.
            codeInput.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("Failed to set AllCaps filter: "), TAG);
        }
        activateButton = findViewById(R.id.activation_activate_button);
        exitButton = findViewById(R.id.activation_exit_button);
        progressBar = findViewById(R.id.activation_progress_bar);
        statusText = findViewById(R.id.activation_status_text);
        
        deviceIdText.setText(activationManager.getDeviceId());
        
        // The listener is handed this activity, and the second argument tells the activate button
        // (0) apart from the exit button (1).
        activateButton.setOnClickListener(new ActivationClickListener(this, 0));
        
        // findViewById returns null when the layout has no view with this id, so the exit button
        // is treated as optional.
        if (exitButton != null) {
            exitButton.setOnClickListener(new ActivationClickListener(this, 1));
        }
        
        try {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("Failed to resize window: "), TAG);
        }
        
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Both steps are needed so that nothing behind the window gets darkened: a zero dim
            // amount and a cleared FLAG_DIM_BEHIND.
            lp.dimAmount = 0.0f;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(lp);
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("Failed to set window dim amount: "), TAG);
        }
        
        try {
            View card = findViewById(R.id.activation_card);
            if (card != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The card is half the screen width but never below 320 px. A 1920 px screen gives
                // 960, and a 600 px screen gives 300, raised to 320.
                int targetWidth = Math.max(320, metrics.widthPixels / 2);
                // The cast assumes the card's parent is a FrameLayout. A ClassCastException is
                // caught below and only logged.
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) card.getLayoutParams();
                flp.width = targetWidth;
                flp.gravity = Gravity.CENTER;
                card.setLayoutParams(flp);
            }
        } catch (Throwable t) {
            LogHelper.logError(t, new StringBuilder("Failed to set activation card width: "), TAG);
        }
    }

    public static String formatDuration(long remainingMs) {
        // Zero and negative times both give "0分钟".
        if (remainingMs <= 0) return "0分钟";
        // Rounds up to whole minutes: 90,001 ms gives (90,001 + 59,999) / 60,000 = 2 minutes.
        // 90,000,000 ms is 1,500 minutes, which gives 1 day, 1 hour and 0 minutes, shown as
        // "1天1小时".
        long totalMinutes = (remainingMs + 60 * 1000 - 1) / (60 * 1000);
        long days = totalMinutes / (60 * 24);
        long hours = (totalMinutes % (60 * 24)) / 60;
        long minutes = totalMinutes % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        // Zero units are left out, and minutes are added only when they are nonzero or when
        // nothing else was written.
        if (minutes > 0 || sb.length() == 0) {
            sb.append(minutes).append("分钟");
        }
        return sb.toString();
    }
}
