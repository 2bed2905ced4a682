package com.google.android.material.datepicker;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import app.values.ValueHolder;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

/**
 * R8 merged several classes under this name: the base of the task executors, Material's corner
 * treatment and font callback, and the app's own helper statics (other areas add theirs here).
 */
public class e_2 {

    public e_2() {
    }

    // --- library halves ---

    /** Font callback: the font was retrieved. */
    public void onFontRetrieved(Typeface typeface) {
    }

    /** Callback with a result value. */
    public void g0(Object value) {
    }

    /** TraceCompat.isEnabled */
    public static boolean isTraceEnabled() {
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }

    /** MaterialShapeUtils.createDefaultEdgeTreatment */
    public static ValueHolder createDefaultEdgeTreatment() {
        return new ValueHolder();
    }

    // --- app statics (added by the areas that own them) ---

    /** Name of an ignition state as the car reports it (VehicleSensorManager.SENSOR_IGNITION). */
    public static String ignitionStateName(int state) {
        switch (state) {
            case ISensor.IGNITION_STATE_UNKNOWN: return "UNKNOWN(未知)";
            case ISensor.IGNITION_STATE_LOCK: return "LOCK(锁止)";
            case ISensor.IGNITION_STATE_OFF: return "OFF(关闭)";
            case ISensor.IGNITION_STATE_ACC: return "ACC(熄火)";
            case ISensor.IGNITION_STATE_ON: return "ON(通电)";
            case ISensor.IGNITION_STATE_START: return "START(启动)";
            case ISensor.IGNITION_STATE_DRIVING: return "DRIVING(行驶)";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /** Whether a drive mode signal value (VehicleSensorManager.FUNC_DRIVE_MODE) is a known mode. */
    public static boolean isKnownDriveMode(int mode) {
        return mode >= 1 && mode <= 8;
    }

    /** Name of a drive mode signal value; "未知" for an unknown one. */
    public static String driveModeName(int mode) {
        switch (mode) {
            case 1: return "经济";
            case 2: return "舒适";
            case 3: return "运动";
            case 4: return "雪地";
            case 5: return "越野";
            case 6: return "个性化";
            case 7: return "泥地";
            case 8: return "沙地";
            default: return "未知";
        }
    }

    /**
     * LRC to plain text: drops the time and tag brackets at the start of each line ("[01:02.03]",
     * "[ar:...]") and the inline word times ("<01:02.03>"), then the lines left empty. Null gives
     * null.
     */
    public static String lrcToPlainText(String lrc) {
        if (lrc == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lrc.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String text = line.replaceAll("^\\s*(\\[[^\\]]*\\]\\s*)+", "")
                    .replaceAll("<\\d{1,3}:\\d{2}([.:]\\d{1,3})?>", "")
                    .trim();
            if (text.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Confirm dialog (the two-button notice layout): title, optional subtitle, message, and a
     * confirm button in the colour colorRes that runs onConfirm (may be null) and closes the
     * dialog. showCancel adds a cancel button; cancelable lets back and outside taps close it.
     */
    public static void showNoticeDialog(android.content.Context context, String title, String subtitle, String message, int colorRes,
            String confirmText, boolean showCancel, boolean cancelable, Runnable onConfirm) {
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        android.view.View view = android.view.LayoutInflater.from(context).inflate(cn.velmetra.R.layout.dialog_notice, null);
        android.widget.TextView titleView = view.findViewById(cn.velmetra.R.id.tv_notice_title);
        android.widget.TextView subtitleView = view.findViewById(cn.velmetra.R.id.tv_notice_subtitle);
        android.widget.TextView contentView = view.findViewById(cn.velmetra.R.id.tv_notice_content);
        android.widget.Button confirmButton = view.findViewById(cn.velmetra.R.id.btn_notice_positive);
        android.widget.Button cancelButton = view.findViewById(cn.velmetra.R.id.btn_notice_negative);
        titleView.setText(title);
        if (subtitle == null || subtitle.isEmpty()) {
            subtitleView.setVisibility(android.view.View.GONE);
        } else {
            subtitleView.setText(subtitle);
        }
        contentView.setText(message);
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
        try {
            confirmButton.setTextColor(context.getColor(colorRes));
        } catch (RuntimeException e) {
            // Not a colour: the button keeps its theme colour.
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context).setView(view).create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        confirmButton.setOnClickListener(new app.hud.DialogClickListener(onConfirm, dialog, 0));
        if (showCancel) {
            cancelButton.setVisibility(android.view.View.VISIBLE);
            cancelButton.setOnClickListener(new app.hud.DialogClickListener((Runnable) null, dialog, 2));
        } else {
            cancelButton.setVisibility(android.view.View.GONE);
        }
        dialog.show();
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // At most 48% of the screen width or 680dp, as the notice dialog.
            int width = Math.min((int) (metrics.widthPixels * 0.48f), (int) (680 * metrics.density + 0.5f));
            window.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
