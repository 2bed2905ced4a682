/*
 * Handles three kinds of switch. Kind 0 saves the boot-launch-map flag and kind 1 saves the
 * return-home flag; both then pass the current states of both switches to
 * SettingsPanel.applyToggleState so the dependent views update together. The HUD constructor
 * always uses kind 2, which turns the HUD on or off through HudManager, records "switch_hud",
 * shows or hides HUD-dependent views and calls the HudController refresh methods. The fields are
 * untyped slots whose meaning depends on the constructor that filled them, and each branch casts
 * them back.
 */
package app.hud.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.lorbeto.AppLog;

public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public final int kind;
        public final Object target;
        public final Object payload;
        public final View panel;
        public final View secondaryPanel;
        public final View extraPanel;
        public final SwitchMaterial switchView;
        /**
         * Only kinds 0 and 1 fit this constructor, because any other value reaches the default
         * branch, which casts target to HudController. The sync switch is stored in switchView,
         * the sync container in panel, the return-home switch in secondaryPanel and the mode
         * spinner in extraPanel.
         */
        public SwitchCheckedListener(SettingsPanel host, LinearLayout child, SwitchMaterial syncSwitch, LinearLayout syncContainer, SwitchMaterial returnHomeSwitch, Spinner returnHomeMode, int kind) {
            this.kind = kind;
            this.target = host;
            this.payload = child;
            this.switchView = syncSwitch;
            this.panel = syncContainer;
            this.secondaryPanel = returnHomeSwitch;
            this.extraPanel = returnHomeMode;
        }
        public SwitchCheckedListener(HudController host, HudManager hudManager, View panel, View secondaryPanel, View extraPanel, SwitchMaterial switchView) {
    this.kind = 2;
        this.target = host;
        this.payload = hudManager;
        this.panel = panel;
        this.secondaryPanel = secondaryPanel;
        this.extraPanel = extraPanel;
            this.switchView = switchView;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (kind) {
                case 0: {
                    SettingsPanel host = (SettingsPanel) this.target;
                    LinearLayout child = (LinearLayout) this.payload;
                    LinearLayout syncContainer = (LinearLayout) this.panel;
                    SwitchMaterial returnHomeSwitch = (SwitchMaterial) this.secondaryPanel;
                    Spinner returnHomeMode = (Spinner) this.extraPanel;
                    ConfigManager.getInstance().setBoolean("boot_launch_map_enabled", isChecked);
                    ConfigManager.getInstance().saveProperties();
                    // The other switch's state is read at the moment of the change, so
                    // applyToggleState always receives both flags; a missing return-home switch
                    // counts as off.
                    boolean returnHome = returnHomeSwitch != null && returnHomeSwitch.isChecked();
                    SettingsPanel.applyToggleState(child, switchView, syncContainer, returnHomeSwitch, returnHomeMode, isChecked, returnHome);
                    break;
                }
                case 1: {
                    SettingsPanel host = (SettingsPanel) this.target;
                    LinearLayout child = (LinearLayout) this.payload;
                    LinearLayout syncContainer = (LinearLayout) this.panel;
                    SwitchMaterial returnHomeSwitch = (SwitchMaterial) this.secondaryPanel;
                    Spinner returnHomeMode = (Spinner) this.extraPanel;
                    ConfigManager.getInstance().setBoolean("boot_launch_map_return_home", isChecked);
                    ConfigManager.getInstance().saveProperties();
                    SwitchMaterial syncSwitch = switchView;
                    boolean syncEnabled = syncSwitch != null && syncSwitch.isChecked();
                    SettingsPanel.applyToggleState(child, syncSwitch, syncContainer, returnHomeSwitch, returnHomeMode, syncEnabled, isChecked);
                    // Only the return-home switch shows a toast confirming the change.
                    String msg = isChecked ? "已启用返回桌面" : "已关闭返回桌面";
                    AppLog.toast(host.activity, msg);
                    break;
                }
                default: {
                    HudController host = (HudController) this.target;
                    HudManager hudManager = (HudManager) this.payload;
                    AppLog.info("MainActivity", "HUD开关切换: " + isChecked);
                    hudManager.setHudEnabled(isChecked);
                    ConfigManager.getInstance().setBoolean("switch_hud", isChecked);
                    // panel, extraPanel and switchView follow the HUD state, while secondaryPanel
                    // is made visible either way.
                    if (panel != null) {
                        panel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    if (secondaryPanel != null) {
                        secondaryPanel.setVisibility(View.VISIBLE);
                    }
                    if (extraPanel != null) {
                        extraPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    if (switchView != null) {
                        switchView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                    host.refreshModeButtons();
                    host.refreshLayoutVisibility();
                    host.refreshHudPreview();
                    host.refreshSongSettings();
                    host.updateButtons();
                    // Turning the HUD off also unchecks switchView and turns preview mode off in
                    // both HudManager and the traffic-light controller, after the refresh calls
                    // have run.
                    if (!isChecked && switchView != null) {
                        switchView.setChecked(false);
                        hudManager.setPreviewMode(false);
                        FloatingTrafficLightController.getInstance(host.activity).setPreviewMode(false);
                    }
                    break;
                }
            }
        }
    }
