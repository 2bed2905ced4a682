/*
 * Keeps the home screen's permission and system status current. refreshPermissions asks
 * PermissionManager for seven checks and passes the combined result to handleMissingPermissions,
 * which either starts auto repair or starts a background thread once. It then paints the alerts
 * card icon and the open dialog's row icons, restarts logcat capture when READ_LOGS changes to
 * granted, and schedules follow-ups on the main-looper handler. Those follow-ups are up to 6
 * reposts of permissionRetryTask 800 ms apart, then a 5 s READ_LOGS watch. refreshSystemStats
 * reads /proc/stat, ActivityManager memory, StatFs on the data directory and elapsedRealtime, and
 * writes the four bound TextViews. The repair and retry fields carry state between calls, so these
 * methods belong on the main thread.
 */
package app.hud.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.lorbeto.PermissionHelper;
import app.lorbeto.SettingsStore;
import app.sysinfo.CpuSampler;
import app.ui.AppDialog;
import cn.velmetra.R;
import cn.velmetra.managers.PermissionManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

public final class HomeStatusController {
    public final Activity activity;
    public AppDialog dialog;
    public View dialogView;
    public TextView cpuText;
    public TextView memText;
    public TextView storageText;
    public TextView uptimeText;
    public SettingsStore prefs;

    /**
     * Both posted tasks go through this handler, so removeCallbacks here cancels any pending copy
     * before a repost.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts 800 ms retries since permissions were last all granted; refreshPermissions caps it at
     * 6 and resets it to 0 when all are granted.
     */
    public int retryCount = 0;
    public final HomeActionTask permissionRetryTask = new HomeActionTask(this, 0);
    /**
     * Bound to the main looper too, so anything posted here runs on the UI thread.
     */
    public final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Its value field keeps the previous CpuSample between refreshSystemStats calls, because CPU
     * usage is computed from the difference of two readings.
     */
    public final CpuSampler cpuSampler = new CpuSampler(0);
    public final androidx.activity.PeriodicTask pollTask = new androidx.activity.PeriodicTask(7, this);
    /**
     * elapsedRealtime of the last auto repair start; 0 means none, and handleMissingPermissions
     * resets it to 0 once all permissions are granted, which clears the cooldown.
     */
    public long lastRepairTime = 0;
    /**
     * Set when the background connect thread is started, so later refreshes start no second thread
     * until all permissions are granted again.
     */
    public boolean repairRequested = false;
    /**
     * Stays null until the first refresh, so the first reading is never treated as a change to
     * granted.
     */
    public Boolean lastReadLogsGranted = null;
    public final HomeActionTask readLogsWatchTask = new HomeActionTask(this, 1);
    /**
     * True while a 5 s watch post is pending, so repeated refreshes post it only once; cleared
     * when READ_LOGS turns granted.
     */
    public boolean readLogsWatching = false;

    public boolean pendingRefresh = false;
    public final AdbStatusReceiver repairCallback = new AdbStatusReceiver(
            this,
            0);
    public final AdbStatusReceiver logcatCallback = new AdbStatusReceiver(
            this,
            1);
    public HomeStatusController(Activity activity) {
        this.activity = activity;
    }


    /**
     * Rows or labels missing from the layout are skipped without error, but a found row is still
     * made clickable through a ClickHandler wrapping action.
     */
    public static void bindRow(View root, int rowId, int labelRes, HomeActionTask action) {
        View row = root.findViewById(rowId);
        if (row == null) return;
        TextView label = row.findViewById(R.id.tv_label);
        if (label != null) label.setText(labelRes);
        row.setOnClickListener(new ClickHandler(1, action));
    }

    /**
     * Green check when granted, red cancel otherwise; a missing row or icon view leaves the UI
     * untouched.
     */
    public static void setStatusIcon(View root, int rowId, boolean granted) {
        View row = root.findViewById(rowId);
        if (row == null) return;
        ImageView icon = row.findViewById(R.id.iv_status_icon);
        if (icon == null) return;
        if (granted) {
            icon.setImageResource(R.drawable.ic_check_circle_outline_24);
            icon.setColorFilter(Color.parseColor("#4CAF50"));
        } else {
            icon.setImageResource(R.drawable.ic_cancel_outline_24);
            icon.setColorFilter(Color.parseColor("#F44336"));
        }
    }

    public final void tryAutoRepair() {
        // elapsedRealtime is monotonic, so the 10 s cooldown is unaffected by wall-clock changes;
        // e.g. last run at 5000 ms and now 12000 ms gives 7000 < 10000, so this call is skipped.
        long now = SystemClock.elapsedRealtime();
        if (now - lastRepairTime < 10000) {
            AppLog.debug("AutoRepair", "自动修复冷却中，跳过本次触发");
            return;
        }

        PermissionHelper helper = PermissionHelper.getInstance(this.activity);
        // Without a helper connection it returns before touching lastRepairTime, so an unconnected
        // attempt starts no cooldown.
        if (!helper.connected.get()) return;

        AppLog.info("AutoRepair", "Starting Silent Permission Repair...");
        lastRepairTime = now;
        Activity act = this.activity;
        // Precondition: the activity must be a MainActivity, or this cast throws
        // ClassCastException.
        PermissionManager.getInstance(act).startAutoRepair((cn.velmetra.activity.MainActivity) act);
    }

    public final void refreshPermissions() {
        Activity act = this.activity;
        PermissionManager pm = PermissionManager.getInstance(act);
        boolean overlay = pm.canDrawOverlays();
        boolean storage = pm.hasStoragePermission();
        boolean a11y = pm.isAccessibilityServiceEnabled();
        boolean battery = pm.isIgnoringBatteryOptimizations();
        boolean secure = pm.hasSecureSettingsPermission();
        boolean logs = pm.hasReadLogsPermission();
        boolean notif = pm.isNotificationListenerEnabled();

        // True only when all seven checks pass; any single missing permission keeps the retry path
        // below alive.
        boolean allGood = overlay && storage && a11y && battery && secure && logs && notif;
        String summary =
                "permission snapshot: accessibility=" + a11y +
                ", overlay=" + overlay +
                ", storage=" + storage +
                ", battery=" + battery +
                ", secureSettings=" + secure +
                ", readLogs=" + logs +
                ", notification=" + notif;
        AppLog.debug("HomeStatusController", summary);


        // Runs before any icon is painted, so repair starts from the same snapshot the icons show.
        handleMissingPermissions(allGood);

        View card = act.findViewById(R.id.card_alerts);
        if (card != null) {
            ImageView iconView = card.findViewById(R.id.iv_status_icon);
            if (iconView != null) {
                if (allGood) {
                    iconView.setImageResource(R.drawable.ic_check_circle_outline_24);
                    iconView.setColorFilter(Color.parseColor("#4CAF50")); // Material Green
                } else {
                    iconView.setImageResource(R.drawable.ic_cancel_outline_24);
                    iconView.setColorFilter(Color.parseColor("#F44336")); // Material Red
                }
            }
        }

        // Row icons are updated only while the dialog is visible; updateRowIcons queries
        // PermissionManager again rather than reusing the values above.
        if (dialog != null && dialog.isShowing() && dialogView != null) {
            updateRowIcons(dialogView);
        }

        // READ_LOGS 权限动态到位 → 重启日志捕获
        boolean hasLogs = logs;
        // Only a false-to-true change counts: the first call with null then true does nothing,
        // while a later false then true restarts capture.
        boolean logsJustGained = lastReadLogsGranted != null && !lastReadLogsGranted && hasLogs;
        lastReadLogsGranted = hasLogs;
        if (logsJustGained) {
            // The watch exists only to wait for READ_LOGS, so it is cancelled once the permission
            // is there.
            readLogsWatching = false;
            mainHandler.removeCallbacks(readLogsWatchTask);
            try {
                cn.velmetra.managers.LogcatEventCatcherManager leMgr = 
                    cn.velmetra.managers.LogcatEventCatcherManager.getInstance(act);
                // A running capture is stopped now and LogcatCaptureTask is posted 500 ms later; a
                // stopped one is started directly.
                if (leMgr.isRunning()) {
                    AppLog.info("HomeStatusController", "READ_LOGS 权限已授予，重启 logcat 捕获...");
                    leMgr.stopCapture();
                    mainHandler.postDelayed(new LogcatCaptureTask(leMgr, 0), 500L);
                } else {
                    AppLog.info("HomeStatusController", "READ_LOGS 权限已授予，启动 logcat 捕获...");
                    leMgr.startCapture();
                }
            } catch (Throwable e) {
                AppLog.error("HomeStatusController", "Failed to restart LogcatEventCatcherManager", e);
            }
        }

        // 定时重试机制
        if (allGood) {
            retryCount = 0;
            mainHandler.removeCallbacks(permissionRetryTask);
        } else {
            // Each refresh while something is missing raises retryCount and reposts the task 800
            // ms out, up to 6 times; removing first keeps one pending copy.
            if (retryCount < 6) {
                ++retryCount;
                mainHandler.removeCallbacks(permissionRetryTask);
                mainHandler.postDelayed(permissionRetryTask, 800L);
            } else {
                // After the retries run out, only READ_LOGS is watched further; if the other
                // missing permissions are the only gap, nothing more is scheduled here.
                PermissionManager pm2 = PermissionManager.getInstance(act);
                if (!pm2.hasReadLogsPermission()) {
                    if (!readLogsWatching) {
                        readLogsWatching = true;
                        AppLog.debug("HomeStatusController", "Starting READ_LOGS background watch (interval=5s)");
                        mainHandler.postDelayed(readLogsWatchTask, 5000L);
                    }
                }
            }
        }
    }

    public final void updateRowIcons(View root) {
        // Covers the same seven checks as refreshPermissions; a null root does nothing.
        if (root == null) return;
        PermissionManager pm = PermissionManager.getInstance(activity);
        setStatusIcon(root, R.id.row_accessibility, pm.isAccessibilityServiceEnabled());
        setStatusIcon(root, R.id.row_overlay, pm.canDrawOverlays());
        setStatusIcon(root, R.id.row_storage, pm.hasStoragePermission());
        setStatusIcon(root, R.id.row_battery, pm.isIgnoringBatteryOptimizations());
        setStatusIcon(root, R.id.row_secure_settings, pm.hasSecureSettingsPermission());
        setStatusIcon(root, R.id.row_read_logs, pm.hasReadLogsPermission());
        setStatusIcon(root, R.id.row_notification, pm.isNotificationListenerEnabled());
    }

    public final void handleMissingPermissions(boolean allGood) {
        if (allGood) {
            // Clearing both fields means the next missing-permission event can repair immediately
            // and may start a new connect thread.
            repairRequested = false;
            lastRepairTime = 0L;
            return;
        }

        PermissionHelper helper = PermissionHelper.getInstance(activity);
        // With a connection in place repair goes through tryAutoRepair, where the 10 s cooldown
        // applies.
        if (helper.connected.get()) {
            tryAutoRepair();
            return;
        }

        if (repairRequested) {
            return;
        }

        repairRequested = true;
        AppLog.info("AutoRepair", "检测到缺少权限，按需连接 ADB 进行修复");
        // Runs on a new thread, off the UI thread; repairRequested stays true so later calls
        // return early at the check above.
        new Thread(new HomeActionTask(this, 2)).start();
    }

    public final void refreshSystemStats() {
        Context context = this.activity;
        CpuSampler sampler = this.cpuSampler;
        String storage = "--";
        double cpuPercent;
        try {
            // Only the first line of /proc/stat is read; the finally block closes the file even
            // when readLine throws.
            RandomAccessFile file = new RandomAccessFile("/proc/stat", "r");
            String line;
            try {
                line = file.readLine();
            } finally {
                file.close();
            }
            androidx.emoji2.text.CpuSample sample = CpuSampler.parseStatLine(line);
            if (sample == null) {
                // An unparsable line or any exception switches to CpuSampler.readFallbackUsage
                // instead of the delta method, leaving the stored sample unchanged.
                cpuPercent = CpuSampler.readFallbackUsage();
            } else {
                androidx.emoji2.text.CpuSample previous = (androidx.emoji2.text.CpuSample) sampler.value;
                sampler.value = sample;
                if (previous == null) {
                    // The first reading has nothing to compare with, so 0.0 is shown until the
                    // next refresh.
                    cpuPercent = 0.0;
                } else {
                    long totalDelta = sample.total - previous.total;
                    long idleDelta = sample.idle - previous.idle;
                    // Example: total 1000 to 1200 and idle 800 to 950 gives (200 - 150) * 100 /
                    // 200 = 25.0; a non-positive total delta yields -1, shown as N/A.
                    cpuPercent = totalDelta <= 0L ? -1.0 : (totalDelta - idleDelta) * 100.0 / totalDelta;
                }
            }
        } catch (Exception e) {
            cpuPercent = CpuSampler.readFallbackUsage();
        }
        // Any negative value, including one from the fallback, is shown as N/A; otherwise one
        // decimal, e.g. 25.0%.
        String cpu = cpuPercent >= 0.0 ? String.format(Locale.US, "%.1f%%", Double.valueOf(cpuPercent)) : "N/A";

        String memory;
        try {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.getMemoryInfo(info);
                // Dividing by 2^30 converts bytes to GiB; e.g. 8 GiB total with 2 GiB available
                // formats as 75% (6.0G/8.0G).
                double totalGb = info.totalMem / 1.073741824E09;
                double usedGb = totalGb - info.availMem / 1.073741824E09;
                memory = String.format(Locale.US, "%.0f%% (%.1fG/%.1fG)", Double.valueOf(usedGb / totalGb * 100.0),
                        Double.valueOf(usedGb), Double.valueOf(totalGb));
            } else {
                // A missing ActivityManager or any exception shows --.
                memory = "--";
            }
        } catch (Exception e) {
            memory = "--";
        }

        try {
            File dataDir = Environment.getDataDirectory();
            // Measures the data partition; used space counts blocks not available to apps, and any
            // failure keeps storage at --.
            StatFs fs = new StatFs(dataDir.getPath());
            long blockSize = fs.getBlockSizeLong();
            long blockCount = fs.getBlockCountLong();
            long availableBlocks = fs.getAvailableBlocksLong();
            // blockCount * blockSize is multiplied as long before the division, so large
            // partitions do not overflow int.
            double totalGb = blockCount * blockSize / 1.073741824E09;
            double usedGb = totalGb - availableBlocks * blockSize / 1.073741824E09;
            storage = String.format(Locale.US, "%.0f%% (%.1fG/%.1fG)", Double.valueOf(usedGb / totalGb * 100.0),
                    Double.valueOf(usedGb), Double.valueOf(totalGb));
        } catch (Exception e) {
        }

        // Uptime comes from elapsedRealtime, which counts deep sleep; e.g. 90061 s shows 1天 01小时,
        // while 3725 s shows 01:02:05.
        long seconds = SystemClock.elapsedRealtime() / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24L;
        String uptime = days > 0L
                ? String.format(Locale.US, "%d天 %02d小时", Long.valueOf(days), Long.valueOf(hours % 24L))
                : String.format(Locale.US, "%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes % 60L),
                Long.valueOf(seconds % 60L));

        // Each value is placed in a string-resource template; unbound views are skipped, so this
        // can run before the views are set.
        if (cpuText != null) {
            cpuText.setText(String.format(Locale.US, context.getString(R.string.status_cpu), cpu));
        }
        if (memText != null) {
            memText.setText(String.format(Locale.US, context.getString(R.string.status_memory), memory));
        }
        if (storageText != null) {
            storageText.setText(String.format(Locale.US, context.getString(R.string.status_disk), storage));
        }
        if (uptimeText != null) {
            uptimeText.setText(String.format(Locale.US, context.getString(R.string.status_uptime), uptime));
        }
    }

}
