/*
 * Runs one of three HUD editor actions on a HudController, chosen by mode: 0 wipes the current
 * mode's layout, 1 deletes the selected component, and any other value turns on lyric merging for
 * songs. Each branch changes the controller's shared view and selection state, writes to
 * ConfigManager, persists with saveProperties, informs the HudManager singleton and then refreshes
 * the controller's panels. Mode 0 is handed to the reset confirmation dialog in
 * HudSettingsClickListener.
 */
package app.hud.settings;

import android.app.Activity;
import android.widget.FrameLayout;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

import cn.velmetra.R;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;

public final class HudActionRunnable implements Runnable {
    public final int mode;
    public final HudController settings;

    public HudActionRunnable(HudController settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    // The lane views are removed and the selection is dropped and unlocked first,
                    // so the editor is empty and editable before the stored layout is overwritten.
                    FrameLayout containerLayout = settings.rootView.findViewById(R.id.container_lanes);
                    if (containerLayout != null) {
                        containerLayout.removeAllViews();
                    }
                    settings.selectedView = null;
                    settings.locked = false;
                    settings.clearSelectedView();
                    settings.updateButtons();
                    // The current mode's layout key is set to an empty JSON array, so a later load
                    // of this mode finds no components.
                    String layoutKey = HudLayouts.layoutKey(settings.currentMode);
                    ConfigManager.getInstance().setString(layoutKey, "[]");
                    ConfigManager.getInstance().saveProperties();
                    // The live HUD is cleared through HudManager as well as in the stored layout,
                    // and the four refresh calls then rebuild the editor panels from the new
                    // state.
                    HudManager.getInstance(settings.activity).clearHudComponents();
                    settings.refreshLayout();
                    settings.refreshSongSettings();
                    settings.refreshPreview();
                    settings.refreshLayoutVisibility();
                    AppLog.showToast(settings.activity, "布局已重置");
                    return;
                case 1:
                    Activity context = settings.activity;
                    // With no selection, nothing is removed and only a toast is shown.
                    if (settings.selectedView == null) {
                        AppLog.showToast(context, "请先选择要删除的组件");
                        return;
                    }
                    FrameLayout containerLayout2 = settings.rootView.findViewById(R.id.container_lanes);
                    if (containerLayout2 != null) {
                        Object tagObj = settings.selectedView.getTag();
                        String resolvedKey = null;
                        // Tags look like "type_<component>[:<suffix>]"
                        if ((tagObj instanceof String) && ((String) tagObj).startsWith("type_")) {
                            // For the tag "type_song_lyric:2", the replace gives "song_lyric:2"
                            // and the cut at the first ':' gives "song_lyric"; a tag without ':'
                            // is used whole.
                            String typeStr = ((String) tagObj).replace("type_", "");
                            int idx = typeStr.indexOf(":");
                            if (idx != -1) {
                                typeStr = typeStr.substring(0, idx);
                            }
                            resolvedKey = typeStr;
                        }
                        // The view is removed before the selection is cleared, because removeView
                        // needs the reference that the next line drops.
                        containerLayout2.removeView(settings.selectedView);
                        settings.selectedView = null;
                        settings.clearSelectedView();
                        settings.updateButtons();
                        // A parsed key removes only that HUD component. A tag that is missing, is
                        // not a String, lacks the prefix or parses to empty falls back to
                        // syncHudState.
                        if (resolvedKey != null && !resolvedKey.isEmpty()) {
                            HudManager.getInstance(context).removeHudComponent(resolvedKey);
                        } else {
                            settings.syncHudState();
                        }
                        settings.refreshLayout();
                        settings.refreshSongSettings();
                        settings.refreshPreview();
                        settings.refreshLayoutVisibility();
                        AppLog.showToast(context, "组件已删除");
                        return;
                    }
                    // If container_lanes is not found, the selection stays as it is and no toast
                    // appears.
                    return;
                default:
                    // updatingMergeLyric is raised only for the duration of setChecked, which
                    // marks the switch change as made by code.
                    settings.updatingMergeLyric = true;
                    settings.mergeLyricSwitch.setChecked(true);
                    settings.updatingMergeLyric = false;
                    // The flag goes to both the global key and the current mode's key, and the
                    // layout is saved before saveProperties writes everything and HudManager is
                    // told.
                    ConfigManager.getInstance().setBoolean("hud_song_merge_lyric_enabled", true);
                    ConfigManager.getInstance().setBoolean(HudController.mergeLyricKey(settings.currentMode), true);
                    settings.saveLayout(settings.currentMode);
                    ConfigManager.getInstance().saveProperties();
                    HudManager.getInstance(settings.activity).onSongMergeLyricSettingChanged();
                    return;
            }
        }
}
