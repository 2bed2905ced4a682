/*
 * Builds MainActivity on a fresh head unit, waits for the release notice's countdown to enable
 * agree and answers it, switches between the HUD and steering pages, then builds a second activity
 * to check that the agreed notice is not shown again.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;

/** The main screen opens behind its release notice and switches between its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class MainScreenTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void opensThroughTheReleaseNoticeAndSwitchesPages() throws Exception {
        unit = HeadUnit.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(200);

        Dialog notice = AppStart.shownDialogWith(R.id.btn_agree);
        assertNotNull("release notice shown", notice);
        Button agree = notice.findViewById(R.id.btn_agree);
        assertFalse("agree waits for the countdown", agree.isEnabled());
        // Idles long enough for the countdown to end, as the next assertion requires agree to be
        // enabled.
        HeadUnit.idle(3500);
        assertTrue(agree.isEnabled());
        agree.performClick();
        HeadUnit.idle(300);
        assertFalse(notice.isShowing());

        ((RadioButton) main.findViewById(R.id.rb_page_hud)).performClick();
        HeadUnit.idle(300);
        View hudPage = main.findViewById(R.id.page_settings_hud);
        assertNotNull("HUD page inflated", hudPage);
        assertEquals(View.VISIBLE, hudPage.getVisibility());

        ((RadioButton) main.findViewById(R.id.rb_page_steering)).performClick();
        HeadUnit.idle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_settings_steering).getVisibility());
        // Switching to steering sets the earlier HUD page view to GONE.
        assertEquals(View.GONE, hudPage.getVisibility());

        // Agreed once, the notice stays away on the next start.
        Robolectric.buildActivity(MainActivity.class).setup();
        HeadUnit.idle(200);
        Dialog again = AppStart.shownDialogWith(R.id.btn_agree);
        // shownDialogWith may still find the first notice, so this accepts null or that same
        // dialog, and the next line requires whichever is found not to be showing.
        assertTrue(again == null || again == notice);
        assertNull(again != null && again.isShowing() ? again : null);
    }
}
