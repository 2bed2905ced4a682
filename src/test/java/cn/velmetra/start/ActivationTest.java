/*
 * Drives the activation screen on a simulated head unit, typing codes and clicking activate, and
 * counts the requests that reach the head unit's activation server.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.activity.ActivationActivity;
import cn.velmetra.managers.ActivationManager;

/**
 * A code the licence server refuses does not activate; a malformed one is turned away before any
 * request; five refusals lock further tries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class ActivationTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void refusesCodesAndLocksAfterFiveRefusals() throws Exception {
        unit = HeadUnit.start();
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();

        // Five characters with a hyphen are turned away on the screen, so the request count stays
        // at 0.
        submit(screen, "ab-12");
        assertEquals("仅支持 6 位激活码，请检查输入", screen.statusText.getText().toString());
        assertEquals(0, unit.activation.requests);

        // A well-formed six-character code reaches the server, which refuses it.
        submit(screen, "ab12cd");
        assertEquals(1, unit.activation.requests);
        assertEquals("激活失败，请检查激活码是否正确", screen.statusText.getText().toString());
        assertFalse(ActivationManager.getInstance(unit.app).isActivated());

        // Codes ZZ99Z0 to ZZ99Z3 bring the refusals to five, which locks the screen.
        for (int i = 0; i < 4; i++) {
            submit(screen, "ZZ99Z" + i);
        }
        assertEquals(5, unit.activation.requests);
        assertTrue(screen.statusText.getText().toString(), screen.statusText.getText().toString().startsWith("激活失败，已触发限制"));
        submit(screen, "QQ1234");
        assertEquals("a locked screen sends nothing", 5, unit.activation.requests);
        assertFalse(ActivationManager.getInstance(unit.app).isActivated());
    }

    /**
     * Idling 2.5 s of device time lets the request and the status update finish before the caller
     * asserts.
     */
    static void submit(ActivationActivity screen, String code) {
        screen.codeInput.setText(code);
        screen.activateButton.performClick();
        HeadUnit.idle(2500);
    }
}
