/*
 * Drives MainActivity's HUD page on the simulated head unit through one ordered sequence: save,
 * drag while locked, unlock, drag, save again, then read the stored layout and lock flag from
 * config.properties. It ends on the merged-lyric switch, which must be confirmed in a dialog
 * before it turns on. Each step relies on the lock state and x position left by the one before.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.hud.settings.HudController;
import app.lorbeto.HudLayouts;
import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;

/**
 * The HUD page's layout editor: saving locks the layout and writes it to the config file, a locked
 * component does not move, unlocking lets it move; turning on merged lyrics asks once and stays on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class HudEditorTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void savesLocksUnlocksAndMergesLyricsOnce() throws Exception {
        unit = HeadUnit.start().userConfig("user-config.properties");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(300);
        ((RadioButton) main.findViewById(R.id.rb_page_hud)).performClick();
        HeadUnit.idle(300);
        HudController hud = main.hudController;
        FrameLayout canvas = main.findViewById(R.id.container_lanes);
        // These two ids act as the save and unlock buttons here; the assertions after their clicks
        // pin that role down.
        View save = main.findViewById(R.id.btn_hudRealtimeTrajectory);
        View unlock = main.findViewById(R.id.btn_hudModeNoNav);

        save.performClick();
        // A save locks the layout and enables the unlock button, so the drag on the next lines
        // must be ignored.
        assertTrue(hud.locked);
        assertTrue(unlock.isEnabled());
        // Saving reloads the canvas from the saved layout.
        View time = canvas.findViewWithTag("type_time");
        // x is the saved position; later checks expect it unchanged while locked and x + 40 after
        // the unlocked drag.
        float x = time.getX();
        drag(time, 40f);
        assertEquals("a locked component stays", x, time.getX(), 0.01f);

        unlock.performClick();
        assertFalse(hud.locked);
        drag(time, 40f);
        assertEquals(x + 40f, time.getX(), 0.01f);
        save.performClick();
        // Looked up again rather than reusing time, so the check covers the view rebuilt by the
        // second save.
        assertEquals(x + 40f, canvas.findViewWithTag("type_time").getX(), 0.01f);
        Properties saved = new Properties();
        // Reading the file itself checks what the save wrote to storage, not only what is held in
        // memory.
        try (InputStream in = new FileInputStream(new File(unit.app.getFilesDir(), "config.properties"))) {
            saved.load(in);
        }
        String layout = saved.getProperty(HudLayouts.layoutKey(hud.currentMode));
        // The time component is expected first in the components array, with its x stored as a
        // double equal to x + 40 within 0.01.
        JSONObject first = new JSONObject(layout).getJSONArray("components").getJSONObject(0);
        assertEquals(layout, "time", first.getString("type"));
        assertEquals(layout, x + 40f, first.getDouble("x"), 0.01);
        assertEquals("true", saved.getProperty(HudController.lockedKey(hud.currentMode)));

        hud.mergeLyricSwitch.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse("off until agreed", hud.mergeLyricSwitch.isChecked());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HeadUnit.idle(200);
        assertTrue(hud.mergeLyricSwitch.isChecked());
        // The latest dialog is still the first one, so accepting did not raise a second prompt.
        assertSame("asked once", ask, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ConfigManager.getInstance().getBoolean(HudController.mergeLyricKey(hud.currentMode), false));
    }

    /** A finger on the component moved dx pixels to the right. */
    static void drag(View view, float dx) {
        // All three events share downTime t and follow 50 ms apart; x goes from 10 to 10 + dx
        // while y stays 10, e.g. 10 to 50 for dx 40, so only the horizontal offset changes.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f + dx, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f + dx, 10f, 0));
    }
}
