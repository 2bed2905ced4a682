/*
 * Dispatches one of several main-screen jobs by action number. 0 refreshes status, 1 sends a
 * day/night status request broadcast, 3 shows the update notes once per app version, 4 exits the
 * process, 5 and 7 together reboot the device, and any other value shows a reboot-failure toast.
 * Action 5 runs on the caller's thread, shows a toast and starts a new thread with action 7. If
 * both reboot attempts in 7 fail, action 8 is posted back to the UI thread and lands in the
 * default branch.
 */
package app.hud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import cn.velmetra.activity.MainActivity;

import app.lorbeto.AppLog;

import app.ui.TaskRunnable;

import java.io.DataOutputStream;

public final class MainTaskRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainTaskRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.refreshStatusWithRetry();
                return;
            case 1:
                this.activity.sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_DAY_NIGHT_STATUS"));
                return;
            case 3: {
                MainActivity current = this.activity;
                // The upgrade dialog needs a live window, so nothing is shown once the activity is
                // finishing or destroyed.
                if (!current.isFinishing() && !current.isDestroyed()) {
                    try {
                        PackageInfo packageInfo = current.getPackageManager()
                                .getPackageInfo(current.getPackageName(), 0);
                        String versionName = packageInfo.versionName;
                        String displayVersion;
                        if (versionName != null && !versionName.isEmpty()) {
                            displayVersion = packageInfo.versionName;
                        } else {
                            displayVersion = "unknown";
                        }
                        // The key combines name and code, e.g. "1.2.0_42", or "unknown_42" when
                        // versionName is null or empty, so a new build with an unchanged name
                        // still gets a different key.
                        String versionKey = displayVersion + "_" + packageInfo.getLongVersionCode();
                        SharedPreferences preferences = current.getSharedPreferences("velmetra_prefs",
                                Context.MODE_PRIVATE);
                        // The stored key defaults to "", so the dialog appears on first run. The
                        // TaskRunnable handed to the dialog receives the preferences and this key.
                        if (!versionKey.equals(preferences.getString("last_seen_update_version", ""))) {
                            current.showUpgradeDialog(new TaskRunnable(preferences, 4, versionKey), displayVersion);
                        }
                    } catch (Exception e) {
                        AppLog.error("MainActivity", "showUpdateLogIfNeeded failed", e);
                    }
                }
                return;
            }
            case 4:
                AppLog.info("MainActivity", "User requested exit");
                this.activity.finishAffinity();
                // finishAffinity only finishes activities; System.exit then ends the process, so
                // the return after it is never reached.
                System.exit(0);
                return;
            case 5:
                Toast.makeText(this.activity, "正在重启车机...", Toast.LENGTH_SHORT).show();
                new Thread(new MainTaskRunnable(this.activity, 7)).start();
                return;
            case 7:
                MainActivity mainActivity = this.activity;
                try {
                    AppLog.info("MainActivity", "User requested reboot");
                    try {
                        AppLog.info("MainActivity", "Trying su reboot");
                        // This runs on the worker thread from action 5 because waitFor blocks
                        // until the su process exits. The reboot and exit commands are fed through
                        // its standard input.
                        Process exec = Runtime.getRuntime().exec("su");
                        DataOutputStream dataOutputStream = new DataOutputStream(exec.getOutputStream());
                        dataOutputStream.writeBytes("reboot\n");
                        dataOutputStream.writeBytes("exit\n");
                        dataOutputStream.flush();
                        dataOutputStream.close();
                        exec.waitFor();
                        return;
                    } catch (Exception e) {
                        AppLog.warnWithCause("MainActivity", "Su reboot failed, trying direct reboot", e);
                        try {
                            // Returns as soon as the process is started, without waiting for it.
                            Runtime.getRuntime().exec("reboot");
                            return;
                        } catch (Exception e2) {
                            AppLog.error("MainActivity", "Direct reboot failed", e2);
                            // Toasts need the UI thread, so the failure message is posted there as
                            // action 8, which reaches the default branch.
                            mainActivity.runOnUiThread(new MainTaskRunnable(mainActivity, 8));
                            return;
                        }
                    }
                } catch (Exception e3) {
                    AppLog.error("MainActivity", "Reboot error", e3);
                    return;
                }
            default:
                Toast.makeText(this.activity, "重启失败，可能需要 root 权限", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
