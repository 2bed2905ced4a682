/*
 * Starts the vehicle service, installs two launchable packages and stores an open-app action for
 * the long-press and double-click triggers, one package each. It then feeds the same long-press
 * log line twice and sends two play/pause key downs 100 ms apart, and checks that each trigger
 * started exactly one activity of its chosen package.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.managers.LogcatEventCatcherManager;
import cn.velmetra.service.VehicleCoreService;

/**
 * A steering-wheel trigger opens the app the steering page chose for it: a long press seen in the
 * log (its repeats within a second count once) and a double click of the play key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class SteeringKeyTest {
    /**
     * These packages exist only through install(), so a started activity naming one of them came
     * from a trigger.
     */
    static final String NAVI = "com.velmetra.demo.navi";
    static final String RADIO = "com.velmetra.demo.radio";
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void triggersOpenTheAppsChosenOnTheSteeringPage() throws Exception {
        unit = HeadUnit.start();
        unit.startService(new Intent(unit.app, VehicleCoreService.class));
        HeadUnit.idle(3000);
        install(NAVI);
        install(RADIO);
        ConfigManager config = ConfigManager.getInstance();
        // Keys are the prefix plus the trigger constant; the action entry says what to do and the
        // pkg entry which app to open.
        config.setInt("steering_action_" + KeyHandlerManager.TRIGGER_LONG_PRESS, KeyHandlerManager.ACTION_OPEN_APP);
        config.setString("steering_pkg_" + KeyHandlerManager.TRIGGER_LONG_PRESS, NAVI);
        config.setInt("steering_action_" + KeyHandlerManager.TRIGGER_DOUBLE_CLICK, KeyHandlerManager.ACTION_OPEN_APP);
        config.setString("steering_pkg_" + KeyHandlerManager.TRIGGER_DOUBLE_CLICK, RADIO);
        // Drains activities started during start-up so getNextStartedActivity below sees only what
        // the triggers start.
        while (shadowOf(unit.app).getNextStartedActivity() != null) { }

        String line = "I/SWC: onLongPressTriggered keyCode->1003";
        LogcatEventCatcherManager.getInstance(unit.app).processLogLine(line);
        LogcatEventCatcherManager.getInstance(unit.app).processLogLine(line);
        HeadUnit.idle(500);
        assertEquals(NAVI, shadowOf(unit.app).getNextStartedActivity().getComponent().getPackageName());
        assertNull("a repeated line is the same press", shadowOf(unit.app).getNextStartedActivity());

        KeyHandlerManager keys = KeyHandlerManager.getInstance(unit.app);
        keys.setAllowMediaKeys(true);
        keys.handleMediaKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        HeadUnit.idle(100);
        keys.handleMediaKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The 800 ms idle after the second press gives a pending single click time to start
        // something, which the last assertion rules out.
        HeadUnit.idle(800);
        assertEquals(RADIO, shadowOf(unit.app).getNextStartedActivity().getComponent().getPackageName());
        assertNull("no single click left pending", shadowOf(unit.app).getNextStartedActivity());
    }

    void install(String pkg) {
        ShadowPackageManager pm = shadowOf(unit.app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        // Registers a main activity with a MAIN/LAUNCHER intent filter so the package can be
        // resolved as a launchable app.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
