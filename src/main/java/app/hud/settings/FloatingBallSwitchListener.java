/*
 * Reacts to one of two settings switches, picked by the action code given at construction: code 0
 * drives the floating ball, and any other code drives the floating traffic light. In both cases
 * the new checked state is written to ConfigManager and saved first. The matching feature is then
 * started or stopped through the owning SettingsPanel's activity. Turning the ball on without
 * overlay permission sends the user to the system overlay-permission screen through the panel's
 * host, and rolls the switch and the saved flag back to off.
 */
package app.hud.settings;

import android.content.Context;
import android.widget.CompoundButton;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.PermissionManager;

import app.lorbeto.AppLog;

public final class FloatingBallSwitchListener implements CompoundButton.OnCheckedChangeListener {
        public final int action;
        public final SettingsPanel owner;
        public FloatingBallSwitchListener(SettingsPanel owner, int action) {
            this.action = action;
            this.owner = owner;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int action = this.action;
            SettingsPanel settingsPanel = this.owner;
            switch (action) {
                // Ball: the flag is saved before the permission check, so a refused check has to
                // overwrite it with false again below.
                case 0: {
            ConfigManager.getInstance().setBoolean("floating_ball_enabled", isChecked);
            ConfigManager.getInstance().saveProperties();

            Context ctx = settingsPanel.activity;
            if (isChecked) {
                // Check overlay permission before starting service
                PermissionManager pm = PermissionManager.getInstance(ctx);
                if (!pm.canDrawOverlays()) {
                    // Request overlay permission
                    android.content.Intent intent = new android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + ctx.getPackageName())
                    );
                    settingsPanel.host.launch(intent);
                    // Revert switch state
                    buttonView.setChecked(false);
                    ConfigManager.getInstance().setBoolean("floating_ball_enabled", false);
                    ConfigManager.getInstance().saveProperties();
                    AppLog.toast(ctx, "请先授予悬浮窗权限");
                } else {
                    android.content.Intent serviceIntent = new android.content.Intent(ctx, cn.velmetra.service.FloatingBallService.class);
                    ctx.startService(serviceIntent);
                }
            } else {
                android.content.Intent serviceIntent = new android.content.Intent(ctx, cn.velmetra.service.FloatingBallService.class);
                ctx.stopService(serviceIntent);
            }
                    break;
                }
                // Every action other than 0 lands here, so the traffic-light controller is toggled
                // directly with no permission check.
                default: {
            ConfigManager.getInstance().setBoolean("floating_traffic_light_enabled", isChecked);
            ConfigManager.getInstance().saveProperties();
            cn.velmetra.managers.FloatingTrafficLightController.getInstance(settingsPanel.activity).setEnabled(isChecked);
                    break;
                }
            }
        }
    }
