/*
 * Copies HudManager's cached state onto a presentation dialog when it is shown. This covers the
 * component layout, gear, drive mode, rpm visibility, the fuel, temperature and EV texts, and the
 * media lines and cover, and then the HUD visibility, playing state and green background. It acts
 * only when the dialog is the manager's current presentationManager. All work sits in one try
 * block whose LinkageError and RuntimeException handlers log the error and return, so a failure
 * part way through leaves the later values unapplied but does not leave onShow.
 */
package cn.velmetra.managers;

import android.content.DialogInterface;
import android.text.TextUtils;

import cn.velmetra.model.HudComponentData;

import app.media.MediaInfo;
import app.lorbeto.AppLog;

import java.util.ArrayList;

/**
 * Executes when the PresentationManager dialog is shown.
 * Performs final state synchronization and reapplies all active
 * HUD state to the newly shown dialog.
 */
public final class HudShowListener implements DialogInterface.OnShowListener {

    public final HudManager hudManager;

    public HudShowListener(HudManager hudManager) {
        this.hudManager = hudManager;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        HudManager hudManager = this.hudManager;
        MediaInfo mediaInfo = hudManager.currentMedia;
        PresentationManager pm = hudManager.presentationManager;

        // Guard: abort if the PresentationManager was cleared before onShow fires
        if (pm == null) {
            AppLog.m("HudManager", "OnShowListener aborted: PresentationManager was nullified before callback executed.");
            return;
        }
        // Guard: abort stale callback from superseded dialog
        if (dialog != pm) {
            AppLog.m("HudManager", "OnShowListener aborted: stale dialog callback from previous PresentationManager instance.");
            return;
        }

        try {

        ArrayList<HudComponentData> comps = hudManager.snapshotComponents();
        // A null snapshot only skips the layout sync; the cached values below are still applied.
        if (comps != null) {
            pm.syncHudLayout(comps);
            AppLog.c("HudManager", "Applied cached HUD components on show");
        }

        // Reapply cached gear
        String gearToDisplay = hudManager.getCurrentDisplayGear();
        // Gear text is applied only when gearRaw is not -999 and the display text is non-empty;
        // otherwise the dialog keeps whatever gear it already shows.
        if (hudManager.gearRaw != -999 && gearToDisplay != null && !gearToDisplay.isEmpty()) {
            pm.updateGear(gearToDisplay);
            AppLog.c("HudManager", "Applied cached gear on show: " + gearToDisplay + " (Raw: " + hudManager.gearRaw + ")");
        }

        // Visibility is set on every show, whether or not gear text was applied above.
        pm.setGearVisible(hudManager.shouldShowGearComponent());

        // Reapply cached drive mode
        String currentDriveMode = hudManager.getCurrentDriveModeText();
        pm.updateComponent("drive_mode", currentDriveMode, null);

        // Reapply cached rpm visibility (rpm rounded to the nearest 50)
        int roundedRpm = Math.round(hudManager.rpm / 50.0F) * 50;
        pm.setRpmVisible(roundedRpm > 0);

        // Keep core state controls aligned with cached values on reshow
        pm.setAutoHoldVisible(hudManager.autoHold);
        pm.setHighBeamVisible(hudManager.highBeam);
        pm.setInstantFuelVisible(hudManager.instantFuelVisible);
        pm.updateComponent("fuel", hudManager.fuelText, null);
        pm.updateComponent("temp_out", hudManager.tempOutText, null);
        pm.updateComponent("temp_in", hudManager.tempInText, null);
        pm.updateComponent("range", hudManager.rangeText, null);
        pm.updateComponent("hud_instant_fuel", hudManager.instantFuelText, null);
        pm.updateComponent("ev_range", hudManager.evRangeText, null);
        pm.updateComponent("ev_battery_percent", hudManager.evBatteryText, null);
        pm.updateComponent("ev_range_percent", hudManager.evRangePercentText, null);
        // Fuel range is built at show time rather than taken from a cached field.
        pm.updateComponent("fuel_range", hudManager.buildFuelRangeText(), null);

        AppLog.h("HudManager", "OnShowListener: Applying Visibility - HUD=" + hudManager.hudEnabled);

        // Restore cached media info
        if (!TextUtils.isEmpty(mediaInfo.title)) {
            // The flag is computed once, so both line builders and updateComponent use the same
            // value.
            boolean mergeLyric = hudManager.shouldMergeLyric();
            pm.updateComponent("song_2line", hudManager.getSongLine2(mergeLyric), null, mergeLyric);
            pm.updateComponent("song_1line", hudManager.getSongLine1(mergeLyric), null, mergeLyric);
            pm.updateComponent("song_lyric", hudManager.displayLyric, null);
            
            // Restore Cover (if cached)
            if (mediaInfo.art != null) {
                pm.updateComponent("song_cover", null, mediaInfo.art);
            }
            
            AppLog.h("HudManager", "OnShowListener: Restored cached media info on show: " + mediaInfo.title);
        }

        AppLog.h("HudManager", "OnShowListener: Showing UI (Unified) - HUD=" + hudManager.hudEnabled);
        // The HUD visibility is set only after every component has received its content.
        pm.setHudVisible(hudManager.hudEnabled);

        pm.setMediaPlaying(hudManager.mediaPlaying);
        pm.setHudGreenBg(hudManager.greenBgEnabled);

        } catch (LinkageError e) {
            AppLog.e("HudManager", "OnShowListener failed with LinkageError, aborting callback to keep process alive", e);
        } catch (RuntimeException e) {
            AppLog.e("HudManager", "OnShowListener failed with RuntimeException, aborting callback to keep process alive", e);
        }
    }
}
