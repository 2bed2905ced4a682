/*
 * Opens the action dialog for one trigger when its settings row is clicked. It passes the captured
 * spinner, label and icon to showActionPicker, so the chosen action can update them.
 */
package app.hud.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.lorbeto.AppLog;

public final class ActionRowClickListener implements View.OnClickListener {
    public final SteeringSettingsController owner;
    public final int trigger;
    /**
     * Names offered as the dialog's choices, passed through unchanged.
     */
    public final String[] actionNames;
    public final Spinner spinner;
    public final TextView label;
    public final ImageView icon;

    public ActionRowClickListener(SteeringSettingsController owner, int trigger, String[] actionNames,
                                  Spinner spinner, TextView label, ImageView icon) {
        this.owner = owner;
        this.trigger = trigger;
        this.actionNames = actionNames;
        this.spinner = spinner;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final void onClick(View v) {
        SteeringSettingsController controller = this.owner;
        String[] actionNames = this.actionNames;
        Spinner spinner = this.spinner;
        TextView label = this.label;
        ImageView icon = this.icon;
        controller.getClass();
        // When the row is disabled the click is only logged and no dialog opens.
        if (!v.isEnabled()) {
            AppLog.debug("SteeringSettingsController", "action row clicked but disabled, ignoring");
            return;
        }
        int trigger = this.trigger;
        AppLog.debug("SteeringSettingsController", "action row clicked, showing action dialog for trigger=" + trigger);
        // The trigger is read only after the enabled check, then goes to the controller unchanged
        // along with the views.
        controller.showActionPicker(actionNames, trigger, spinner, label, icon);
    }
}
