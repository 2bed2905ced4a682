package cn.velmetra.managers;

import app.lorbeto.AppLog;

/**
 * Parameterless Runnables from UpdateManager (kind 0 finishes the activity
 * before the banned-VIN exit, other kinds call scheduleUiRecheck(20)).
 */
public final class UpdateActionTask implements Runnable {

    public final int kind;
    public final UpdateManager updateManager;

    public UpdateActionTask(UpdateManager updateManager, int kind) {
        this.kind = kind;
        this.updateManager = updateManager;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 finishes the activity; every other kind schedules a UI recheck.
            case 0:
                // Graceful exit: close the activity so it doesn't remain in the recent-tasks list
                try {
                    // finishAndRemoveTask also removes the task from recents. A failure is only
                    // logged, so the exit can still go ahead.
                    updateManager.activity.finishAndRemoveTask();
                } catch (Throwable t) {
                    AppLog.e("UpdateManager", "Failed to finish activity before banned VIN exit", t);
                }
                break;
            default:
                updateManager.scheduleUiRecheck(20);
                break;
        }
    }
}
