package controllers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.hud.settings.ClickHandler;
import app.hud.settings.HomeActionTask;
import app.hud.settings.HomeStatusController;
import app.lorbeto.AppLog;
import app.ui.AppDialog;

import cn.velmetra.R;

/**
 * Clicks of the home status panel, by kind: 0 the status card and 1 its entry open the permission
 * dialog, 2 the options button opens the app's system settings page, 3 the home icon goes to the
 * launcher. Kind 4 is the permission dialog's dismiss listener.
 */
public final class HomeStatusClickListener implements View.OnClickListener, DialogInterface.OnDismissListener {
    public final HomeStatusController controller;
    public final int kind;

    public HomeStatusClickListener(HomeStatusController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        HomeStatusController c = this.controller;
        Activity activity = c.activity;
        switch (this.kind) {
            case 0:
            case 1:
                showPermissionDialog(c);
                return;
            case 2:
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AppLog.error("HomeStatusController", "Failed to open app settings", e);
                }
                return;
            default:
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(home);
                } catch (Exception e) {
                    AppLog.error("HomeStatusController", "Failed to go to the launcher", e);
                }
                return;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Only the dialog that is still current is forgotten.
        if (controller.dialog == dialog) {
            controller.dialog = null;
            controller.dialogView = null;
        }
    }

    /**
     * One dialog at a time: a showing dialog is only refreshed. Each row asks for its permission
     * through HomeActionTask kinds 3 to 9, whose callbacks refresh the icons.
     */
    public static void showPermissionDialog(HomeStatusController c) {
        Activity activity = c.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (c.dialog != null && c.dialog.isShowing()) {
            c.updateRowIcons(c.dialogView);
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_status, null);
        HomeStatusController.bindRow(view, R.id.row_accessibility, R.string.perm_accessibility, new HomeActionTask(c, 3));
        HomeStatusController.bindRow(view, R.id.row_overlay, R.string.perm_overlay, new HomeActionTask(c, 4));
        HomeStatusController.bindRow(view, R.id.row_storage, R.string.perm_storage, new HomeActionTask(c, 5));
        HomeStatusController.bindRow(view, R.id.row_battery, R.string.perm_battery, new HomeActionTask(c, 6));
        HomeStatusController.bindRow(view, R.id.row_secure_settings, R.string.perm_secure_settings, new HomeActionTask(c, 7));
        HomeStatusController.bindRow(view, R.id.row_read_logs, R.string.perm_read_logs, new HomeActionTask(c, 8));
        HomeStatusController.bindRow(view, R.id.row_notification, R.string.perm_notification, new HomeActionTask(c, 9));

        androidx.fragment.app.DialogBuilder builder = new androidx.fragment.app.DialogBuilder(activity);
        builder.params.contentView = view;
        AppDialog dialog = builder.create();
        c.dialog = dialog;
        c.dialogView = view;
        dialog.setOnDismissListener(new HomeStatusClickListener(c, 4));

        View close = view.findViewById(R.id.btn_permission_close);
        if (close != null) {
            close.setOnClickListener(new ClickHandler(4, dialog));
        }
        View reconnect = view.findViewById(R.id.btn_adb_reconnect);
        if (reconnect != null) {
            // Connecting does network I/O, so it runs off the main thread.
            reconnect.setOnClickListener(new ClickHandler(1, new ThreadStarter(new HomeActionTask(c, 10))));
        }
        c.updateRowIcons(view);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 40% of the screen width, at least 480 px.
            int width = Math.max(480, (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.4f));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Starts its task on a new thread each time it runs. */
    public static final class ThreadStarter implements Runnable {
        public final Runnable task;

        public ThreadStarter(Runnable task) {
            this.task = task;
        }

        @Override
        public final void run() {
            new Thread(task, "HomeStatus-adb").start();
        }
    }
}
