/*
 * Steers the Flyme media bridge from OneOS audio source changes. When the resolved source is the
 * Flyme music package, it starts the bridge and queues a source activation. Any other source
 * queues a task carrying that package instead. On an emulator, neither happens.
 */
package app.media;

import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import app.ui.TaskRunnable;

import cn.velmetra.managers.GeelyOneOsAudioSourceManager;

public final class AudioSourceListener implements GeelyOneOsAudioSourceManager.OnAudioSourceChangedListener {
    public final FlymeMediaBridge bridge;
    public AudioSourceListener(FlymeMediaBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onAudioSourceChanged(String foregroundPackageName, int focusedAppCount, int focusedNonMinimizedAppCount) {
        FlymeMediaBridge bridge = this.bridge;
        String currentAppSourcePackageName = GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName();
        // The manager's current source wins. The package passed in the callback is used only when
        // that value is null or empty.
        String resolvedSource = TextUtils.isEmpty(currentAppSourcePackageName) ? foregroundPackageName : currentAppSourcePackageName;
        AppLog.info("FlymeMediaBridge", "OneOS audio source changed for FlymeBridge: pkg=" + resolvedSource);
        if ("com.flyme.auto.music".equals(resolvedSource)) {
            if (!HudLayouts.isEmulator()) {
                // start() returns at once once its thread exists, so repeated changes create no
                // extra threads. post() drops the task while the handler is unset.
                bridge.start();
                bridge.post(new SourceActivationTask(bridge, 1));
            }
        } else {
            if (!HudLayouts.isEmulator()) {
                bridge.post(new TaskRunnable(bridge, 12, resolvedSource));
            }
        }
    }
}
