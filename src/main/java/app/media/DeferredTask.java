/*
 * A runnable the media notification listener can schedule, with the mode chosen at construction
 * selecting the job. Mode 0 starts the vehicle core service in the foreground when it has no
 * instance or is not initialized, and then sends a push notice. Mode 1 starts session monitoring.
 * Mode 2 and every other mode query the active media sessions visible to the listener's
 * notification component and pass a non-empty list to handleActiveSessions. Only the default mode
 * resets pendingRunnable afterwards.
 */
package app.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;

import app.lorbeto.AppLog;
import app.lorbeto.PushClient;
import cn.velmetra.service.MediaNotificationListener;
import cn.velmetra.service.VehicleCoreService;

import java.util.List;

/**
 * MediaNotificationListener 的延迟任务，按 mode 分派。
 */
public final class DeferredTask implements Runnable {

    public final MediaNotificationListener mListener;
    public final int mode;
    public DeferredTask(MediaNotificationListener listener, int mode) { this.mListener = listener; this.mode = mode; }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // 若 VehicleCoreService 未运行则以前台服务方式启动
                try {
                    VehicleCoreService service = VehicleCoreService.instance;
                    // The service is started only when there is no instance or its initialized flag is
                    // false.
                    if (service == null || !service.initialized.get()) {
                        Context applicationContext = mListener.getApplicationContext();
                        AppLog.info("MediaNotificationListener", "Start VehicleCoreService");
                        Intent intent = new Intent(applicationContext, VehicleCoreService.class);
                        intent.putExtra("source", "MediaNotificationListener");
                        // The platform requires a service started this way to call startForeground
                        // soon after it starts; meeting that rule is up to the service itself.
                        applicationContext.startForegroundService(intent);
                        // The push is sent only on the start path, not when a running, initialized
                        // instance already exists.
                        PushClient.getInstance(applicationContext)
                                .sendIfEnabled("MediaNotificationListener",
                                        "MediaNotificationListener \u5df2\u542f\u52a8\u5e76\u521d\u59cb\u5316 VehicleCoreService");
                    }
                } catch (Throwable t) {
                    // A failure in either the start or the push is logged and swallowed, so run
                    // always returns normally.
                    AppLog.error("MediaNotificationListener",
                            "Failed to trigger AppInitializer from onListenerConnected", t);
                }
                break;
            case 1:
                mListener.startSessionMonitoring();
                break;
            case 2:
                // 重新评估当前活跃的媒体会话
                if (mListener.mediaSessionManager != null) {
                    try {
                        // getActiveSessions requires this component to be an enabled notification
                        // listener; an exception such as a SecurityException is caught below and
                        // only logged at debug level.
                        ComponentName notificationComponent = new ComponentName(mListener, MediaNotificationListener.class);
                        List<MediaController> controllers = mListener.mediaSessionManager.getActiveSessions(notificationComponent);
                        // A null or empty list is ignored, so the current media state is left
                        // untouched rather than cleared.
                        if (controllers != null && !controllers.isEmpty()) {
                            AppLog.debug("MediaNotificationListener", "Deferred session re-evaluation, sessions cnt=" + controllers.size());
                            mListener.handleActiveSessions(controllers);
                        }
                    } catch (Throwable t) {
                        AppLog.debug("MediaNotificationListener", "Deferred session re-evaluation failed: " + t.getMessage());
                    }
                }
                break;
            default:
                // 重新评估活跃会话，结束后清除挂起任务
                if (mListener.mediaSessionManager != null) {
                    try {
                        ComponentName notificationComponent = new ComponentName(mListener, MediaNotificationListener.class);
                        List<MediaController> controllers = mListener.mediaSessionManager.getActiveSessions(notificationComponent);
                        if (controllers != null && !controllers.isEmpty()) {
                            AppLog.debug("MediaNotificationListener", "Deferred re-eval (all null state), sessions cnt=" + controllers.size());
                            mListener.handleActiveSessions(controllers);
                        }
                    } catch (Throwable t) {
                        AppLog.debug("MediaNotificationListener", "Deferred re-eval (all null state) failed: " + t.getMessage());
                    } finally {
                        mListener.pendingRunnable = null;
                    }
                }
                break;
        }
    }
}
