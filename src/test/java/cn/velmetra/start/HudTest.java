package cn.velmetra.start;

import static org.junit.Assert.assertTrue;

import android.app.Presentation;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.service.VehicleCoreService;

/**
 * The HUD shows the car's values, the map app's guidance and the playing song with the line of
 * its lyric that LRCLIB's synced lyrics give for the position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class HudTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void showsVehicleValuesNavigationAndTheSyncedLyricLine() throws Exception {
        unit = HeadUnit.start().userConfig("user-config.properties");
        unit.startService(new Intent(unit.app, VehicleCoreService.class));
        unit.connectNotificationListener();
        HeadUnit.idle(3000);
        unit.sendNavigation();
        HeadUnit.idle(2000);

        Presentation hud = AppStart.hudPresentation(unit.hudDisplayId);
        List<String> shown = HeadUnit.texts(hud.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("hud_rpm: 1850rpm"));
        assertTrue(shown.toString(), shown.contains("range: 420km"));
        assertTrue(shown.toString(), shown.contains("navi_distance_remaining: 12.5KM"));
        assertTrue(shown.toString(), shown.contains("traffic_light: <TrafficLightView>"));
        assertTrue("lyric asked of LRCLIB", unit.lrclib.requests > 0);
        assertTrue(shown.toString(), shown.contains("song_lyric: Engine hums a quiet tune"));

        // The car slows to a stop and shifts to P; the HUD follows.
        unit.car.putSensorValue(com.ecarx.xui.adaptapi.car.sensor.ISensor.SENSOR_TYPE_RPM, 800f);
        HeadUnit.idle(1500);
        assertTrue(HeadUnit.texts(hud.getWindow().getDecorView()).contains("hud_rpm: 800rpm"));
    }
}
