/*
 * Runnable that performs one of three update steps, chosen by the action value: 0 builds and shows
 * the update prompt, 1 starts installing the update, and any other value records the version as
 * skipped. The prompt's update button is wired to a new instance with action 1, so the two
 * branches run in sequence from one dialog. Action 1 reuses a verified APK under the same file
 * name the silent download uses. Otherwise it shows a progress dialog and hands the download to
 * ForegroundDownloadTask on the manager's executor.
 */
package cn.velmetra.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.lorbeto.UpdateInfo;
import app.hud.SimpleDialogClickListener;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import cn.velmetra.R;

public final class UpdatePromptAction implements Runnable {
    public final int action;
    public final UpdateManager manager;
    public final UpdateInfo info;

    public UpdatePromptAction(UpdateManager updateManager, UpdateInfo updateInfo, int action) {
        this.action = action;
        this.manager = updateManager;
        this.info = updateInfo;
    }

    @Override
    public final void run() {
        int action = this.action;
        UpdateInfo updateInfo = this.info;
        UpdateManager updateManager = this.manager;
        switch (action) {
            case 0: {
                Activity activity = updateManager.activity;
                // Showing a dialog on a finishing or destroyed activity would fail, so the prompt
                // is dropped instead.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null);
                TextView titleView = inflate.findViewById(R.id.tv_update_title);
                TextView notesView = inflate.findViewById(R.id.tv_update_notes);
                // The title prefix depends on forceUpdate and the version is appended, so version
                // "2.1.0" ends the title with "v2.1.0".
                String title = (updateInfo.forceUpdate ? "\u53d1\u73b0\u5f3a\u5236\u66f4\u65b0: v" : "\u53d1\u73b0\u65b0\u7248\u672c: v") + updateInfo.version;
                titleView.setText(title);
                String releaseNotes = updateInfo.releaseNotes;
                // Missing or empty release notes hide the notes view entirely rather than leaving
                // a blank area.
                if (releaseNotes != null && !releaseNotes.isEmpty()) {
                    notesView.setText(UpdateManager.formatReleaseNotes(releaseNotes));
                    notesView.setVisibility(View.VISIBLE);
                } else {
                    notesView.setVisibility(View.GONE);
                }
                AlertDialog.Builder view = new AlertDialog.Builder(activity).setView(inflate);
                boolean forceUpdate = updateInfo.forceUpdate;
                if (forceUpdate) {
                    view.setCancelable(false);
                } else {
                    view.setCancelable(true);
                }
                AlertDialog alertDialog = view.create();
                UpdatePromptAction downloadAction = new UpdatePromptAction(updateManager, updateInfo, 1);
                UpdateManager.bindUpdateDialog(inflate, alertDialog, updateInfo.forceUpdate, "\u73b0\u5728\u66f4\u65b0", downloadAction, null);
                alertDialog.show();
                // These settings apply only to forced updates: touches outside no longer close the
                // dialog, and BackKeyListener swallows the back key, on top of
                // setCancelable(false) above.
                if (forceUpdate) {
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setOnKeyListener(new BackKeyListener(0));
                }
                if (alertDialog.getWindow() == null) return;
                // The dialog takes half the screen width, so 1080 px gives 540; the -2 passed to
                // setLayout is WRAP_CONTENT for the height.
                int dialogWidth = (int)((float)activity.getResources().getDisplayMetrics().widthPixels * 0.5f);
                if (alertDialog.getWindow() != null) {
                    // A transparent background and zero decor padding leave only the inflated
                    // layout's own look visible.
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    alertDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                }
                alertDialog.getWindow().setLayout(dialogWidth, -2);
                return;
            }
            case 1: {
                // Choosing to update clears any saved skip for regular releases; the gray-release
                // skip key is left as it is.
                updateManager.appContext.getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE).edit().remove("skip_update_version").apply();
                Context context = updateManager.activity;
                // Without an activity or permission to install packages, the user is sent to the
                // unknown-sources settings and nothing is downloaded.
                if (context == null || !context.getPackageManager().canRequestPackageInstalls()) {
                    updateManager.openUnknownSourcesSettings();
                    return;
                }
                File downloadDir = UpdateManager.getDownloadDirectory();
                if (downloadDir == null) return;
                File apkFile = new File(downloadDir, "VelmeTra-v" + updateInfo.version + ".apk");
                String md5 = updateInfo.md5;
                UpdateManager.deleteStaleApks(downloadDir, md5, apkFile);
                // A cached file that already matches the MD5, such as one left by a silent
                // download, is installed without showing progress.
                if (UpdateManager.isFileMd5Matching(apkFile, md5)) {
                    AppLog.info("UpdateManager", "APK already downloaded with correct MD5, installing directly");
                    updateManager.installApk(apkFile);
                    return;
                }
                if (apkFile.exists() && !apkFile.delete()) {
                    AppLog.warn("UpdateManager", "Failed to delete stale APK: " + apkFile.getAbsolutePath());
                }
                View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null);
                ProgressBar progressBar = inflate.findViewById(R.id.progress_download);
                TextView percentView = inflate.findViewById(R.id.tv_download_percent);
                TextView sizeView = inflate.findViewById(R.id.tv_download_size);
                // The progress dialog cannot be cancelled by the back key or an outside touch; its
                // negative button is the only button offered.
                AlertDialog alertDialog = new AlertDialog.Builder(context).setView(inflate).setCancelable(false).setNegativeButton("\u53d6\u6d88", new SimpleDialogClickListener(2)).create();
                alertDialog.show();
                ForegroundDownloadTask foregroundDownloadTask = new ForegroundDownloadTask(updateManager, updateInfo, apkFile, progressBar, percentView, sizeView, alertDialog);
                // The download runs on the executor so the main thread stays free; results come
                // back through ForegroundDownloadTask's handler posts.
                updateManager.downloadExecutor.execute((Runnable)foregroundDownloadTask);
                return;
            }
        }
        AtomicBoolean atomicBoolean = UpdateManager.silentDownloadInProgress;
        // A gray release with a non-blank tag stores its skip under a separate key, kept apart
        // from the regular skip. Versions are trimmed first, so " 2.1.0 " is saved as "2.1.0".
        if (updateInfo.grayRelease && updateInfo.grayTag != null && !updateInfo.grayTag.trim().isEmpty()) {
            Context context = updateManager.appContext;
            String version = updateInfo.version.trim();
            context.getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE).edit().putString("skip_update_version_gray", version).apply();
            AppLog.info("UpdateManager", "Skip gray update reminder saved for version: " + version);
            return;
        }
        Context context = updateManager.appContext;
        String version = updateInfo.version.trim();
        context.getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE).edit().putString("skip_update_version", version).apply();
        AppLog.info("UpdateManager", "Skip update reminder saved for version: " + version);
    }
}
