/*
 * Serves two click actions chosen by mode and reuses its four Serializable/Object fields for
 * different types in each mode. Mode 0 opens the notice dialog and attaches an ActionRunnable in
 * mode 0 as the action of its second button, so the dismissal work happens only when that button
 * is pressed. The other mode builds the list of checked layout ids and filters the imported
 * key/value map by the layout each key belongs to. It then writes each kept value to ConfigManager
 * as a string, boolean or int, saves, and reloads the HudController's mode and options from config
 * before calling its refresh methods.
 */
package app.hud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;

import app.ui.ActivityHolder;

import app.hud.settings.HudController;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按 mode 区分的点击监听器：
 * <ul>
 *   <li>0 — 显示公告对话框，点击"不再显示"时记录已关闭的公告并隐藏公告栏；</li>
 *   <li>其他 — HUD 布局导入：按用户勾选的布局筛选导入的键值对，关闭外层对话框，
 *       写入配置并刷新界面。若未勾选任何布局则不做任何操作。</li>
 * </ul>
 */
public final class HudImportClickListener implements View.OnClickListener {
    /**
     * 0 selects the notice branch; any other value selects the import branch.
     */
    public final int mode;
    public final Object host;
    /**
     * Holds the notice content String in mode 0 and the int[] of layout ids otherwise. The next
     * three fields likewise hold the notice hash, version and notice view in mode 0, and the
     * checked flags, an AlertDialog[] and the imported Map otherwise.
     */
    public final Serializable defaultLayoutNames;
    public final Serializable checked;
    public final Serializable outerDialogs;
    public final Object importedSettings;

    public HudImportClickListener(Object host, Serializable defaultLayoutNames, Serializable checked,
            Serializable outerDialogs, Object importedSettings, int mode) {
        this.mode = mode;
        this.host = host;
        this.defaultLayoutNames = defaultLayoutNames;
        this.checked = checked;
        this.outerDialogs = outerDialogs;
        this.importedSettings = importedSettings;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ActivityHolder holder = (ActivityHolder) host;
                String noticeContent = (String) defaultLayoutNames;
                String noticeHash = (String) checked;
                String noticeVersion = (String) outerDialogs;
                LinearLayout noticeView = (LinearLayout) importedSettings;
                // Of the two label/action pairs, the first button gets a null action and the
                // second gets the ActionRunnable. The String,String constructor fills that
                // runnable with noticeHash as text and noticeVersion as arg.
                MainActivity.showDialog((MainActivity) holder.target, "\u516c\u544a", "\u6700\u65b0\u516c\u544a\u5185\u5bb9",
                        noticeContent, "\u5173\u95ed", null, "\u4e0d\u518d\u663e\u793a",
                        new ActionRunnable(holder, noticeHash, noticeVersion, noticeView, 0));
                return;
            }
            default: {
                HudController controller = (HudController) host;
                int[] layoutIds = (int[]) defaultLayoutNames;
                boolean[] checkedFlags = (boolean[]) checked;
                AlertDialog[] dialogs = (AlertDialog[]) outerDialogs;
                Map<?, ?> settings = (Map<?, ?>) importedSettings;
                // selectedIds is sized by countChecked and filled in layout order from the flags,
                // with the loop stopping at the shorter array. For example, ids {0,1,2,3} with
                // flags {true,false,true,false} give selectedIds {0,2}.
                int count = HudController.countChecked(checkedFlags);
                int[] selectedIds = new int[count];
                int selected = 0;
                for (int i = 0; i < layoutIds.length && i < checkedFlags.length; i++) {
                    if (checkedFlags[i]) {
                        selectedIds[selected] = layoutIds[i];
                        selected++;
                    }
                }
                // With no layout checked the click does nothing: the dialog stays open and no
                // config is written.
                if (count == 0) {
                    return;
                }
                // Only the first slot of the dialog array is dismissed, and an empty slot is
                // tolerated.
                Dialog dialog = dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Insertion order makes the write order below follow the imported map's iteration
                // order.
                LinkedHashMap<String, String> toImport = new LinkedHashMap<>();
                if (settings != null) {
                    for (Map.Entry<?, ?> entry : settings.entrySet()) {
                        String key = (String) entry.getKey();
                        // 各布局专属键所属的 HUD 模式，-1 表示通用键
                        int layoutMode;
                        if ("hud_layout_navi".equals(key) || "hud_locked_navi".equals(key)
                                || "hud_song_component_width_navi".equals(key)
                                || "hud_song_lyric_component_width_navi".equals(key)
                                || "hud_song_lyric_two_line_enabled_navi".equals(key)
                                || "hud_song_merge_lyric_enabled_navi".equals(key)
                                || "hud_song_center_aligned_navi".equals(key)) {
                            layoutMode = 0;
                        } else if ("hud_layout_ar".equals(key) || "hud_locked_ar".equals(key)
                                || "hud_song_component_width_ar".equals(key)
                                || "hud_song_lyric_component_width_ar".equals(key)
                                || "hud_song_lyric_two_line_enabled_ar".equals(key)
                                || "hud_song_merge_lyric_enabled_ar".equals(key)
                                || "hud_song_center_aligned_ar".equals(key)) {
                            layoutMode = 2;
                        } else if ("hud_layout_simple".equals(key) || "hud_locked_simple".equals(key)
                                || "hud_song_component_width_simple".equals(key)
                                || "hud_song_lyric_component_width_simple".equals(key)
                                || "hud_song_lyric_two_line_enabled_simple".equals(key)
                                || "hud_song_merge_lyric_enabled_simple".equals(key)
                                || "hud_song_center_aligned_simple".equals(key)) {
                            layoutMode = 3;
                        } else if ("hud_layout_whud".equals(key) || "hud_locked_whud".equals(key)
                                || "hud_song_component_width_whud".equals(key)
                                || "hud_song_lyric_component_width_whud".equals(key)
                                || "hud_song_lyric_two_line_enabled_whud".equals(key)
                                || "hud_song_merge_lyric_enabled_whud".equals(key)
                                || "hud_song_center_aligned_whud".equals(key)) {
                            layoutMode = 1;
                        } else {
                            layoutMode = -1;
                        }
                        // A layout-bound key is kept only if its layout is valid and among the
                        // selected ids, and it never reaches the general-key path. For example,
                        // hud_locked_ar maps to 2 and is imported only when 2 was checked.
                        if (layoutMode >= 0) {
                            if (HudLayouts.isValidLayoutIndex(layoutMode)) {
                                for (int j = 0; j < count; j++) {
                                    if (selectedIds[j] == layoutMode) {
                                        toImport.put(key, (String) entry.getValue());
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                        // The saved mode is kept only if its rotated index is valid and selected,
                        // and a non-numeric value is dropped. The raw string is stored, and it is
                        // rotated again when read back below.
                        if ("hud_current_mode".equals(key)) {
                            String value = (String) entry.getValue();
                            int importedMode;
                            try {
                                importedMode = HudLayouts.rotateLayoutIndex(Integer.parseInt(value));
                                if (!HudLayouts.isValidLayoutIndex(importedMode)) {
                                    continue;
                                }
                            } catch (NumberFormatException e) {
                                continue;
                            }
                            for (int j = 0; j < count; j++) {
                                if (selectedIds[j] == importedMode) {
                                    toImport.put(key, (String) entry.getValue());
                                    break;
                                }
                            }
                        } else {
                            // Keys bound to no layout, such as hud_snow_mode, are imported
                            // whatever was checked.
                            toImport.put(key, (String) entry.getValue());
                        }
                    }
                }
                ConfigManager config = ConfigManager.getInstance();
                // The value type is chosen by key: string keys first, then the boolean list, then
                // the int list. A kept key in none of these is not written.
                for (Map.Entry<String, String> entry : toImport.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (HudController.isStringKey(key)) {
                        config.setString(key, value);
                    } else if ("hud_locked_whud".equals(key) || "hud_locked_ar".equals(key)
                            || "hud_locked_navi".equals(key) || "hud_locked_simple".equals(key)
                            || "hud_snow_mode".equals(key)
                            || "hud_song_lyric_two_line_enabled_whud".equals(key)
                            || "hud_song_lyric_two_line_enabled_ar".equals(key)
                            || "hud_song_lyric_two_line_enabled_navi".equals(key)
                            || "hud_song_lyric_two_line_enabled_simple".equals(key)
                            || "hud_song_merge_lyric_enabled_whud".equals(key)
                            || "hud_song_merge_lyric_enabled_ar".equals(key)
                            || "hud_song_merge_lyric_enabled_navi".equals(key)
                            || "hud_song_merge_lyric_enabled_simple".equals(key)
                            || "hud_song_center_aligned".equals(key)
                            || "hud_song_center_aligned_whud".equals(key)
                            || "hud_song_center_aligned_ar".equals(key)
                            || "hud_song_center_aligned_navi".equals(key)
                            || "hud_song_center_aligned_simple".equals(key)
                            || "hud_lane_center_aligned".equals(key)
                            || "hud_traffic_light_center_aligned".equals(key)
                            || "scene_hud_park_mode_enabled".equals(key)) {
                        // parseBoolean gives true only for the text true in any letter case, so
                        // any other value stores false.
                        config.setBoolean(key, Boolean.parseBoolean(value));
                    } else if ("hud_current_mode".equals(key) || "hud_song_component_width".equals(key)
                            || "hud_song_component_width_whud".equals(key)
                            || "hud_song_component_width_ar".equals(key)
                            || "hud_song_component_width_navi".equals(key)
                            || "hud_song_component_width_simple".equals(key)
                            || "hud_song_lyric_component_width".equals(key)
                            || "hud_song_lyric_component_width_whud".equals(key)
                            || "hud_song_lyric_component_width_ar".equals(key)
                            || "hud_song_lyric_component_width_navi".equals(key)
                            || "hud_song_lyric_component_width_simple".equals(key)
                            || "hud_song_marquee_pause_s".equals(key)
                            || "hud_lane_small_threshold".equals(key)
                            || "scene_hud_park_mode_target".equals(key)) {
                        try {
                            config.setInt(key, Integer.parseInt(value));
                        } catch (NumberFormatException e) {
                            AppLog.warn("HudSettings", "Skip invalid int HUD import value: " + key + "=" + value);
                        }
                    }
                }
                // Saved once after all writes, then hud_current_mode is read back from config, so
                // a mode absent from the import falls back to what was already stored.
                config.saveProperties();
                // A missing mode reads as -1 before rotation. If the rotated index is not valid,
                // currentMode keeps its previous value.
                int savedMode = HudLayouts.rotateLayoutIndex(config.getInt("hud_current_mode", -1));
                Activity activity = controller.activity;
                // On an unsupported car the mode is forced to 1 whatever was imported.
                if (!HudLayouts.isSupportedCar(activity)) {
                    controller.currentMode = 1;
                } else if (HudLayouts.isValidLayoutIndex(savedMode)) {
                    controller.currentMode = savedMode;
                }
                // The remaining controller fields are reloaded from config with their defaults, so
                // the refresh calls below see the imported values.
                controller.snowMode = config.getBoolean("hud_snow_mode", false);
                controller.laneSmallThreshold = config.getInt("hud_lane_small_threshold", 7);
                controller.laneCenterAligned = config.getBoolean("hud_lane_center_aligned", false);
                controller.trafficLightCenterAligned = config.getBoolean("hud_traffic_light_center_aligned", false);
                // currentMode is settled above so that commitHudMode and loadLayout see the imported
                // mode.
                controller.refreshModeButtons();
                controller.refreshSnowMode();
                controller.commitHudMode(controller.currentMode);
                controller.refreshLayoutVisibility();
                controller.loadLayout(controller.currentMode);
                controller.refreshSongWidth();
                controller.refreshLyricWidth();
                controller.refreshLyricOptions();
                controller.refreshCenterAlignment();
                controller.refreshLaneOptions();
                controller.refreshTrafficLightOptions();
                controller.refreshParkMode();
                // The success toast comes only after config is saved and every refresh call has
                // run.
                AppLog.toast(activity, "HUD\u5e03\u5c40\u5bfc\u5165\u6210\u529f");
                return;
            }
        }
    }
}
