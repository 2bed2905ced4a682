/*
 * Receives broadcasts for the media notification listener and branches on a mode fixed at
 * construction. Mode 0 refreshes the listener's cluster sync state on every broadcast, and asks
 * the card adapter manager to ensure installation only when the intent carries the activated extra
 * set to true. Any other mode reacts only to the media rebroadcast-request action, posting work
 * onto the listener's handler instead of running it on the receiver's thread.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.lorbeto.AppLog;
import cn.velmetra.managers.update.CardAdapterEnsureManager;
import cn.velmetra.service.MediaNotificationListener;

/**
 * mode 0：处理卡片适配激活广播；其他 mode：处理媒体信息重新广播请求。
 */
public final class ActivationReceiver extends BroadcastReceiver {

    public final MediaNotificationListener mListener;
    public int mode;
    public ActivationReceiver(MediaNotificationListener listener, int mode) { this.mListener = listener; this.mode = mode; }
    /**
     * The one-argument form picks mode 1, which falls through to the default rebroadcast branch.
     */
    public ActivationReceiver(MediaNotificationListener listener) { this(listener, 1); }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                mListener.refreshClusterSyncState("activation_broadcast");
                boolean hasActivatedExtra = intent != null && intent.hasExtra("extra_activated");
                // A missing extra and an explicit false both leave activated false, so
                // ensureInstalled runs only for an explicit true.
                boolean activated = hasActivatedExtra && intent.getBooleanExtra("extra_activated", false);
                AppLog.debug("MediaNotificationListener",
                        "Card adapter activation broadcast check: hasActivatedExtra=" + hasActivatedExtra
                                + ", activatedExtra=" + activated);
                if (activated) {
                    AppLog.info("MediaNotificationListener", "Trigger card adapter ensure: source=mnl_activation_changed");
                    CardAdapterEnsureManager.ensureInstalled(mListener.getApplicationContext(), "mnl_activation_changed");
                }
                break;
            default:
                String action = intent != null ? intent.getAction() : null;
                if ("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST".equals(action)) {
                    AppLog.info("MediaNotificationListener", "Received Re-Broadcast Request");
                    Handler handler = mListener.handler;
                    // With no handler the rebroadcast request is dropped without any log.
                    if (handler != null) {
                        handler.post(new androidx.activity.d_2(14, this));
                    }
                }
                break;
        }
    }
}
