/*
 * Binds the settings screen's switches, reset button and delay spinner to values stored in
 * ConfigManager. bind reads each saved setting, puts it on its view, and then attaches a listener
 * that receives this panel. Each view is looked up from root and skipped if absent, so a layout
 * missing a control still binds the rest. applyToggleState holds the rule for how the two
 * boot-launch switches enable and dim the return-home row and its delay spinner. bind applies it
 * once, and SwitchCheckedListener receives the same views for later changes. Turning on the
 * floating ball without overlay permission opens the system overlay settings through the host
 * launcher.
 */
package app.hud.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.PermissionManager;
import cn.velmetra.service.FloatingBallService;

import androidx.activity.result.ActivityResultLauncher;
import widgets.ItemSelectedListener;

public final class SettingsPanel {
    public final Activity activity;
    public final View root;
    /**
     * Launcher used to open the overlay permission settings page.
     */
    public final ActivityResultLauncher host;
    /**
     * While this flag is true, bind does not open the overlay settings page again, even when it
     * runs a second time.
     */
    public boolean overlayPromptShown;

    public SettingsPanel(MainActivity activity, View root, ActivityResultLauncher host) {
        this.activity = activity;
        this.root = root;
        this.host = host;
    }

    // The return-home row is dimmed unless boot launch is on; the delay spinner needs both switches on.
    public static void applyToggleState(android.widget.LinearLayout bootLayout, com.google.android.material.switchmaterial.SwitchMaterial bootSwitch, android.widget.LinearLayout delayLayout, com.google.android.material.switchmaterial.SwitchMaterial delaySwitch, android.widget.Spinner delaySpinner, boolean bootEnabled, boolean delayEnabled) {
        boolean delayRowEnabled = bootEnabled && delayEnabled;
        
        if (bootLayout != null) {
            // The boot layout and switch are reset to fully visible and enabled, so they never
            // keep a dimmed state.
            bootLayout.setAlpha(1.0f);
        }
        if (bootSwitch != null) {
            bootSwitch.setEnabled(true);
        }
        
        if (delayLayout != null) {
            // With boot launch off, the return-home row drops to 0.4 alpha and its switch is
            // disabled, even if that switch is still checked.
            delayLayout.setAlpha(bootEnabled ? 1.0f : 0.4f);
        }
        if (delaySwitch != null) {
            delaySwitch.setEnabled(bootEnabled);
        }
        
        if (delaySpinner != null) {
            // Example: with boot launch on and return-home off, the row stays at full alpha, but
            // the spinner is disabled at 0.5.
            delaySpinner.setEnabled(delayRowEnabled);
            delaySpinner.setAlpha(delayRowEnabled ? 1.0f : 0.5f);
        }
    }

    public final void bind() {
        View view = root;
        // With no root view, nothing is bound.
        if (view == null) {
            return;
        }
        com.google.android.material.switchmaterial.SwitchMaterial floatingTrafficLightSwitch = view.findViewById(R.id.switch_floating_traffic_light);
        if (floatingTrafficLightSwitch != null) {
            boolean enabled = ConfigManager.getInstance().getBoolean("floating_traffic_light_enabled", false);
            // The checked state is set before this listener is attached, so restoring the saved
            // value does not reach it.
            floatingTrafficLightSwitch.setChecked(enabled);
            floatingTrafficLightSwitch.setOnCheckedChangeListener(new FloatingBallSwitchListener(this, 1));
        }

        com.google.android.material.button.MaterialButton resetTrafficLightBtn = view.findViewById(R.id.btn_reset_traffic_light);
        if (resetTrafficLightBtn != null) {
            resetTrafficLightBtn.setOnClickListener(new ClickHandler(0, this));
        }

        com.google.android.material.switchmaterial.SwitchMaterial switch1 = view.findViewById(R.id.switch_floating_ball);
        Context context = activity;
        if (switch1 != null) {
            boolean enabled = ConfigManager.getInstance().getBoolean("floating_ball_enabled", false);
            switch1.setChecked(enabled);

            boolean hasOverlayPermission = PermissionManager.getInstance(context).canDrawOverlays();
            // When the saved value is on, the service starts only if overlay permission is
            // granted. Without permission, the overlay settings page for this package is launched
            // once. Nothing starts when the saved value is off.
            if (enabled && hasOverlayPermission) {
                context.startService(new Intent(context, FloatingBallService.class));
            } else if (enabled && !hasOverlayPermission && !overlayPromptShown) {
                overlayPromptShown = true;
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + context.getPackageName()));
                host.launch(intent);
            }

            switch1.setOnCheckedChangeListener(new FloatingBallSwitchListener(this, 0));
        }

        android.widget.LinearLayout bootLaunchMapOptionLayout = view.findViewById(R.id.option_boot_launch_map);
        android.widget.LinearLayout bootLaunchMapReturnHomeOptionLayout = view.findViewById(R.id.option_boot_launch_map_return_home);
        com.google.android.material.switchmaterial.SwitchMaterial bootLaunchMapSwitch = view.findViewById(R.id.switch_boot_launch_map);
        com.google.android.material.switchmaterial.SwitchMaterial bootLaunchMapReturnHomeSwitch = view.findViewById(R.id.switch_boot_launch_map_return_home);
        android.widget.Spinner bootLaunchMapReturnHomeDelaySpinner = view.findViewById(R.id.spinner_return_home_delay);

        boolean bootLaunchMapEnabled = ConfigManager.getInstance().getBoolean("boot_launch_map_enabled", false);
        boolean bootLaunchMapReturnHomeEnabled = ConfigManager.getInstance().getBoolean("boot_launch_map_return_home", false);
        // Defaults to 5 seconds, which maps to the first spinner entry.
        int bootLaunchMapDelaySec = ConfigManager.getInstance().getInt("boot_launch_map_return_home_delay_second", 5);

        if (bootLaunchMapSwitch != null) {
            bootLaunchMapSwitch.setChecked(bootLaunchMapEnabled);
        }
        if (bootLaunchMapReturnHomeSwitch != null) {
            bootLaunchMapReturnHomeSwitch.setChecked(bootLaunchMapReturnHomeEnabled);
        }

        if (bootLaunchMapReturnHomeDelaySpinner != null) {
            String[] delayOptions = context.getResources().getStringArray(R.array.return_home_delays);
            android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(context, android.R.layout.simple_spinner_item, delayOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            bootLaunchMapReturnHomeDelaySpinner.setAdapter(adapter);

            // Options are spaced 5 seconds apart, starting at 5.
            int index = bootLaunchMapDelaySec / 5 - 1;
            index = Math.max(0, Math.min(delayOptions.length - 1, index));
            // Passing false selects the entry without animating the change.
            bootLaunchMapReturnHomeDelaySpinner.setSelection(index, false);
            bootLaunchMapReturnHomeDelaySpinner.setOnItemSelectedListener(new ItemSelectedListener(2, this));
        }

        // Initial enablement comes from the saved values rather than from the switches; both were
        // just set to the same values.
        applyToggleState(bootLaunchMapOptionLayout, bootLaunchMapSwitch, bootLaunchMapReturnHomeOptionLayout, bootLaunchMapReturnHomeSwitch, bootLaunchMapReturnHomeDelaySpinner, bootLaunchMapEnabled, bootLaunchMapReturnHomeEnabled);

        if (bootLaunchMapSwitch != null) {
            // Both switch listeners get every boot-launch view, so either change can reapply the
            // same rule. Kind 0 is attached to the boot switch and kind 1 to the return-home
            // switch.
            bootLaunchMapSwitch.setOnCheckedChangeListener(new SwitchCheckedListener(this, bootLaunchMapOptionLayout, bootLaunchMapSwitch, bootLaunchMapReturnHomeOptionLayout, bootLaunchMapReturnHomeSwitch, bootLaunchMapReturnHomeDelaySpinner, 0));
        }

        if (bootLaunchMapReturnHomeSwitch != null) {
            bootLaunchMapReturnHomeSwitch.setOnCheckedChangeListener(new SwitchCheckedListener(this, bootLaunchMapOptionLayout, bootLaunchMapSwitch, bootLaunchMapReturnHomeOptionLayout, bootLaunchMapReturnHomeSwitch, bootLaunchMapReturnHomeDelaySpinner, 1));
        }
    }
}
