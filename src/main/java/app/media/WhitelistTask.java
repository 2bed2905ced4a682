/*
 * A runnable bound to a listener and a package name that does one of three jobs, chosen by mode.
 * Modes 0 and 1 both probe notifications from the given package. Mode 2 switches off OLS sync key
 * handling and media keys and clears the audio-source manager's state. Any other mode re-reads the
 * active sessions, passes a non-empty list on, and then resets pendingRunnable. For modes 2 and
 * above, the package name only shows up in log text.
 */
package app.media;

import android.content.ComponentName;
import android.media.session.MediaController;

import app.lorbeto.AppLog;
import cn.velmetra.managers.GeelyOneOsAudioSourceManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.service.MediaNotificationListener;

import java.util.List;

/*
 *  - 0, 1: 探测指定包的通知
 *  - 2: onWhitelistSourceActivated
 *  - 其他: 重新评估活跃会话
 */
public final class WhitelistTask implements Runnable {

    public final MediaNotificationListener mListener;
    public final String pkg;
    public final int mode;
    public WhitelistTask(MediaNotificationListener listener, String pkg, int mode) { this.mListener = listener; this.pkg = pkg; this.mode = mode; }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                mListener.probeNotificationPackage(pkg);
                break;
            case 1:
                mListener.probeNotificationPackage(pkg);
                break;
            case 2: // onWhitelistSourceActivated
                // The listener flag is cleared first, then the key manager and the audio-source
                // manager are switched off in that order; nothing in this class turns them back
                // on.
                mListener.allowOlsSyncKeyHandler = false;
                KeyHandlerManager.getInstance(mListener.getApplicationContext()).setAllowMediaKeys(false);
                GeelyOneOsAudioSourceManager.getInstance().clear(mListener.getApplicationContext());
                AppLog.info("MediaNotificationListener", "onWhitelistSourceActivated: pkg=" + pkg + ", disabled OLS sync & media keys");
                break;
            default: // runDeferredSessionEvaluation
                if (mListener.mediaSessionManager != null) {
                    try {
                        ComponentName notificationComponent = new ComponentName(mListener,
                                MediaNotificationListener.class);
                        List<MediaController> controllers = mListener.mediaSessionManager
                                .getActiveSessions(notificationComponent);
                        if (controllers != null && !controllers.isEmpty()) {
                            AppLog.debug("MediaNotificationListener",
                                    "Deferred session re-evaluation (" + pkg + "), sessions cnt=" + controllers.size());
                            mListener.handleActiveSessions(controllers);
                        }
                    } catch (Throwable t) {
                        AppLog.debug("MediaNotificationListener",
                                "Deferred session re-evaluation (" + pkg + ") failed: " + t.getMessage());
                    } finally {
                        // pendingRunnable is reset whether the query succeeds, finds nothing or
                        // throws. It is not reset when mediaSessionManager is null, because this
                        // finally belongs to the inner try.
                        mListener.pendingRunnable = null;
                    }
                }
                break;
        }
    }
}
