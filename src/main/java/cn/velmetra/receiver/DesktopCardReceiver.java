/*
 * Turns broadcasts from desktop card widgets into media key presses, or, for the host refresh
 * action, into a request for a media rebroadcast sent only within this package. Command text comes
 * from extras and falls back to the action itself, then a substring match picks the media key
 * code.
 */
package cn.velmetra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.lorbeto.AppLog;

public class DesktopCardReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();

        // The refresh broadcast is limited to this app's own package, and no key is sent.
        if ("cn.velmetra.action.HOST_WIDGET_REFRESH".equals(action)) {
            Intent refreshIntent = new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
            refreshIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(refreshIntent);
            return;
        }

        // Extras are tried in the order ols_command, command, control; the action is used only
        // when none of them is present, so an action ending in NEXT with no extras maps to the
        // next-track key.
        String command = null;
        if (intent.getExtras() != null) {
            command = intent.getStringExtra("ols_command");
            if (command == null) command = intent.getStringExtra("command");
            if (command == null) command = intent.getStringExtra("control");
        }
        if (command == null) command = action;
        if (command == null) return;

        String normalized = command.trim().toUpperCase();
        if (normalized.isEmpty()) return;

        int keyCode = -1;
        // TOGGLE and PLAY_PAUSE are checked first because PLAY_PAUSE also contains PLAY and PAUSE:
        // "play_pause" becomes PLAY_PAUSE and yields the toggle key, not plain play.
        if (normalized.contains("TOGGLE") || normalized.contains("PLAY_PAUSE")) keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        else if (normalized.contains("PLAY")) keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
        else if (normalized.contains("PAUSE")) keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
        else if (normalized.contains("NEXT")) keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        else if (normalized.contains("PREV")) keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;

        if (keyCode == -1) {
            AppLog.w("DesktopCardReceiver", "Unknown legacy command: " + command);
            return;
        }

        // Send the command as a media key press (down + up).
        dispatchLegacyCommand(appContext, keyCode);
    }

    private void dispatchLegacyCommand(Context context, int keyCode) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return;
            // Down and up share one timestamp, so the pair reads as a single press; a missing
            // audio service returns silently and other failures are only logged.
            long now = System.currentTimeMillis();
            audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        } catch (Throwable t) {
            AppLog.e("DesktopCardReceiver", "dispatchLegacyCommand failed", t);
        }
    }
}
