package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ecarx.xui.adaptapi.car.SimulatedCar;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.managers.scene.SceneAutomationManager;
import cn.velmetra.service.VehicleCoreService;

/**
 * The car's gear, ignition and speed reach the sensor listeners; shifting to P switches the HUD
 * display mode to the P-gear target only with that option on, and leaving P brings the old mode back
 * (SR when no mode was ever picked); a mode picked in the HUD page's mode picker reaches the car.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class CarSceneTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void reportsCarChangesAndSwitchesTheHudModeInPark() throws Exception {
        unit = HeadUnit.start().userConfig("user-config.properties");
        unit.startService(new Intent(unit.app, VehicleCoreService.class));
        HeadUnit.idle(3000);
        // No mode picked yet: the HUD runs in SR (mode 1).
        List<String> heard = new CopyOnWriteArrayList<>();
        VehicleSensorManager.getInstance(unit.app).registerListener(new VehicleSensorManager.Listener() {
            @Override public void onGearChanged(int gear) { heard.add("gear " + gear); }
            @Override public void onIgnitionChanged(int ignition) { heard.add("ignition " + ignition); }
            @Override public void onSpeedChanged(float speed) { heard.add("speed " + speed); }
        });

        unit.car.putSensorValue(ISensor.SENSOR_TYPE_CAR_SPEED, 0f);
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_PARK);
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_IGNITION_STATE, ISensor.IGNITION_STATE_ON);
        HeadUnit.idle(500);
        assertEquals(List.of("speed 0.0", "gear " + ISensor.GEAR_PARK, "ignition " + ISensor.IGNITION_STATE_ON), heard);
        assertEquals("option off: the HUD stays in SR", 1, hudMode());

        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_DRIVE);
        SceneAutomationManager.getInstance(unit.app).setParkHudModeTarget(2);
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_PARK);
        HeadUnit.idle(500);
        assertEquals("P with the option on: AR", 2, hudMode());

        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_DRIVE);
        HeadUnit.idle(500);
        assertEquals("leaving P restores SR", 1, hudMode());
        assertTrue(heard.toString(), heard.contains("gear " + ISensor.GEAR_DRIVE));

        // The HUD page's mode picker: 极简, the risk box ticked, confirmed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(300);
        ((RadioButton) main.findViewById(R.id.rb_page_hud)).performClick();
        HeadUnit.idle(300);
        main.findViewById(R.id.btn_gearPSetting).performClick();
        TextView simple = (TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(3);
        assertEquals("极简", simple.getText().toString());
        simple.performClick();
        HeadUnit.idle(200);
        AlertDialog risk = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup riskView = (ViewGroup) shadowOf(risk).getView();
        riskView.getChildAt(riskView.getChildCount() - 1).performClick();
        risk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HeadUnit.idle(500);
        assertEquals(3, main.hudController.currentMode);
        assertEquals("the picked mode reaches the car", 3, hudMode());

        // Away from the HUD page the car parks into AR; back on the page, the HUD shows its mode.
        ((RadioButton) main.findViewById(R.id.rb_page_steering)).performClick();
        unit.car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_PARK);
        HeadUnit.idle(500);
        assertEquals(2, HudManager.getInstance(unit.app).getEffectiveHudDisplayMode());
        ((RadioButton) main.findViewById(R.id.rb_page_hud)).performClick();
        HeadUnit.idle(300);
        assertEquals("a later visit refreshes the page", 3, HudManager.getInstance(unit.app).getEffectiveHudDisplayMode());
    }

    int hudMode() {
        return unit.car.getFunctionValue(SimulatedCar.HUD_DISPLAY_MODE_FUNCTION);
    }
}
