/*
 * Performs one HudManager action per instance, chosen by the action code given at construction.
 * run reads HudManager's fields when it executes, not when the task is built, so a task that was
 * posted earlier acts on the state current at that time. Actions that touch the presentation are
 * skipped when presentationManager is null. Any code other than 0 to 4 takes the rebroadcast
 * branch.
 */
package cn.velmetra.managers;

import android.content.Intent;

import app.lorbeto.AppLog;

/**
 * Runs one of several HudManager actions, chosen by the action type.
 *
 * Covers: auto-hold visibility, showPresentation, hiding the volume indicator,
 * synced lyric update, schedulePresentationLater, media rebroadcast request.
 */
public final class HudActionTask implements Runnable {

    // Action type constants
    public static final int ACTION_AUTO_HOLD_TRACK = 0;
    public static final int ACTION_SHOW_PRESENTATION = 1;
    public static final int ACTION_HIDE_VOLUME = 2;
    public static final int ACTION_LYRIC_UPDATE = 3;
    public static final int ACTION_SCHEDULE_PRESENTATION_LATER = 4;
    public static final int ACTION_MEDIA_REBROADCAST = 5;

    /**
     * One of the ACTION_ constants. The value is not validated, so unknown values fall into the
     * default branch.
     */
    public final int action;
    public final HudManager hudManager;

    public HudActionTask(HudManager hudManager, int action) {
        this.action = action;
        this.hudManager = hudManager;
    }

    @Override
    public final void run() {
        switch (action) {
            case ACTION_AUTO_HOLD_TRACK: {
                PresentationManager pm = hudManager.presentationManager;
                if (pm != null) {
                    // Copies the cached autoHold flag; HudShowListener applies the same flag when
                    // a dialog is shown.
                    pm.setAutoHoldVisible(hudManager.autoHold);
                }
                break;
            }
            case ACTION_SHOW_PRESENTATION: {
                hudManager.showPresentation();
                break;
            }
            case ACTION_HIDE_VOLUME: {
                PresentationManager pm = hudManager.presentationManager;
                if (pm != null) {
                    pm.setVolumeVisible(false);
                }
                break;
            }
            case ACTION_LYRIC_UPDATE: {
                hudManager.updateSyncedLyric();
                break;
            }
            case ACTION_SCHEDULE_PRESENTATION_LATER: {
                // Schedules only when the HUD is enabled and no presentation exists yet, so
                // running this task after a presentation has been created does nothing. The delay
                // of zero is passed straight to schedulePresentation.
                if (hudManager.hudEnabled && hudManager.presentationManager == null) {
                    hudManager.schedulePresentation(0L);
                }
                break;
            }
            case ACTION_MEDIA_REBROADCAST:
            default: {
                // Ask the app's own media receiver to rebroadcast the current media state
                try {
                    Intent intent = new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
                    // Setting the package limits delivery to receivers inside this app.
                    intent.setPackage(hudManager.context.getPackageName());
                    hudManager.context.sendBroadcast(intent);
                } catch (Exception e) {
                    AppLog.d("HudManager", "Failed to send Media Sync Request");
                }
                break;
            }
        }
    }
}
