/*
 * Each check reads system state on demand and reports false when the lookup throws, so the panel
 * shows the row as missing rather than failing. Each request runs its check first. If the
 * permission is already granted, the callback is posted straight away; otherwise a settings
 * screen, the runtime permission dialog or an ADB dialog is shown. Callbacks are always posted to
 * the main handler, never run inline. The auto repair shares repairQueue and repairInProgress
 * between startAutoRepair, processNextRepair and PermissionRecheckTask, and the first two change
 * them only while holding the instance lock.
 */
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
import app.lorbeto.PermissionHelper;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.service.KeepAliveAccessibilityService;
import cn.velmetra.service.MediaNotificationListener;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * The permission checks of the status panel and the requests behind its rows. Each request opens
 * the matching system screen (or, for permissions only ADB can grant, shows the command) and runs
 * its callback once the user is back, so the caller can refresh what it shows.
 */
public final class PermissionManager {
    public static final String TAG = "PermissionManager";
    /**
     * Created by the first getInstance call with that caller's context; contexts passed later are
     * ignored.
     */
    public static PermissionManager instance;

    /** Delay after a request before its callback runs; the screen it opened is usually on top by then. */
    public static final long CALLBACK_DELAY_MS = 1000L;

    public final Context context;
    /**
     * Callbacks and rechecks are posted here, so they run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** True while the ADB auto repair walks through the missing permissions. */
    public volatile boolean repairInProgress;
    /** The permissions the running auto repair still has to grant, in order. */
    public final ArrayDeque<RepairStep> repairQueue = new ArrayDeque<>();
    /** Delay before a repaired permission is checked again. */
    public static final long RECHECK_DELAY_MS = 1500L;

    /** One permission of the auto repair: the shell command that grants it and its check. */
    public static final class RepairStep {
        public final String label;
        public final String command;
        public final BooleanSupplier check;

        public RepairStep(String label, String command, BooleanSupplier check) {
            this.label = label;
            this.command = command;
            this.check = check;
        }
    }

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
            // An exception counts as not granted.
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
        // From API 30 (Android 11) the all-files access switch decides; below it, the runtime
        // write permission decides.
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
        // The match is by exact component, so another service of the same app does not count.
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
        // Null or empty means nothing is enabled. "com.a/.X:pkg/.Svc" splits into two entries, and
        // an entry that cannot be parsed gives null, which never equals the component.
        if (TextUtils.isEmpty(list)) return false;
        for (String item : list.split(":")) {
            ComponentName name = ComponentName.unflattenFromString(item.trim());
            if (component.equals(name)) return true;
        }
        return false;
    }

    // ---- requests ----

    public void requestAccessibilityPermission(Activity activity, Runnable callback) {
        // Already granted: no screen opens, but the callback is still posted, so the caller
        // refreshes the same way.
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
        // The package: URI opens this app's own overlay page rather than the full list.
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
            // The result goes to the activity under request code 1001. The callback is posted at
            // once, so it can run before the user has answered.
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
        // This intent shows a system dialog that asks about this package directly.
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
            // Only ActivityNotFoundException and SecurityException lead to the app details
            // fallback.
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
            // This is timed, not tied to the user coming back, so the callback should re-run its
            // checks rather than assume the grant.
            handler.postDelayed(callback, CALLBACK_DELAY_MS);
        }
    }

    /** READ_LOGS and WRITE_SECURE_SETTINGS are granted only over ADB; the dialog gives the command. */
    public void showAdbGrantDialog(Activity activity, String permission, Runnable callback) {
        // The command names this app's package and the full permission name, ready to paste on a
        // computer.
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
            // If the dialog cannot be shown, the caller is still told, so it can refresh.
            runCallback(callback);
        }
    }

    public void runCallback(Runnable callback) {
        if (callback != null) {
            // The callback is posted even when the caller is on the main thread, so it runs after
            // the caller returns.
            handler.post(callback);
        }
    }

    // ---- auto repair over ADB ----

    /**
     * Grants every missing permission through the app's ADB connection, one after the other:
     * each command runs on the ADB worker, and PermissionRecheckTask checks the result before the
     * next one starts. A second call while a repair runs does nothing.
     */
    public void startAutoRepair(MainActivity activity) {
        String pkg = activity.getPackageName();
        synchronized (this) {
            // The flag is tested and set under one lock, so two quick calls cannot both build a
            // queue.
            if (repairInProgress) {
                AppLog.d(TAG, "自动修复进行中，忽略重复触发");
                return;
            }
            // The order of the adds below is the order of repair: accessibility, READ_LOGS,
            // notification access, overlay, storage, battery whitelist, WRITE_SECURE_SETTINGS.
            repairQueue.clear();
            if (!isAccessibilityServiceEnabled()) {
                String component = new ComponentName(context, KeepAliveAccessibilityService.class).flattenToString();
                String enabled = null;
                try {
                    enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                } catch (Throwable t) {
                }
                // The service is appended to what is already enabled, so other accessibility
                // services stay on. "a/.A" becomes "a/.A:" followed by this component, and the
                // command also sets accessibility_enabled to 1.
                String list = TextUtils.isEmpty(enabled) ? component : enabled + ":" + component;
                repairQueue.add(new RepairStep("无障碍服务", "settings put secure enabled_accessibility_services " + list
                        + "; settings put secure accessibility_enabled 1", new PermissionStateCheck(this, 0)));
            }
            if (!hasReadLogsPermission()) {
                repairQueue.add(new RepairStep("READ_LOGS 权限", "pm grant " + pkg + " android.permission.READ_LOGS",
                        new PermissionStateCheck(this, 1)));
            }
            if (!isNotificationListenerEnabled()) {
                String component = new ComponentName(context, MediaNotificationListener.class).flattenToString();
                // Notification access is granted through the notification service's shell command,
                // using the flattened component.
                repairQueue.add(new RepairStep("通知使用权", "cmd notification allow_listener " + component,
                        new PermissionStateCheck(this, 2)));
            }
            if (!canDrawOverlays()) {
                repairQueue.add(new RepairStep("悬浮窗权限", "appops set " + pkg + " SYSTEM_ALERT_WINDOW allow",
                        new PermissionStateCheck(this, 3)));
            }
            if (!hasStoragePermission()) {
                // From API 30 storage is the MANAGE_EXTERNAL_STORAGE app op; below it, both
                // storage runtime permissions are granted in one command line.
                if (Build.VERSION.SDK_INT >= 30) {
                    repairQueue.add(new RepairStep("存储权限", "appops set --uid " + pkg + " MANAGE_EXTERNAL_STORAGE allow",
                            new PermissionStateCheck(this, 4)));
                } else {
                    repairQueue.add(new RepairStep("存储权限", "pm grant " + pkg + " android.permission.READ_EXTERNAL_STORAGE; pm grant "
                            + pkg + " android.permission.WRITE_EXTERNAL_STORAGE", new PermissionStateCheck(this, 5)));
                }
            }
            if (!isIgnoringBatteryOptimizations()) {
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Without a PowerManager this step is left out, because its check is built on one.
                if (power != null) {
                    repairQueue.add(new RepairStep("电池优化白名单", "dumpsys deviceidle whitelist +" + pkg,
                            new BatteryOptimizationCheck(power, activity)));
                }
            }
            if (!hasSecureSettingsPermission()) {
                repairQueue.add(new RepairStep("WRITE_SECURE_SETTINGS 权限", "pm grant " + pkg + " android.permission.WRITE_SECURE_SETTINGS",
                        new PermissionStateCheck(this, 6)));
            }
            // When nothing is missing, the repair ends here without setting the flag or showing a
            // toast.
            if (repairQueue.isEmpty()) {
                AppLog.d(TAG, "没有需要修复的权限");
                return;
            }
            repairInProgress = true;
        }
        AppLog.i(TAG, "ADB 自动修复开始，待修复 " + repairQueue.size() + " 项");
        AppLog.k(activity, "正在通过 ADB 自动修复权限...");
        // Started outside the lock, because processNextRepair takes the lock itself for each step.
        processNextRepair(activity);
    }

    /** Runs the next step of the repair, or ends it when none is left. */
    public void processNextRepair(MainActivity activity) {
        RepairStep step;
        synchronized (this) {
            step = repairQueue.poll();
            // A finishing activity stops the repair: the rest of the queue is dropped and the flag
            // is cleared, so a later call can start again.
            if (step == null || activity.isFinishing()) {
                repairQueue.clear();
                repairInProgress = false;
            }
        }
        if (step == null || activity.isFinishing()) {
            AppLog.i(TAG, "ADB 自动修复结束");
            // The message and the panel refresh go only to a live activity, on its UI thread.
            if (!activity.isFinishing()) {
                activity.runOnUiThread(() -> {
                    AppLog.k(activity, "权限自动修复完成");
                    if (activity.mainPanelController != null) {
                        activity.mainPanelController.refreshPermissions();
                    }
                });
            }
            return;
        }
        // A step that is already satisfied, for example by an earlier command, is skipped without
        // running. The recursion is at most seven steps deep, one per possible step.
        if (step.check.getAsBoolean()) {
            processNextRepair(activity);
            return;
        }
        AppLog.i(TAG, "自动修复 " + step.label + ": " + step.command);
        // The command runs asynchronously and this method returns at once, so the recheck decides
        // when to go on.
        PermissionHelper.getInstance(activity).executeAsync(step.command);
        // The first recheck is attempt 0, RECHECK_DELAY_MS after the command was started.
        scheduleRecheck(0, activity, step.label, step.check);
    }

    public void scheduleRecheck(int attempt, MainActivity activity, String label, BooleanSupplier check) {
        // Each attempt is a new task posted 1500 ms ahead on the main handler.
        handler.postDelayed(new PermissionRecheckTask(this, activity, check, label, attempt), RECHECK_DELAY_MS);
    }
}
