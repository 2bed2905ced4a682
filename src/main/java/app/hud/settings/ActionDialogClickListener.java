/*
 * Applies a choice made in the steering action dialog: it closes the dialog, maps the chosen row
 * to an action code, stores that code under the trigger's config key and saves it. Code 3 is the
 * open-app action, which keeps the package views and schedules an AppPickerRunnable. Any other
 * code hides those views. The action held before the change goes with the runnable, so a cancelled
 * pick can hand it back.
 */
package app.hud.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.picker.AppContext;
import app.ui.AppDialog;

import cn.velmetra.managers.ConfigManager;

public final class ActionDialogClickListener implements View.OnClickListener {
    public final SteeringSettingsController owner;
    /**
     * Only element 0 is read, and only at click time, so the array can hold a dialog stored after
     * this listener was built; a null entry skips the dismiss.
     */
    public final AppDialog[] dialogs;
    /**
     * Row chosen in the dialog, also used as the spinner position.
     */
    public final int which;
    public final int trigger;
    public final Spinner spinner;
    public final TextView label;
    public final ImageView icon;

    public ActionDialogClickListener(SteeringSettingsController owner, AppDialog[] dialogs,
                                     int which, int trigger, Spinner spinner,
                                     TextView label, ImageView icon) {
        this.owner = owner;
        this.dialogs = dialogs;
        this.which = which;
        this.trigger = trigger;
        this.spinner = spinner;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final void onClick(View v) {
        SteeringSettingsController controller = this.owner;
        AppDialog[] dialogs = this.dialogs;
        int which = this.which;
        int trigger = this.trigger;
        Spinner spinner = this.spinner;
        TextView label = this.label;
        ImageView icon = this.icon;
        controller.getClass();
        AppDialog dlg = dialogs[0];
        if (dlg != null) {
            dlg.dismiss();
        }
        Activity activity = controller.activity;
        AppLog.debug("SteeringSettingsController", "action dialog selected which=" + which + " for trigger=" + trigger);
        try {
            int newAction;
            // Rows 1 to 3 keep their number as the action; any other value, such as 0, -1 or 7,
            // becomes action 0.
            if (which == 1) {
                newAction = 1;
            } else if (which == 2) {
                newAction = 2;
            } else if (which == 3) {
                newAction = 3;
            } else {
                newAction = 0;
            }
            AppContext.getInstance(activity);
            ConfigManager config = ConfigManager.getInstance();
            // Read before the write so the prior action, default 0, can go to the picker; for
            // trigger 4 the key is "steering_action_4".
            int oldAction = config.getInt("steering_action_" + trigger, 0);
            AppContext.getInstance(activity);
            ConfigManager config2 = ConfigManager.getInstance();
            config2.setInt("steering_action_" + trigger, newAction);
            ConfigManager config3 = ConfigManager.getInstance();
            // If an error is thrown after setInt and before this save, the new value stays in
            // memory only, and the catch just logs it.
            config3.saveProperties();
            spinner.setSelection(which, false);
            if (newAction == 3) {
                AppLog.debug("SteeringSettingsController", "selected OPEN_APP, scheduling picker for trigger=" + trigger);
                controller.refreshTriggerDisplay(trigger, label, icon);
                int previousAction = oldAction;
                // The picker runs 120 ms later from the spinner's queue, after this click has
                // returned.
                spinner.postDelayed(new AppPickerRunnable(trigger, previousAction, icon, spinner, label, controller), 120L);
            } else {
                AppLog.debug("SteeringSettingsController", "selected non-OPEN_APP action=" + newAction + " for trigger=" + trigger + "; hiding pkg views");
                if (label != null) {
                    // INVISIBLE hides the package name and icon but keeps their layout space.
                    label.setVisibility(View.INVISIBLE);
                }
                if (icon != null) {
                    icon.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Throwable t) {
            AppLog.error("SteeringSettingsController", "action dialog selection failed", t);
        }
    }
}
