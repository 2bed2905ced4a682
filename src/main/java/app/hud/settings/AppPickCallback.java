/*
 * Receives the app picker's result for one trigger. A chosen app has its package saved under the
 * trigger's package key, and its name and icon are shown in the row. A null result counts as a
 * cancel and goes to the controller with the action held before open-app was chosen.
 */
package app.hud.settings;

import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.picker.AppContext;
import app.picker.AppPickListener;

import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.managers.ConfigManager;

public final class AppPickCallback implements AppPickListener {
    public final SteeringSettingsController owner;
    public final int trigger;
    public final TextView label;
    public final ImageView icon;
    /**
     * Action stored before open-app was selected; it is used only when the pick is cancelled.
     */
    public final int previousAction;
    public final Spinner spinner;

    public AppPickCallback(int trigger, int previousAction, ImageView icon, Spinner spinner,
                           TextView label, SteeringSettingsController owner) {
        this.owner = owner;
        this.trigger = trigger;
        this.label = label;
        this.icon = icon;
        this.previousAction = previousAction;
        this.spinner = spinner;
    }

    public final void onAppPicked(AppLaunchManager.AppInfo appInfo) {
        SteeringSettingsController controller = this.owner;
        int trigger = this.trigger;
        TextView label = this.label;
        ImageView icon = this.icon;
        int previousAction = this.previousAction;
        Spinner spinner = this.spinner;
        controller.getClass();
        try {
            AppLog.debug("SteeringSettingsController", "app picker returned for trigger=" + trigger + " appInfo=" + (appInfo == null ? "null" : appInfo.packageName));
            if (appInfo != null) {
                String appName = appInfo.label;
                String pkg = appInfo.packageName;
                AppContext.getInstance(controller.activity);
                ConfigManager config = ConfigManager.getInstance();
                // Only the package is written here, because action code 3 was already stored when
                // open-app was chosen in the action dialog; for trigger 2 the key is
                // "steering_pkg_2".
                config.setString("steering_pkg_" + trigger, pkg);
                ConfigManager config2 = ConfigManager.getInstance();
                config2.saveProperties();
                if (label != null) {
                    // Falls back to the package name when the app has no name
                    label.setText(appName == null || appName.isEmpty() ? pkg : appName);
                }
                // Icon loading gets the package and both views, and the return keeps the cancel
                // path from also running after a pick.
                controller.loadAppIcon(pkg, label, icon);
                return;
            }
            int prev = previousAction;
            // A null appInfo means no app was chosen, so the controller gets the prior action
            // along with the spinner and package views.
            controller.onAppPickerCancelled(trigger, prev, spinner, label, icon);
        } catch (Exception e) {
            // Only Exception is caught here, and it is logged rather than rethrown to the picker.
            AppLog.error("SteeringSettingsController", "Failed to handle app pick (dialog)", e);
        }
    }
}
