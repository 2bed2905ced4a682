/*
 * Starts the core service on a simulated head unit and checks its start phases and the HUD
 * presentation. The car is put back into park with the ignition locked, then started through
 * HeadUnit and given three seconds of looper time. After that the car drives, and the test reads
 * the phaseTimings keys and the HUD's texts. Finally it destroys the service and inspects
 * CarServiceManager's listener list.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Presentation;
import android.content.Intent;

import com.ecarx.xui.adaptapi.car.sensor.ISensor;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.media.VehicleServiceListener;
import cn.velmetra.managers.CarServiceManager;
import cn.velmetra.service.VehicleCoreService;

/**
 * The core service runs every start phase and brings the HUD up on the car's second display once
 * the car drives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class CoreServiceTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void runsAllPhasesAndShowsTheHudOnTheSecondDisplay() throws Exception {
        unit = HeadUnit.start().userConfig("user-config.properties");
        // HeadUnit.start() leaves the car driving, so the gear and ignition are reset before the
        // service starts; otherwise the no-HUD-while-parked check would run against a driving car.
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_PARK);
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_IGNITION_STATE, ISensor.IGNITION_STATE_LOCK);
        VehicleCoreService service = unit.startService(new Intent(unit.app, VehicleCoreService.class).putExtra("source", "test"));
        HeadUnit.idle(3000);
        assertNull("no HUD while parked", AppStart.hudPresentation(unit.hudDisplayId));
        unit.drive();
        HeadUnit.idle(1000);

        // The first and last checks rely on the key set iterating in the order the phases were
        // recorded; copyOf keeps that order.
        List<String> phases = List.copyOf(service.phaseTimings.keySet());
        assertEquals("START", phases.get(0));
        assertTrue(phases.toString(), phases.contains("Phase-9 VoiceCommandManager.init"));
        assertEquals("Phase-14 prefetchUpdatePackage", phases.get(phases.size() - 1));

        Presentation hud = AppStart.hudPresentation(unit.hudDisplayId);
        assertNotNull("HUD shown on display " + unit.hudDisplayId, hud);
        assertTrue(HeadUnit.texts(hud.getWindow().getDecorView()).contains("gear: D"));

        // Destroyed, the service leaves no car-service listener holding it.
        service.onDestroy();
        assertTrue(CarServiceManager.getInstance(unit.app).listeners.stream().noneMatch(VehicleServiceListener.class::isInstance));
    }
}
