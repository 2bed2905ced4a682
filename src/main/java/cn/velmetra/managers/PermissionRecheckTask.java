/*
 * Performs one step of a polling loop that checks whether a permission has taken effect after a
 * settings page was opened. run returns at once when repairInProgress is false or the activity is
 * finishing. Otherwise it evaluates check: on success it calls processNextRepair, and on failure
 * it asks scheduleRecheck for the next attempt until the attempt limit is reached, then moves on
 * as well. Progress is carried only by the attempt number handed to scheduleRecheck.
 */
package cn.velmetra.managers;

import app.hud.settings.LogcatCaptureTask;
import app.lorbeto.AppLog;

import cn.velmetra.activity.MainActivity;

import java.util.function.BooleanSupplier;

/**
 * Re-checks a permission after a settings-page launch. If granted,
 * handles per-permission follow-up (restart LogcatEventCatcherManager after a
 * READ_LOGS grant) and continues the chain; otherwise reschedules itself until
 * the attempt budget is exhausted, then processes the next repair.
 */
public final class PermissionRecheckTask implements Runnable {

    public final PermissionManager permissionManager;
    public final MainActivity activity;
    public final BooleanSupplier check;
    public final String label;
    public final int attempt;

    public PermissionRecheckTask(PermissionManager permissionManager,
            MainActivity activity, BooleanSupplier check,
            String label, int attempt) {
        this.permissionManager = permissionManager;
        this.activity = activity;
        this.check = check;
        this.label = label;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (!permissionManager.repairInProgress || activity.isFinishing()) {
            return;
        }
        if (check.getAsBoolean()) {
            // The label is matched exactly, and only the READ_LOGS label triggers the capture
            // restart.
            if ("READ_LOGS 权限".equals(label)) {
                try {
                    LogcatEventCatcherManager logcatManager =
                            LogcatEventCatcherManager.getInstance(activity);
                    AppLog.h("PermissionManager",
                            "READ_LOGS 已获得，重启 logcat 捕获...");
                    // Capture is stopped first, and the restart task is posted on
                    // PermissionManager's handler 500 ms later.
                    logcatManager.stopCapture();
                    permissionManager.handler.postDelayed(
                            new LogcatCaptureTask(logcatManager, 3),
                            500L);
                } catch (Throwable t) {
                    // A failed restart is only logged and does not prevent processNextRepair
                    // below.
                    AppLog.e("PermissionManager",
                            "Failed to restart LogcatEventCatcherManager after READ_LOGS grant",
                            t);
                }
            }
            permissionManager.processNextRepair(activity);
            return;
        }

        int nextAttempt = attempt + 1;
        // Starting from attempt 0: 0 becomes 1 and is rescheduled, 1 becomes 2 and is rescheduled,
        // and 2 becomes 3 and gives up. That makes three failed checks before skipping to the next
        // repair.
        if (nextAttempt < 3) {
            AppLog.c("PermissionManager",
                    label + " 暂未生效，继续等待验证 attempt=" + nextAttempt);
            permissionManager.scheduleRecheck(nextAttempt, activity, label, check);
        } else {
            AppLog.k(activity, label + "未授予，继续修复其他权限");
            AppLog.m("PermissionManager",
                    label + " 未授予，跳过并继续自动修复流程");
            permissionManager.processNextRepair(activity);
        }
    }
}
