/*
 * Runs one permission-related step for the home status screen, chosen by kind, against a shared
 * HomeStatusController. Kinds 3 to 9 each request one permission through PermissionManager and
 * pass a new HomeActionTask of kind 11 to 17 as the completion callback. Every kind from 11 up
 * refreshes the permission display. Kinds 2 and 10 disable and enable the activity's
 * PermissionHelper. Kind 1 is one tick of a polling loop. It reposts the controller's
 * readLogsWatchTask on its mainHandler and reads and writes the controller's readLogsWatching and
 * lastReadLogsGranted fields.
 */
package app.hud.settings;

import android.app.Activity;

import app.lorbeto.AppLog;
import app.lorbeto.PermissionHelper;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.LogcatEventCatcherManager;
import cn.velmetra.managers.PermissionManager;

public final class HomeActionTask implements Runnable {
    public final HomeStatusController owner;
    public final int kind;

    public HomeActionTask(HomeStatusController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int k = kind;
        HomeStatusController c = owner;
        switch (k) {
            case 0:
                c.refreshPermissions();
                break;
            case 1:
                // Polls until READ_LOGS is granted, then (re)starts logcat capture once.
                if (c.readLogsWatching) {
                    Activity activity = c.activity;
                    boolean hasReadLogsPermission = PermissionManager.getInstance(activity).hasReadLogsPermission();
                    AppLog.debug("HomeStatusController", "READ_LOGS watch tick: granted=" + hasReadLogsPermission);
                    android.os.Handler handler = c.mainHandler;
                    Runnable watchTask = c.readLogsWatchTask;
                    if (hasReadLogsPermission) {
                        Boolean last = c.lastReadLogsGranted;
                        // Capture is restarted only on a false-to-true transition, that is, when
                        // the previous tick saw the permission missing. A null last value skips
                        // this block, for example on a first tick that is already granted. That
                        // case falls to the stop branch below and never touches capture.
                        if (last != null && !last) {
                            c.lastReadLogsGranted = true;
                            c.readLogsWatching = false;
                            handler.removeCallbacks(watchTask);
                            try {
                                LogcatEventCatcherManager catcher = LogcatEventCatcherManager.getInstance(activity);
                                // A running catcher is stopped and then started again 500 ms later
                                // through LogcatCaptureTask kind 1; a stopped one is started at
                                // once.
                                if (catcher.isRunning()) {
                                    AppLog.info("HomeStatusController", "READ_LOGS \u540e\u53f0\u76d1\u542c\u5230\u6743\u9650\u5df2\u6388\u4e88\uff0c\u91cd\u542f logcat \u6355\u83b7...");
                                    catcher.stopCapture();
                                    handler.postDelayed(new LogcatCaptureTask(catcher, 1), 500L);
                                } else {
                                    AppLog.info("HomeStatusController", "READ_LOGS \u540e\u53f0\u76d1\u542c\u5230\u6743\u9650\u5df2\u6388\u4e88\uff0c\u542f\u52a8 logcat \u6355\u83b7...");
                                    catcher.startCapture();
                                }
                            } catch (Throwable e) {
                                AppLog.error("HomeStatusController", "Failed to restart LogcatEventCatcherManager", e);
                            }
                            c.refreshPermissions();
                            return;
                        }
                    }
                    // When not granted, the tick records false and schedules the next tick in 5000
                    // ms. When granted without a prior false, it stops watching and cancels
                    // pending ticks.
                    if (!hasReadLogsPermission) {
                        c.lastReadLogsGranted = false;
                        handler.postDelayed(watchTask, 5000L);
                    } else {
                        c.readLogsWatching = false;
                        handler.removeCallbacks(watchTask);
                    }
                }
                break;
            case 2:
                PermissionHelper helper = PermissionHelper.forActivity(c.activity);
                // Kind 2 and kind 10 set the same helper to opposite states, so they are meant to
                // be used as a pair.
                helper.setEnabled(false);
                break;
            case 3:
                Activity req = c.activity;
                final PermissionManager pm = PermissionManager.getInstance(req);
                pm.requestAccessibilityPermission(req, new HomeActionTask(c, 11));
                break;
            case 4:
                final PermissionManager pm1 = PermissionManager.getInstance(c.activity);
                Activity req1 = c.activity;
                // The overlay and storage requests cast the activity to MainActivity, so these two
                // kinds need the controller's activity to be one.
                pm1.requestOverlayPermission((MainActivity) req1, new HomeActionTask(c, 13));
                break;
            case 5:
                final PermissionManager pm2 = PermissionManager.getInstance(c.activity);
                Activity req2 = c.activity;
                pm2.requestStoragePermission((MainActivity) req2, new HomeActionTask(c, 12));
                break;
            case 6:
                Activity req3 = c.activity;
                final PermissionManager pm3 = PermissionManager.getInstance(req3);
                pm3.requestBatteryOptimization(req3, new HomeActionTask(c, 17));
                break;
            case 7:
                Activity req4 = c.activity;
                final PermissionManager pm4 = PermissionManager.getInstance(req4);
                pm4.requestSecureSettingsPermission(req4, new HomeActionTask(c, 15));
                break;
            case 8:
                Activity req5 = c.activity;
                final PermissionManager pm5 = PermissionManager.getInstance(req5);
                pm5.requestReadLogsPermission(req5, new HomeActionTask(c, 14));
                break;
            case 9:
                final PermissionManager pm6 = PermissionManager.getInstance(c.activity);
                Activity req6 = c.activity;
                pm6.requestNotificationPermission(req6, new HomeActionTask(c, 16));
                break;
            case 10:
                PermissionHelper helper1 = PermissionHelper.forActivity(c.activity);
                helper1.setEnabled(true);
                break;
            default:
                // Callbacks after a permission request: refresh the status UI.
                if (k == 11) {
                    c.refreshPermissions();
                    break;
                } else if (k == 12) {
                    c.refreshPermissions();
                    break;
                } else if (k == 13) {
                    c.refreshPermissions();
                    break;
                } else if (k == 14) {
                    c.refreshPermissions();
                    break;
                } else if (k == 15) {
                    c.refreshPermissions();
                    break;
                } else if (k == 16) {
                    c.refreshPermissions();
                    break;
                } else {
                    c.refreshPermissions();
                    break;
                }
        }
    }
}
