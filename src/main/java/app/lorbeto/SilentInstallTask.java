package app.lorbeto;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The body of SilentApkInstaller.installApk, run under the ADB lock: pushes the APK to the head
 * unit, installs it with pm and deletes the pushed copy again, whatever the install gave.
 */
public final class SilentInstallTask implements Callable {
    public final SilentApkInstaller installer;
    public final File apkFile;
    public final String remoteApkPath;

    public SilentInstallTask(SilentApkInstaller installer, File apkFile, String remoteApkPath) {
        this.installer = installer;
        this.apkFile = apkFile;
        this.remoteApkPath = remoteApkPath;
    }

    @Override
    public InstallResult call() {
        SilentApkInstaller installer = this.installer;
        String remoteApkPath = this.remoteApkPath.trim();
        PermissionHelper connection = (PermissionHelper) installer.adbConnection;
        AppLog.info("SilentApkInstaller", "Pushing " + apkFile.getName() + " (" + apkFile.length() + " bytes) to " + remoteApkPath);
        try {
            new AdbFilePushTask(connection, apkFile, remoteApkPath).call();
        } catch (Throwable e) {
            AppLog.error("SilentApkInstaller", "APK push failed", e);
            installer.deleteRemoteFile(remoteApkPath);
            return InstallResult.failure("APK 推送失败: " + e.getMessage());
        }
        try {
            InstallResult result = installer.runInstallCommand("pm install -r \"" + remoteApkPath + "\"");
            AppLog.info("SilentApkInstaller", "pm install " + (result.success ? "succeeded" : "failed") + ": " + result.message);
            return result;
        } finally {
            installer.deleteRemoteFile(remoteApkPath);
        }
    }
}
