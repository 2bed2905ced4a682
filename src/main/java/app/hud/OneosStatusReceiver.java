/*
 * Forwards status broadcasts to MainActivity, with one action per instance chosen by mode. Mode 1
 * passes the is_connected extra to the media key indicator, and the default mode passes
 * is_source_listener_active to the source indicator. Each of these ignores intents that carry
 * another action.
 */
package app.hud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.velmetra.activity.MainActivity;

public final class OneosStatusReceiver extends BroadcastReceiver {
    public final int mode;
    public final MainActivity localActivity;

    public OneosStatusReceiver(MainActivity localActivity, int mode) {
        this.mode = mode;
        this.localActivity = localActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0: {
                // 日夜状态广播目前不做处理
                "cn.velmetra.ACTION_DAY_NIGHT_STATUS".equals(intent.getAction());
                return;
            }
            case 1: {
                if ("cn.velmetra.ACTION_ONEOS_STATUS".equals(intent.getAction())) {
                    // A missing extra counts as false here and in the default branch.
                    boolean isConnected = intent.getBooleanExtra("is_connected", false);
                    localActivity.updateMediaKeyIndicator(isConnected);
                }
                return;
            }
            default: {
                if ("cn.velmetra.ACTION_ONEOS_SOURCE_LISTENER_STATUS".equals(intent.getAction())) {
                    boolean isListening = intent.getBooleanExtra("is_source_listener_active", false);
                    localActivity.updateSourceIndicator(isListening);
                }
                return;
            }
        }
    }
}
