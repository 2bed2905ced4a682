/*
 * Persists one HUD switch in ConfigManager, chosen by kind: lyric two-line, song centre alignment,
 * merged lyrics, lane centre alignment, traffic light centre alignment, or, for any other kind,
 * park-gear HUD mode automation. Most branches write a global key, save the layout for the current
 * mode, persist the properties, and then refresh views or notify HudManager. Flags on
 * HudController mark switch changes made by code, and the guarded branches ignore those callbacks.
 */
package app.hud.settings;

import android.widget.CompoundButton;

import app.lorbeto.AppLog;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;

public final class HudSettingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Values 0 to 4 select the listed settings; any other value is the park-mode switch.
     */
    public final int kind;
    public final HudController controller;

    public HudSettingCheckedListener(HudController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean flag) {
        HudController s = controller;
        switch (kind) {
            case 0:
                // Skipped while syncingLyric is set, so code that moves the switch with that flag
                // raised causes no write.
                if (!s.syncingLyric) {
                    ConfigManager.getInstance().setBoolean("hud_song_lyric_two_line_enabled",
                            flag);
                    boolean lk = flag;
                    // The same value is also stored under a key derived from the current mode.
                    ConfigManager.getInstance().setBoolean(
                            HudController.lyricTwoLineKey(s.currentMode), lk);
                    s.saveLayout(s.currentMode);
                    ConfigManager.getInstance().saveProperties();
                    HudManager.getInstance(s.activity).onLyricTwoLineSettingChanged();
                    s.refreshLyricViews();
                }
                break;
            case 1:
                s.getClass();
                ConfigManager.getInstance().setBoolean("hud_song_center_aligned", flag);
                boolean ck = flag;
                ConfigManager.getInstance().setBoolean(
                        HudController.centerAlignedKey(s.currentMode), ck);
                s.saveLayout(s.currentMode);
                ConfigManager.getInstance().saveProperties();
                s.refreshSongViews();
                HudManager.getInstance(s.activity).updateSongTextAlignment();
                break;
            case 2:
                if (!s.updatingMergeLyric) {
                    if (flag) {
                        // 开启时先复位开关，待确认后再生效
                        HudController cb = s;
                        // setChecked(false) calls this listener again; raising updatingMergeLyric
                        // around it turns that nested call into a no-op.
                        cb.updatingMergeLyric = true;
                        cb.mergeLyricSwitch.setChecked(false);
                        cb.updatingMergeLyric = false;
                        HudController callbackObj = s;
                        Runnable task =
                                new app.hud.settings.HudActionRunnable(callbackObj, 2);
                        // confirmMergeLyric receives a HudActionRunnable built with action 2.
                        s.confirmMergeLyric(task);
                    } else {
                            // Turning the switch off needs no confirmation and writes false at
                            // once to both the global and the per-mode key.
                            ConfigManager.getInstance().setBoolean(
                                    "hud_song_merge_lyric_enabled", false);
                            boolean msk = false;
                            ConfigManager.getInstance().setBoolean(
                                    HudController.mergeLyricKey(s.currentMode), msk);
                            s.saveLayout(s.currentMode);
                            ConfigManager.getInstance().saveProperties();
                            HudManager.getInstance(s.activity).onSongMergeLyricSettingChanged();
                    }
                }
                break;
            case 3:
                // Lane and traffic light alignment are kept as controller fields and stored only
                // under a global key, with no per-mode key.
                s.laneCenterAligned = flag;
                ConfigManager.getInstance().setBoolean("hud_lane_center_aligned", flag);
                s.saveLayout(s.currentMode);
                ConfigManager.getInstance().saveProperties();
                s.rebuildLanes();
                break;
            case 4:
                s.trafficLightCenterAligned = flag;
                ConfigManager.getInstance().setBoolean(
                        "hud_traffic_light_center_aligned", flag);
                s.saveLayout(s.currentMode);
                ConfigManager.getInstance().saveProperties();
                s.rebuildLanes();
                break;
            default:
                // Unlike the other branches, this one saves no layout; it persists the flag and
                // refreshes the park-mode section.
                if (!s.updatingParkMode) {
                    AppLog.log("HudSettings", "P档 HUD 模式自动化切换: " + flag);
                    ConfigManager instance =
                            ConfigManager.getInstance();
                    instance.setBoolean("scene_hud_park_mode_enabled", flag);
                    instance.saveProperties();
                    s.refreshParkMode();
                }
                break;
        }
    }
}
