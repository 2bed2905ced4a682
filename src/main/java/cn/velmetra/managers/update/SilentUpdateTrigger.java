/*
 * Reacts to ignition changes and starts a background install of an already downloaded update when
 * the car enters ACC. Each call records the new state. Only a change into ACC goes on. It then
 * needs cached update info, a download directory and an APK whose MD5 matches. For a gray release
 * the shared vinSuffixes set is rebuilt under its own lock and matched against the VIN. Last, the
 * running flag admits one PackageInstallTask thread at a time.
 */
package cn.velmetra.managers.update;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.lorbeto.AppLog;
import app.lorbeto.NoticeConstants;
import app.lorbeto.UpdateInfo;
import cn.velmetra.managers.DeviceInfoManager;
import cn.velmetra.managers.UpdateManager;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

/**
 * When the car goes to ACC, installs a downloaded, verified newer version over ADB. A gray release
 * (its gray tag lists VIN suffixes, comma-separated) goes only to those cars.
 */
public final class SilentUpdateTrigger {
    private static final String TAG = "SilentUpdateTrigger";
    public static final int IGNITION_ACC = ISensor.IGNITION_STATE_ACC;
    /**
     * This stays -1 until the first ignition change is reported.
     */
    public static volatile int lastIgnitionState = -1;
    public static final Set<String> vinSuffixes = new HashSet<>();
    public static final AtomicBoolean running = new AtomicBoolean(false);

    private SilentUpdateTrigger() {
    }

    public static void onIgnitionChanged(Context context, int previousState, int state) {
        lastIgnitionState = state;
        // OFF to ACC goes on. ACC to ACC returns, so a repeated ACC report never starts a second
        // install.
        if (state != IGNITION_ACC || previousState == IGNITION_ACC) return;
        UpdateInfo info = NoticeConstants.fallback.cachedValue;
        File dir = UpdateManager.getDownloadDirectory();
        if (info == null || dir == null) return;
        // For example, version "2.1.0" looks for VelmeTra-v2.1.0.apk in the download directory.
        File apk = new File(dir, "VelmeTra-v" + info.version + ".apk");
        if (!UpdateManager.isFileMd5Matching(apk, info.md5)) return;
        // The set is public, static and cleared on every call, so rebuilding and reading it happen
        // under its own lock.
        synchronized (vinSuffixes) {
            vinSuffixes.clear();
            if (info.grayRelease) {
                for (String suffix : info.grayTag.split(",")) {
                    // For example, grayTag " ab12, ,cd34" gives {"AB12", "CD34"}. Blank entries
                    // are dropped.
                    if (!suffix.trim().isEmpty()) vinSuffixes.add(suffix.trim().toUpperCase());
                }
                String vin = DeviceInfoManager.getInstance(context).getVin().toUpperCase();
                // A VIN ending in "CD34" matches and goes on. If the set is empty, noneMatch is
                // true, so a gray release with no suffixes is never installed.
                if (vinSuffixes.stream().noneMatch(vin::endsWith)) {
                    AppLog.i(TAG, "Gray update not for this car: " + info.version);
                    return;
                }
            }
        }
        // All checks run before the flag is claimed, so a call that fails a check never holds it.
        if (!running.compareAndSet(false, true)) return;
        AppLog.i(TAG, "Ignition to ACC, silent update: " + info.version);
        // The task gets the application context rather than the caller's context.
        new Thread(new PackageInstallTask(context.getApplicationContext(), info, apk), "SilentUpdate").start();
    }
}
