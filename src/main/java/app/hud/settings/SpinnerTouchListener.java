/*
 * Lets a touch on a trigger's spinner open the custom action dialog through showActionPicker, as
 * ActionRowClickListener does for clicks on the row.
 */
package app.hud.settings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.lorbeto.AppLog;

public final class SpinnerTouchListener implements View.OnTouchListener {
    public final SteeringSettingsController owner;
    public final int trigger;
    public final String[] actionNames;
    public final Spinner spinner;
    public final TextView label;
    public final ImageView icon;

    public SpinnerTouchListener(SteeringSettingsController owner, int trigger, String[] actionNames,
                                Spinner spinner, TextView label, ImageView icon) {
        this.owner = owner;
        this.trigger = trigger;
        this.actionNames = actionNames;
        this.spinner = spinner;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        SteeringSettingsController controller = this.owner;
        String[] actionNames = this.actionNames;
        Spinner spinner = this.spinner;
        TextView label = this.label;
        ImageView icon = this.icon;
        controller.getClass();
        // Only ACTION_UP is handled, so the dialog opens once per tap and not on down or move.
        if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
            // A disabled spinner gets no dialog, yet its release is still consumed below.
            if (!v.isEnabled()) {
                AppLog.debug("SteeringSettingsController", "spinner touched but disabled, ignoring");
            } else {
                int trigger = this.trigger;
                AppLog.debug("SteeringSettingsController", "spinner touched (ACTION_UP), showing action dialog for trigger=" + trigger);
                try {
                    // Errors from the dialog setup are logged here, so they do not escape the
                    // touch dispatch.
                    controller.showActionPicker(actionNames, trigger, spinner, label, icon);
                } catch (Throwable t) {
                    AppLog.error("SteeringSettingsController", "spinner touch handler failed", t);
                }
            }
            // Returning true consumes the release, so the spinner's own touch handling does not
            // see it; down and move events, and a null event, return false and reach the spinner
            // as usual.
            return true;
        }
        return false;
    }
}
