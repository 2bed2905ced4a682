/*
 * Installs an APK on the device through ADB shell commands run by a PermissionHelper. installApk
 * checks its inputs and runs a SilentInstallTask under the shared ADB operation lock.
 * runInstallCommand runs an install command with retries and decides success from its output, and
 * deleteRemoteFile removes a pushed file. Both command helpers cast adbConnection to
 * PermissionHelper, so they need an instance built with one.
 */
package app.lorbeto;

import app.util.Sleeper;

import java.io.File;

public final class SilentApkInstaller {
    public final Object adbConnection;
    public final Object delay;

    public SilentApkInstaller(Object adbConnection, Object delay) {
        this.adbConnection = adbConnection;
        this.delay = delay;
    }

    /**
     * The default delay object is a Sleeper(2).
     */
    public SilentApkInstaller(PermissionHelper connection) {
        this(connection, new Sleeper(2));
    }

    public SilentApkInstaller(File apkFile) {
        this.adbConnection = apkFile;
        this.delay = apkFile.getName();
    }

    /**
     * The path is wrapped in double quotes so that spaces survive; rm -f treats a missing file as
     * no error, and the result is ignored.
     */
    public void deleteRemoteFile(String remoteApkPath) {
        ((PermissionHelper) this.adbConnection).execute("rm -f \"" + remoteApkPath + "\"", 15000L);
    }

    /**
     * Up to four runs, one plus three retries, each with a ten-minute (600000 ms) timeout and 5
     * seconds between runs.
     */
    public InstallResult runInstallCommand(String commandWithOptions) {
        CommandResult result = null;
        int attempt = 0;
        while (attempt <= 3) {
            result = ((PermissionHelper) this.adbConnection).execute(commandWithOptions, 600000L);
            if (result != null) {
                String output = result.output == null ? "" : result.output;
                String lowerOutput = output.toLowerCase();

                // Success means the output contains "success" in any case, or the exit code is 0
                // with non-blank output that lacks "Failure" and "Error" (case-sensitive);
                // "Success" passes, and exit 0 with empty output does not.
                if (lowerOutput.contains("success") ||
                    (result.exitCode == 0 && !output.trim().isEmpty() &&
                     !output.contains("Failure") && !output.contains("Error"))) {
                    return new InstallResult(result.output, true);
                }
            }
            // There is no wait after the last run (attempt 3); the loop ends.
            if (attempt < 3) {
                String retryMessage = "pm install failed, retry " + (attempt + 1) + "/3" +
                                     " after " + 5000 + "ms: " +
                                     (result != null ? result.output : "");
                try {
                    AppLog.warn("SilentApkInstaller", retryMessage);
                } catch (Throwable th) {
                }
                try {
                    this.delay.getClass();
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without further runs.
                    Thread.currentThread().interrupt();
                    try {
                        AppLog.error("SilentApkInstaller", "Interrupted before install retry", e);
                    } catch (Throwable th2) {
                    }
                    return InstallResult.failure("安装重试等待被中断");
                }
            }
            attempt++;
        }
        // Reports the last run's output as the failure message.
        if (result != null) {
            return InstallResult.failure(result.output);
        }
        return InstallResult.failure("安装命令未执行");
    }

    public InstallResult installApk(final File apkFile, final String remoteApkPath) {
        // A null or missing local file fails at once, without taking the lock.
        if (apkFile == null || !apkFile.exists()) {
            return InstallResult.failure("APK 文件不存在: " + apkFile);
        }
        if (remoteApkPath.trim().isEmpty()) {
            return InstallResult.failure("远端 APK 路径为空");
        }
        try {
            // A lock-wait timeout and an error thrown by the task both end here as a failure
            // carrying the exception message.
            return (InstallResult) AdbOperationLock.runExclusive("silent_apk_install", new SilentInstallTask(this, apkFile, remoteApkPath));
        } catch (Throwable e) {
            try {
                AppLog.error("SilentApkInstaller", "Silent install failed before acquiring operation lock", e);
            } catch (Throwable th) {
            }
            return InstallResult.failure(e.getMessage());
        }
    }
}
