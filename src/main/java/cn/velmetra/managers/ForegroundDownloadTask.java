/*
 * Runs on a worker thread, downloads the update APK to the given file while reporting progress
 * into the dialog's views, then checks the file's MD5 against the update info. Each outcome
 * (verified, mismatched or failed) is handed back to the main thread through the manager's handler
 * along with the dialog, so the dialog and its views are only touched there.
 */
package cn.velmetra.managers;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.lorbeto.UpdateInfo;

import java.io.File;

/** Background task: downloads update APK with a blocking progress dialog. */
public final class ForegroundDownloadTask implements Runnable {
    public final UpdateManager manager;
    public final UpdateInfo info;
    public final File apkFile;
    public final ProgressBar progressBar;
    public final TextView percentView;
    public final TextView sizeView;
    public final AlertDialog dialog;

    public ForegroundDownloadTask(UpdateManager manager, UpdateInfo info, File apkFile,
                           ProgressBar progressBar, TextView percentView, TextView sizeView,
                           AlertDialog dialog) {
        this.manager = manager;
        this.info = info;
        this.apkFile = apkFile;
        this.progressBar = progressBar;
        this.percentView = percentView;
        this.sizeView = sizeView;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        UpdateInfo info = this.info;
        File file = this.apkFile;
        ProgressBar progressBar = this.progressBar;
        TextView percentView = this.percentView;
        TextView sizeView = this.sizeView;
        AlertDialog alertDialog = this.dialog;
        Handler handler = manager.mainHandler;
        try {
            // Progress reports go to a ProgressViewUpdater that holds the bar and the two text
            // views.
            UpdateManager.downloadFileWithRetryAndProgress(info.link, file,
                    new ProgressViewUpdater(manager, progressBar, percentView, sizeView));
            if (UpdateManager.isFileMd5Matching(file, info.md5)) {
                handler.post(new androidx.emoji2.text.k_2(manager, alertDialog, file, 7));
            } else {
                AppLog.error("UpdateManager", "MD5 mismatch after foreground download");
                // A file that fails verification is removed so it cannot be picked up later as a
                // cached download.
                if (file.exists()) file.delete();
                handler.post(new UiActionTask(manager, 11, alertDialog));
            }
        } catch (Exception e) {
            AppLog.exception("UpdateManager", "Foreground download failed", e);
            handler.post(new androidx.emoji2.text.k_2(manager, alertDialog, e, 8));
        }
    }
}
