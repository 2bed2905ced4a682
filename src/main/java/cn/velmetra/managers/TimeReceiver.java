package cn.velmetra.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorbeto.AppLog;

/**
 * Logs the received broadcast action, or "null" when no intent is passed.
 */
class TimeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("PresentationManager", "TimeReceiver onReceive: " + (intent != null ? intent.getAction() : "null"));
        throw null;
    }
}
