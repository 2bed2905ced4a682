/*
 * Opens the installed-app picker for a trigger when the delayed post from the action dialog fires.
 * It builds an AppPickCallback with the same trigger, prior action and views, wraps it in an
 * AppPickerDialog, and passes that dialog to AppLaunchManager.loadInstalledAppsAsync.
 */
package app.hud.settings;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.picker.AppContext;
import app.picker.AppPickerDialog;

import cn.velmetra.managers.AppLaunchManager;

public final class AppPickerRunnable implements Runnable {
    public final SteeringSettingsController owner;
    public final int trigger;
    /**
     * Action held before open-app was chosen, passed on only so that a cancelled pick can hand it
     * back.
     */
    public final int previousAction;
    public final Spinner spinner;
    public final TextView label;
    public final ImageView icon;

    /**
     * Arguments come in the same order as AppPickCallback's constructor, and run forwards them to
     * it unchanged.
     */
    public AppPickerRunnable(int trigger, int previousAction, ImageView icon, Spinner spinner,
                             TextView label, SteeringSettingsController owner) {
        this.owner = owner;
        this.trigger = trigger;
        this.previousAction = previousAction;
        this.spinner = spinner;
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final void run() {
        SteeringSettingsController controller = this.owner;
        int trigger = this.trigger;
        int previousAction = this.previousAction;
        Spinner spinner = this.spinner;
        TextView label = this.label;
        ImageView icon = this.icon;
        controller.getClass();
        AppLog.debug("SteeringSettingsController", "showing app picker for trigger=" + trigger);
        Activity activity = controller.activity;
        AppContext.getInstance(activity);
        AppLaunchManager.loadInstalledAppsAsync(activity, new AppPickerDialog(activity, new AppPickCallback(trigger, previousAction, icon, spinner, label, controller)));
    }
}
