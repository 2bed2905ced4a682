/*
 * Dispatches switch changes by kind. Kind 0 stores and applies automatic gear hiding, and kind 1
 * mirrors the checked state onto a button's enabled state. Kind 2 stores cluster media sync, shows
 * a message and broadcasts a change intent. Any other kind forwards to a Chip's internal listener.
 * The payload's type must match the kind, since each branch casts it.
 */
package app.hud.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CompoundButton;

import app.lorbeto.AppLog;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;

import com.google.android.material.chip.Chip;

/**
 * 开关监听器 - CompoundButton.OnCheckedChangeListener
 */
public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    /**
     * A HudManager, Button, SteeringSettingsController or Chip, depending on kind.
     */
    public final Object payload;

    public SettingSwitchListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        int k = kind;
        Object obj = payload;
        switch (k) {
            case 0:
                HudManager s = (HudManager) obj;
                AppLog.log("HudSettings", "自动隐藏档位切换: " + checked);
                // The setting is persisted before it is applied to the HUD manager.
                ConfigManager.getInstance().setBoolean("hud_auto_hide_gear", checked);
                ConfigManager.getInstance().saveProperties();
                s.setAutoHideGearEnabled(checked);
                break;
            case 1:
                ((Button) obj).setEnabled(checked);
                break;
            case 2:
                SteeringSettingsController s2 = (SteeringSettingsController) obj;
                s2.getClass();
                cn.velmetra.managers.ConfigManager.getInstance().setBoolean(
                        "cluster_media_sync_enabled", checked);
                cn.velmetra.managers.ConfigManager.getInstance().saveProperties();
                String msg = checked ? "仪表盘媒体同步已启用" : "仪表盘媒体同步已禁用";
                Context ctx = s2.activity;
                app.lorbeto.AppLog.showMessage(ctx, msg);
                // A failing broadcast is swallowed, so the stored setting and the shown message
                // stand even if the intent cannot be sent.
                try {
                    ctx.sendBroadcast(
                            new Intent("cn.velmetra.ACTION_ACTIVATION_CHANGED"));
                } catch (Exception e) {
                }
                break;
            default:
                // Forwards to the chip's own listener, only when it is not null.
                Chip chip = (Chip) obj;
                CompoundButton.OnCheckedChangeListener l = chip.onCheckedChangeListenerInternal;
                if (l != null) {
                    l.onCheckedChanged(buttonView, checked);
                }
                break;
        }
    }

}
