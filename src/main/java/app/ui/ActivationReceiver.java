package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.hud.settings.SteeringSettingsController;

/** kind 1: the steering page follows the activation state (ACTION_ACTIVATION_CHANGED). */
public final class ActivationReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public ActivationReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 1) {
            ((SteeringSettingsController) target).updateAdvancedEnabledState();
        }
    }
}
