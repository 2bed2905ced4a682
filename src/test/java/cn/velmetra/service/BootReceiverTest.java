/*
 * Starts a simulated head unit with the floating ball turned on, sends the boot broadcast and
 * checks the ball service went into the foreground.
 */
package cn.velmetra.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.start.HeadUnit;

/** At boot the floating ball that the user turned on starts as a foreground service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class BootReceiverTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void bootStartsTheFloatingBallInTheForeground() throws Exception {
        unit = HeadUnit.start();
        // Config is initialised against the unit's app before the flag is set, so the boot
        // receiver reads it.
        ConfigManager.init(unit.app);
        ConfigManager.getInstance().setBoolean("floating_ball_enabled", true);
        unit.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the broadcast be delivered; runStartedServices then creates the services that were
        // asked for.
        HeadUnit.idle(500);
        unit.runStartedServices();
        FloatingBallService ball = (FloatingBallService) unit.services.get(FloatingBallService.class).get();
        assertNotNull("foreground notification", shadowOf(ball).getLastForegroundNotification());
    }
}
