/*
 * Takes the floating traffic light from its switch to its reset. The core service runs,
 * MainActivity opens the callback page and the switch is clicked. HeadUnit.sendNavigation then
 * feeds the map packets, including the red light. The test reads the light's place from its
 * WindowManager.LayoutParams and drags it with synthetic touch events. It checks the x and y kept
 * in ConfigManager, then clicks the reset button.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.service.VehicleCoreService;

/**
 * The floating traffic light, turned on in the callback page, floats at 600,100 when the map app
 * sends a red light; a drag moves it and keeps the place, 重置位置 brings it back to 600,100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class FloatingTrafficLightTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void resetBringsTheDraggedLightBackToItsDefaultPlace() throws Exception {
        unit = HeadUnit.start();
        unit.startService(new Intent(unit.app, VehicleCoreService.class));
        HeadUnit.idle(3000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(300);
        ((RadioButton) main.findViewById(R.id.rb_page_callback)).performClick();
        HeadUnit.idle(300);
        // The switch is turned on before the map sends its packets, and the light is expected to
        // be showing after the following second of idle.
        main.findViewById(R.id.switch_floating_traffic_light).performClick();
        unit.sendNavigation();
        HeadUnit.idle(1000);

        View light = FloatingTrafficLightController.getInstance(unit.app).rootView;
        assertTrue("shown in a window", light.isAttachedToWindow() && light.getVisibility() == View.VISIBLE);
        assertPlace(light, 600, 100);
        // Moving by 60, 40 from 600,100 gives 660,140, the place asserted next and the value
        // expected in the stored config.
        drag(light, 60f, 40f);
        assertPlace(light, 660, 140);
        // Both keys default to 0 here, so a place that was never saved reads as "0,0" and fails
        // the check.
        assertEquals("kept", "660,140", ConfigManager.getInstance().getInt("floating_traffic_light_x", 0) + ","
                + ConfigManager.getInstance().getInt("floating_traffic_light_y", 0));

        main.findViewById(R.id.btn_reset_traffic_light).performClick();
        HeadUnit.idle(300);
        assertPlace(light, 600, 100);
    }

    /** Where the window manager has the floating window. */
    static void assertPlace(View light, int x, int y) {
        // The cast holds only while the view sits in a window added through the WindowManager,
        // whose params carry x and y.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) light.getLayoutParams();
        assertEquals("x", x, params.x);
        assertEquals("y", y, params.y);
    }

    /** A finger on the light moved by dx, dy. */
    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t; the finger goes down at 10,10 in the view, moves by
        // dx, dy 50 ms later and lifts at that point after 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f + dx, 10f + dy, 0));
    }
}
