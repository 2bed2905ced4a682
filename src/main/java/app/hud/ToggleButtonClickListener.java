/*
 * Toggles settings from a MaterialButton, casting target to a different type for each actionId. Id
 * 0 expects MainActivity and flips day and night mode. Id 1 expects HomeStatusController and flips
 * the HUD light-green background, and other ids expect SettingsStore and cycle a simulated turn
 * signal. A target of the wrong type throws ClassCastException, and each branch updates the button
 * to show the new state.
 */
package app.hud;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.view.View;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;

import com.google.android.material.button.MaterialButton;

import app.lorbeto.AppLog;
import app.lorbeto.SettingsStore;
import app.lorbeto.TurnSignalBlinker;
import app.hud.settings.HomeStatusController;

public final class ToggleButtonClickListener implements View.OnClickListener {
    public final int actionId;
    public final Object target;
    public final MaterialButton button;

    public ToggleButtonClickListener(Object target, MaterialButton button, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        int actionId = this.actionId;
        MaterialButton button = this.button;
        Object target = this.target;
        switch (actionId) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // uiMode & 48 keeps only the night bits, and 32 means night is on. If it is night
                // now this asks for mode 1 (night off), otherwise mode 2 (night on).
                int n = (activity.getResources().getConfiguration().uiMode & 48) == 32 ? 1 : 2;
                UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
                if (uiModeManager != null) {
                    uiModeManager.setNightMode(n);
                }
                // The icon follows the configuration as read at this point: the day icon when it
                // reports night, the night icon otherwise.
                button.setIconResource(((activity.getResources().getConfiguration().uiMode & 48) == 32) ? R.drawable.ic_action_theme_day : R.drawable.ic_action_theme_night);
                return;
            case 1:
                HomeStatusController controller = (HomeStatusController) target;
                controller.getClass();
                // Read, negate, write and save run in that order, so the stored value matches what
                // is sent to HudManager. The default of false means the first click turns the
                // background on.
                boolean newState = !ConfigManager.getInstance().getBoolean("hud_green_bg_enabled", false);
                ConfigManager.getInstance().setBoolean("hud_green_bg_enabled", newState);
                ConfigManager.getInstance().saveProperties();

                final Activity act = controller.activity;
                HudManager.getInstance(act).setHudGreenBgEnabled(newState);

                // The icon, the label and the toast all use newState, so they agree with the saved
                // value.
                button.setIconResource(newState ? R.drawable.ic_action_power_on : R.drawable.ic_action_power_off);
                button.setText(newState ? "HUD浅绿(开)" : "HUD浅绿(关)");

                AppLog.showToast(act, newState ? "HUD 浅绿底色已开启" : "HUD 浅绿底色已关闭");
                return;
            default:
                SettingsStore settingsStore = (SettingsStore) target;
                // Cycles 0→1→2→3→0; mode 3 gives (3 + 1) % 4 = 0. Mode 0 is off, 1 is left, 2 is
                // right and 3 is both.
                int mode = (settingsStore.mode + 1) % 4;
                settingsStore.mode = mode;
                SettingsStore.setModeIcon(button, mode);

                int finalMode = settingsStore.mode;
                // Stops any running blinker before acting on the new mode, so two blinkers never
                // post to the handler at the same time.
                settingsStore.blinking = false;
                if (settingsStore.blinker != null) {
                    settingsStore.handler.removeCallbacks(settingsStore.blinker);
                    settingsStore.blinker = null;
                }

                Context context = settingsStore.context;
                if (finalMode == 0) {
                    // For off, updateTurnSignal is called once with true and once with false as
                    // the first argument, both times with false as the second, to clear both
                    // sides.
                    HudManager.getInstance(context).updateTurnSignal(true, false);
                    HudManager.getInstance(context).updateTurnSignal(false, false);
                    AppLog.showToast(context, "转向灯已关闭");
                } else {
                    settingsStore.blinking = true;
                    boolean isL = false;
                    boolean isD = false;
                    if (finalMode == 1) {
                        isL = true;
                    }
                    if (finalMode == 3) {
                        isD = true;
                    }
                    // Mode 2 leaves both flags false and so gets the right-turn label. Mode 3 sets
                    // isD, which takes precedence in the label.
                    String dirStr = isD ? "双闪" : (isL ? "左转" : "右转");
                    AppLog.showToast(context, "模拟" + dirStr + "灯闪烁");
                    AppLog.log("SimulateFunction", "Simulating Turn Signal: " + dirStr);
                    settingsStore.blinker = new TurnSignalBlinker(settingsStore, isD, isL);
                    // The new blinker is stored before it is posted, so the next click can remove
                    // its callbacks.
                    settingsStore.handler.post(settingsStore.blinker);
                }
                return;
        }
    }
}
