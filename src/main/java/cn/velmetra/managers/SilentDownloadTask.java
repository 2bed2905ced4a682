/*
 * Runs on a worker thread with no UI: it reuses a cached APK whose MD5 matches, and otherwise
 * downloads the APK again and verifies it. After a verified file is found or fetched, a prompt
 * carrying the info and file is posted to the main thread, but only when consumePendingRecheck
 * allows it for showPrompt. The finally block clears the shared silentDownloadInProgress flag on
 * every exit path, including early returns and exceptions.
 */
package cn.velmetra.managers;

import app.lorbeto.AppLog;
import app.lorbeto.UpdateInfo;

import java.io.File;

/** Background task: checks cache and silently downloads update APK. */
public final class SilentDownloadTask implements Runnable {
    public final UpdateManager manager;
    public final UpdateInfo info;
    public final boolean showPrompt;

    public SilentDownloadTask(UpdateManager manager, UpdateInfo info, boolean showPrompt) {
        this.manager = manager;
        this.info = info;
        this.showPrompt = showPrompt;
    }

    @Override
    public void run() {
        UpdateInfo info = this.info;
        boolean showPrompt = this.showPrompt;
        try {
            File downloadDir = UpdateManager.getDownloadDirectory();
            // With no download directory there is nothing to do; the flag is still cleared in
            // finally.
            if (downloadDir == null) return;

            // The name comes from the version, e.g. version "2.1.0" gives "VelmeTra-v2.1.0.apk".
            File apkFile = new File(downloadDir, "VelmeTra-v" + info.version + ".apk");
            UpdateManager.deleteStaleApks(downloadDir, info.md5, apkFile);

            boolean hasValidCache = UpdateManager.isFileMd5Matching(apkFile, info.md5);
            final File cachedFile = apkFile;
            if (hasValidCache) {
                AppLog.info("UpdateManager", "Verified cached APK for version: " + info.version);
                if (UpdateManager.consumePendingRecheck(showPrompt)) {
                    manager.mainHandler.post(new androidx.emoji2.text.k_2(manager, info, cachedFile, 6));
                }
                return;
            }
            // A file at this path failed the MD5 check, so it is removed before downloading; if
            // the delete fails this is only logged and the download still goes ahead.
            if (cachedFile.exists() && !cachedFile.delete()) {
                AppLog.warn("UpdateManager", "Failed to delete stale APK: " + cachedFile.getAbsolutePath());
            }

            // Silent download
            AppLog.info("UpdateManager", "Start silent download for version: " + info.version);
            // The argument order here is file then link, the reverse of the progress variant.
            UpdateManager.downloadFileWithRetry(cachedFile, info.link);
            if (UpdateManager.isFileMd5Matching(cachedFile, info.md5)) {
                AppLog.info("UpdateManager", "Silent download complete and MD5 verified: " + info.version);
                if (UpdateManager.consumePendingRecheck(showPrompt)) {
                    manager.mainHandler.post(new androidx.emoji2.text.k_2(manager, info, cachedFile, 6));
                }
                return;
            }

            AppLog.error("UpdateManager", "Silent download MD5 mismatch, delete file");
            if (cachedFile.exists()) cachedFile.delete();
        } catch (Exception e2) {
            AppLog.exception("UpdateManager", "Silent download failed", e2);
        } finally {
            UpdateManager.silentDownloadInProgress.set(false);
        }
    }
}
