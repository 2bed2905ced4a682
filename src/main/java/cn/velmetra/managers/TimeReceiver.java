package cn.velmetra.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorbeto.AppLog;

/**
 * Logs the received broadcast action, or "null" when no intent is passed, and redraws the HUD
 * clock. PresentationManager registers it for the time tick and time changes while shown.
 */
class TimeReceiver extends BroadcastReceiver {
    private final PresentationManager presentation;

    TimeReceiver(PresentationManager presentation) {
        this.presentation = presentation;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("PresentationManager", "TimeReceiver onReceive: " + (intent != null ? intent.getAction() : "null"));
        presentation.refreshTimeNow();
    }
}
