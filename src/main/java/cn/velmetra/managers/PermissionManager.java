package cn.velmetra.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.lorbeto.AppLog;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.service.KeepAliveAccessibilityService;
import cn.velmetra.service.MediaNotificationListener;

/**
 * The permission checks of the status panel and the requests behind its rows. Each request opens
 * the matching system screen (or, for permissions only ADB can grant, shows the command) and runs
 * its callback once the user is back, so the caller can refresh what it shows.
 */
public final class PermissionManager {
    public static final String TAG = "PermissionManager";
    public static PermissionManager instance;

    /** Delay after a request before its callback runs; the screen it opened is usually on top by then. */
    public static final long CALLBACK_DELAY_MS = 1000L;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** True while the ADB auto repair walks through the missing permissions. */
    public volatile boolean repairInProgress;

    public PermissionManager(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static synchronized PermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionManager(context);
        }
        return instance;
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- checks ----

    public boolean canDrawOverlays() {
        try {
            return Settings.canDrawOverlays(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /** All-files access on Android 11 and later, the external storage permission before. */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                return Environment.isExternalStorageManager();
            } catch (Throwable t) {
                return false;
            }
        }
        return hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean isAccessibilityServiceEnabled() {
        String enabled;
        try {
            enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        } catch (Throwable t) {
            return false;
        }
        return containsComponent(enabled, new ComponentName(context, KeepAliveAccessibilityService.class));
    }

    public boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    public boolean hasSecureSettingsPermission() {
        return hasPermission(context, "android.permission.WRITE_SECURE_SETTINGS");
    }

    public boolean hasReadLogsPermission() {
        return hasPermission(context, "android.permission.READ_LOGS");
    }

    public boolean isNotificationListenerEnabled() {
        String enabled;
        try {
            enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        } catch (Throwable t) {
            return false;
        }
        return containsComponent(enabled, new ComponentName(context, MediaNotificationListener.class));
    }

    /** Reads a ':'-separated list of flattened component names, as Settings.Secure keeps them. */
    public static boolean containsComponent(String list, ComponentName component) {
        if (TextUtils.isEmpty(list)) return false;
        for (String item : list.split(":")) {
            ComponentName name = ComponentName.unflattenFromString(item.trim());
            if (component.equals(name)) return true;
        }
        return false;
    }

    // ---- requests ----

    public void requestAccessibilityPermission(Activity activity, Runnable callback) {
        if (isAccessibilityServiceEnabled()) {
            runCallback(callback);
            return;
        }
        openSettings(activity, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), callback);
    }

    public void requestOverlayPermission(MainActivity activity, Runnable callback) {
        if (canDrawOverlays()) {
            runCallback(callback);
            return;
        }
        openSettings(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), callback);
    }

    public void requestStoragePermission(MainActivity activity) {
        requestStoragePermission(activity, null);
    }

    public void requestStoragePermission(MainActivity activity, Runnable callback) {
        if (hasStoragePermission()) {
            runCallback(callback);
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            openSettings(activity, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), callback);
        } else {
            activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 1001);
            runCallback(callback);
        }
    }

    public void requestBatteryOptimization(Activity activity, Runnable callback) {
        if (isIgnoringBatteryOptimizations()) {
            runCallback(callback);
            return;
        }
        openSettings(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())), callback);
    }

    public void requestSecureSettingsPermission(Activity activity, Runnable callback) {
        if (hasSecureSettingsPermission()) {
            runCallback(callback);
            return;
        }
        showAdbGrantDialog(activity, "android.permission.WRITE_SECURE_SETTINGS", callback);
    }

    public void requestReadLogsPermission(Activity activity, Runnable callback) {
        if (hasReadLogsPermission()) {
            runCallback(callback);
            return;
        }
        showAdbGrantDialog(activity, "android.permission.READ_LOGS", callback);
    }

    public void requestNotificationPermission(Activity activity, Runnable callback) {
        if (isNotificationListenerEnabled()) {
            runCallback(callback);
            return;
        }
        openSettings(activity, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), callback);
    }

    /**
     * Opens a settings screen; when it is missing on this head unit, the app's details page is the
     * fallback. The callback runs after CALLBACK_DELAY_MS either way.
     */
    public void openSettings(Activity activity, Intent intent, Runnable callback) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            AppLog.w(TAG, "Settings screen not available: " + intent.getAction());
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Throwable t) {
                AppLog.e(TAG, "Failed to open app details", t);
                AppLog.toast(activity, "无法打开系统设置页面");
            }
        }
        if (callback != null) {
            handler.postDelayed(callback, CALLBACK_DELAY_MS);
        }
    }

    /** READ_LOGS and WRITE_SECURE_SETTINGS are granted only over ADB; the dialog gives the command. */
    public void showAdbGrantDialog(Activity activity, String permission, Runnable callback) {
        String command = "adb shell pm grant " + activity.getPackageName() + " " + permission;
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("需要 ADB 授权")
                    .setMessage("该权限只能通过 ADB 授予，请在电脑上执行：\n\n" + command
                            + "\n\n开启车机无线调试后，应用也会尝试自动修复。")
                    .setPositiveButton("知道了", null)
                    .setOnDismissListener(d -> runCallback(callback))
                    .show();
        } catch (Throwable t) {
            AppLog.e(TAG, "Failed to show ADB grant dialog", t);
            runCallback(callback);
        }
    }

    public void runCallback(Runnable callback) {
        if (callback != null) {
            handler.post(callback);
        }
    }
}
