/*
 * Handles a tap on a HUD component option. A component that already exists only shows a toast.
 * hud_autohold first asks for confirmation, and its OK button runs a k_2 task that gets the
 * editor, id and dialogs. song_lyric is handed to editor.configureLyricComponent and returns
 * early. Every other id goes through a chain that builds HudComponentData with id-specific preview
 * text, often taken from HudManager's current values. The result is appended to HudManager, the
 * layout is refreshed for the two cruise ids, and the chooser in dialogs[0] is closed.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.lorbeto.AppLog;
import app.ui.TaskRunnable;
import cn.velmetra.R;
import cn.velmetra.managers.HudManager;
import cn.velmetra.model.HudComponentData;

public final class HudItemClickListener implements View.OnClickListener {
    public final HudController editor;
    public final String componentId;
    public final AlertDialog[] dialogs;

    public HudItemClickListener(HudController editor, String componentId, AlertDialog[] dialogs) {
        this.editor = editor;
        this.componentId = componentId;
        this.dialogs = dialogs;
    }

    @Override
    public final void onClick(View v) {
        HudController editor = this.editor;
        String componentId = this.componentId;
        // Checked again at click time, because the button label was computed when the list was
        // built.
        boolean exists = editor.hasComponent(componentId);
        Context context = editor.activity;
        if (exists) {
            AppLog.showToast(context, "组件已存在");
        } else {
            boolean isAutoHold = "hud_autohold".equals(componentId);
            AlertDialog[] dialogs = this.dialogs;
            // The chooser stays open on this path; the dialogs array is passed to the task run on
            // OK.
            if (isAutoHold) {
                androidx.emoji2.text.k_2 task = new androidx.emoji2.text.k_2(editor, componentId, dialogs, 3);
                // A null negative listener means Cancel only closes the confirmation.
                new AlertDialog.Builder(context).setTitle(R.string.btn_autohold).setMessage(R.string.autohold_confirm_msg).setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.action_ok, new RunnableClickListener(task)).show();
            } else {
                // An id that matches no branch leaves data null, so nothing is appended, but the
                // chooser is still dismissed below.
                HudComponentData data = null;
                if ("time".equals(componentId)) {
                    // Each component in this chain is created at (0, 0) with the same trailing
                    // true argument; only the type and initial text differ.
                    data = editor.createComponent("time", "HH:mm", 0.0f, 0.0f, true);
                } else if ("fuel".equals(componentId)) {
                    // Initial text comes from HudManager's current value, so a new component
                    // appears with live data.
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("fuel", hm.getCurrentFuelText(), 0.0f, 0.0f, true);
                } else if ("temp_in".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("temp_in", hm.getCurrentTempInText(), 0.0f, 0.0f, true);
                } else if ("temp_out".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("temp_out", hm.getCurrentTempOutText(), 0.0f, 0.0f, true);
                } else if ("range".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("range", hm.getCurrentRangeText(), 0.0f, 0.0f, true);
                } else if ("fuel_range".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("fuel_range", hm.getCurrentTotalFuelRangeText(), 0.0f, 0.0f, true);
                } else if ("gear".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    String displayGear = hm.getCurrentDisplayGear();
                    // Placeholder gears are reduced to an empty string, which then shows as P.
                    if (HudController.isPlaceholderGear(displayGear)) {
                        displayGear = "";
                    }
                    data = editor.createComponent("gear", displayGear.isEmpty() ? "P" : displayGear, 0.0f, 0.0f, true);
                } else if ("turn_signal".equals(componentId)) {
                    data = editor.createComponent("turn_signal", "←      →", 0.0f, 0.0f, true);
                } else if ("hud_high_beam".equals(componentId)) {
                    data = editor.createComponent("hud_high_beam", "远光灯", 0.0f, 0.0f, true);
                } else if ("volume".equals(componentId)) {
                    data = editor.createComponent("volume", "音量: --", 0.0f, 0.0f, true);
                } else if ("song_cover".equals(componentId)) {
                    data = editor.createComponent("song_cover", "", 0.0f, 0.0f, true);
                } else if ("song_2line".equals(componentId)) {
                    data = editor.createComponent("song_2line", "歌曲标题", 0.0f, 0.0f, true);
                    // Besides the placeholder title, sends the media rebroadcast request intent;
                    // song_1line does the same, song_cover does not.
                    context.sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST"));
                } else if ("song_1line".equals(componentId)) {
                    data = editor.createComponent("song_1line", "歌曲标题", 0.0f, 0.0f, true);
                    context.sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST"));
                } else if ("song_lyric".equals(componentId)) {
                    // Returns early, so this path appends nothing here and leaves the chooser
                    // open; the TaskRunnable carries the dialogs array.
                    editor.configureLyricComponent(new TaskRunnable(editor, 6, dialogs));
                    return;
                } else if ("traffic_light".equals(componentId)) {
                    data = editor.createComponent("traffic_light", "红绿灯组件", 0.0f, 0.0f, true);
                } else if ("traffic_light_cruise".equals(componentId)) {
                    data = editor.createComponent("traffic_light_cruise", "巡航红绿灯", 0.0f, 0.0f, true);
                } else if ("lane_info_cruise".equals(componentId)) {
                    data = editor.createComponent("lane_info_cruise", "车道信息（巡航）", 0.0f, 0.0f, true);
                } else if ("navi_arrival_time".equals(componentId)) {
                    data = editor.createComponent("navi_arrival_time", "12:30", 0.0f, 0.0f, true);
                } else if ("navi_distance_remaining".equals(componentId)) {
                    data = editor.createComponent("navi_distance_remaining", "999.9KM", 0.0f, 0.0f, true);
                } else if ("guide_line".equals(componentId)) {
                    data = editor.createComponent("guide_line", "X:0", 0.0f, 0.0f, true);
                } else if ("guide_line_horizontal".equals(componentId)) {
                    data = editor.createComponent("guide_line_horizontal", "Y:0", 0.0f, 0.0f, true);
                } else if ("hud_rpm".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("hud_rpm", hm.getCurrentRpmText(), 0.0f, 0.0f, true);
                } else if ("hud_instant_fuel".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    // Only the instant fuel and two EV battery components check preview mode,
                    // showing fixed samples (19.9L, 100%, 999km · 100%) instead of live text.
                    data = editor.createComponent("hud_instant_fuel", hm.isPreviewMode() ? "19.9L" : hm.getCurrentInstantFuelText(), 0.0f, 0.0f, true);
                } else if ("ev_range".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("ev_range", hm.getCurrentEvRangeText(), 0.0f, 0.0f, true);
                } else if ("ev_battery_percent".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("ev_battery_percent", hm.isPreviewMode() ? "100%" : hm.getCurrentEvBatteryPercentText(), 0.0f, 0.0f, true);
                } else if ("ev_range_percent".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("ev_range_percent", hm.isPreviewMode() ? "999km · 100%" : hm.getCurrentEvRangePercentText(), 0.0f, 0.0f, true);
                } else if ("drive_mode".equals(componentId)) {
                    cn.velmetra.managers.HudManager hm = cn.velmetra.managers.HudManager.getInstance(context);
                    data = editor.createComponent("drive_mode", hm.getCurrentDriveModeText(), 0.0f, 0.0f, true);
                }
                if (data != null) {
                    // Appending goes through HudManager, not through the editor that built the
                    // data.
                    HudManager.getInstance(context).appendHudComponent(data);
                }
                boolean isLightCruise = "traffic_light_cruise".equals(componentId);
                // Both cruise components also refresh the layout, the preview and the lanes, in
                // that order, after being appended.
                if (isLightCruise || "lane_info_cruise".equals(componentId)) {
                    editor.refreshLayout();
                    editor.refreshPreview();
                    editor.rebuildLanes();
                }
                // Closes the chooser; an empty slot is skipped.
                Dialog d = dialogs[0];
                if (d != null) {
                    d.dismiss();
                }
            }
        }
    }
}
