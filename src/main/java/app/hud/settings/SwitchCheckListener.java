/*
 * Saves the whole push configuration on every change of a settings switch. Kind 0 also shows the
 * details container when checked and removes it from the layout when unchecked; every other kind
 * only saves.
 */
package app.hud.settings;

import android.view.View;
import android.widget.CompoundButton;

public final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final PushSettingsBinder settings;

    public SwitchCheckListener(PushSettingsBinder settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int i = kind;
        PushSettingsBinder wechatNotificationManager = settings;
        switch (i) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the hidden container takes up no space.
            case 0:
                ((View) wechatNotificationManager.detailsContainer).setVisibility(isChecked ? 0 : 8);
                wechatNotificationManager.saveConfig();
                break;
            case 1:
                wechatNotificationManager.saveConfig();
                break;
            case 2:
                wechatNotificationManager.saveConfig();
                break;
            case 3:
                wechatNotificationManager.saveConfig();
                break;
            default:
                wechatNotificationManager.saveConfig();
                break;
        }
    }
}
