/*
 * Runs one of two background installs, chosen by which constructor built the task: a card adapter
 * APK fetched from update info, or an update APK that is already prepared and is installed
 * silently. The constructor sets mode and stores the matching payload type, and run() casts
 * payload back to that type, so the two must stay paired. Each install path clears a shared
 * running flag, owned by its trigger class, in a finally block, so the flag is released on every
 * exit.
 */
package cn.velmetra.managers.update;

import android.content.Context;

import cn.velmetra.managers.ActivationManager;
import cn.velmetra.managers.UpdateManager;

import app.lorbeto.AppLog;
import app.lorbeto.InstallResult;
import app.lorbeto.PermissionHelper;
import app.lorbeto.SilentApkInstaller;
import app.lorbeto.UpdateInfo;

import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public final class PackageInstallTask implements Runnable {
    /**
     * 0 means a card adapter install with a String source payload; any other value means a silent
     * update with a File payload.
     */
    public final int mode;
    public final Context context;
    public final Object payload;
    public final UpdateInfo updateInfo;

    public PackageInstallTask(Context context, String source, UpdateInfo updateInfo) {
        this.mode = 0;
        this.context = context;
        Object obj = source;
        this.payload = obj;
        this.updateInfo = updateInfo;
    }

    public PackageInstallTask(Context context, UpdateInfo updateInfo, File apkFile) {
        this.mode = 1;
        this.context = context;
        this.updateInfo = updateInfo;
        this.payload = apkFile;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.installCardAdapter();
                return;
            default:
                this.installSilentUpdate();
                return;
        }
    }

    private void installCardAdapter() {
        Context context = this.context;
        String source = (String) this.payload;
        // Captured before the try so the finally block can reset it on every path, including the
        // early returns for lost activation and a missing link.
        AtomicBoolean ensureRunning = CardAdapterEnsureManager.ensureRunning;
        try {
            if (!ActivationManager.getInstance(context).isActivated()) {
                AppLog.d("CardAdapterEnsureManager", "Skip card adapter install, activation lost, source=" + source);
                return;
            }

            UpdateInfo info = this.updateInfo;
            if (info != null) {
                String md5 = info.md5;
                String link = info.link;
                // Installs only when the link is non-blank and the md5 passes validation; a null
                // info, a blank link or a bad md5 falls through to the skip log below.
                if (link != null && !link.trim().isEmpty() && UpdateManager.isValidMd5(md5)) {
                    File apkFile = UpdateManager.preparePackage(link, md5, "CardAdapter-io.dushu.car.apk");
                    InstallResult result = new SilentApkInstaller(PermissionHelper.getInstance(context)).installApk(apkFile, "/data/local/tmp/velmetra-card-adapter.apk");
                    if (!result.success) {
                        AppLog.w("CardAdapterEnsureManager", "Card adapter install failed: " + result.message);
                        return;
                    }

                    AppLog.i("CardAdapterEnsureManager", "Card adapter install success, source=" + source);
                    // Only a successful install triggers the readiness check; a failed install
                    // returns after logging and leaves the flag reset to the finally block.
                    CardAdapterEnsureManager.ensureAdapterReady(context, true);
                    return;
                }
            }

            AppLog.d("CardAdapterEnsureManager", "Skip card adapter install, missing link/md5");
        } catch (Throwable e) {
            AppLog.e("CardAdapterEnsureManager", "Card adapter install failed", e);
        } finally {
            ensureRunning.set(false);
        }
    }

    private void installSilentUpdate() {
        Context context = this.context;
        UpdateInfo info = this.updateInfo;
        File apkFile = (File) this.payload;
        Set suffixes = SilentUpdateTrigger.vinSuffixes;
        try {
            // Installs only while the last recorded ignition state is still the ACC constant; any
            // other state cancels the update before the package is touched.
            if (SilentUpdateTrigger.lastIgnitionState != ISensor.IGNITION_STATE_ACC) {
                AppLog.w("SilentUpdateTrigger", "Silent update canceled, ignition changed: " + SilentUpdateTrigger.lastIgnitionState);
                return;
            }

            AppLog.i("SilentUpdateTrigger", "Start silent update install: " + info.version);
            InstallResult result = new SilentApkInstaller(PermissionHelper.getInstance(context)).installApk(apkFile, "/data/local/tmp/velmetra-update.apk");
            if (result.success) {
                AppLog.i("SilentUpdateTrigger", "Silent update install success: " + info.version);
                return;
            }

            AppLog.w("SilentUpdateTrigger", "Silent update install failed: version=" + info.version + ", reason=" + result.message);
        } finally {
            SilentUpdateTrigger.running.set(false);
        }
    }
}
