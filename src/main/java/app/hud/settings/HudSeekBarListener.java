/*
 * Tracks a drag on one of two width seek bars of a HudController: mode 0 drives the song component
 * width and any other mode the lyric component width. During a user drag, each new width is
 * derived from the progress, may be adjusted and pushed to the live HUD, and is set in
 * ConfigManager. Writing to disk waits until the drag ends, when the layout is saved and the
 * properties are persisted.
 */
package app.hud.settings;

import android.widget.SeekBar;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;

public final class HudSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final HudController settings;

    public HudSeekBarListener(HudController settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (mode) {
                case 0:
                    // Programmatic progress changes are ignored, as is the echo of the correction
                    // made below, so only user drags change the width.
                    if (!fromUser || settings.updatingSongWidth) {
                        return;
                    }
                    // Progress is offset by 60, so progress 0 means width 60 and progress 140
                    // means 200 before clamping; the same offset is subtracted when the bar is
                    // written back.
                    int width = HudController.clampSongWidth(progress + 60);
                    if (width != settings.songWidth) {
                        int finalWidth = width;
                        // Only when shouldAdjustSongWidth is true does the width go through
                        // adjustWidth and on to HudManager; otherwise the clamped value is stored
                        // as it is.
                        if (settings.shouldAdjustSongWidth()) {
                            finalWidth = HudController.adjustWidth(settings, width, false);
                            HudManager.getInstance(settings.activity).updateSongComponentWidth(finalWidth);
                        }
                        settings.songWidth = finalWidth;
                        ConfigManager.getInstance().setInt("hud_song_component_width", finalWidth);
                        ConfigManager.getInstance().setInt(HudController.songWidthKey(settings.currentMode), finalWidth);
                        // If adjustment changed the width, the bar is moved to match it while
                        // updatingSongWidth is raised, so the resulting callback returns at the
                        // guard.
                        if (finalWidth != width) {
                            settings.updatingSongWidth = true;
                            settings.songWidthSeekBar.setProgress(finalWidth - 60);
                            settings.updatingSongWidth = false;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    if (!fromUser || settings.updatingLyricWidth) {
                        return;
                    }
                    // The lyric branch mirrors the song branch with its own flag, clamp, keys and
                    // seek bar, and passes true to adjustWidth.
                    int w = HudController.clampLyricWidth(progress + 60);
                    if (w != settings.lyricWidth) {
                        int finalW = w;
                        if (settings.shouldAdjustLyricWidth()) {
                            finalW = HudController.adjustWidth(settings, w, true);
                            HudManager.getInstance(settings.activity).updateSongLyricComponentWidth(finalW);
                        }
                        settings.lyricWidth = finalW;
                        ConfigManager.getInstance().setInt("hud_song_lyric_component_width", finalW);
                        ConfigManager.getInstance().setInt(HudController.songLyricWidthKey(settings.currentMode), finalW);
                        if (finalW != w) {
                            settings.updatingLyricWidth = true;
                            settings.lyricWidthSeekBar.setProgress(finalW - 60);
                            settings.updatingLyricWidth = false;
                            return;
                        }
                        return;
                    }
                    return;
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // Both modes save the same way: first the current mode's layout, then saveProperties,
            // which writes the values set during the drag.
            switch (mode) {
                case 0:
                    settings.saveLayout(settings.currentMode);
                    ConfigManager.getInstance().saveProperties();
                    return;
                default:
                    settings.saveLayout(settings.currentMode);
                    ConfigManager.getInstance().saveProperties();
                    return;
            }
        }
}
