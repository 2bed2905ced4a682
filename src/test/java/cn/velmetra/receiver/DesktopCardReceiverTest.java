/*
 * Checks that DesktopCardReceiver turns desktop-card intents into media key presses, read back
 * from the AudioManager shadow.
 */
package cn.velmetra.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DesktopCardReceiverTest {

    @Test
    public void cardCommandsBecomeMediaKeyPresses() {
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        DesktopCardReceiver receiver = new DesktopCardReceiver();

        // The card command can arrive in the ols_command extra or in the command extra; NEXT comes
        // as its own action.
        receiver.onReceive(app, new Intent("cn.velmetra.action.CARD").putExtra("ols_command", "play_pause"));
        receiver.onReceive(app, new Intent("cn.velmetra.action.NEXT"));
        receiver.onReceive(app, new Intent("cn.velmetra.action.CARD").putExtra("command", "shuffle"));

        List<KeyEvent> events = shadowOf(audio).getDispatchedMediaKeyEvents();
        // Play-pause and next each give a down and an up event; shuffle adds none, so four events
        // in all and no unknown key code.
        assertEquals(4, events.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, events.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, events.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, events.get(2).getKeyCode());
        assertTrue(events.stream().noneMatch(e -> e.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN));
    }
}
