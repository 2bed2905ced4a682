package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Presentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.jallaza.lib.oneosapi.mediacenter.constant.MediaCenterConstant;

import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.LogcatEventCatcherManager;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.service.VehicleCoreService;

/**
 * The HUD shows the car's values, the map app's guidance and the playing song with the line of
 * its lyric that LRCLIB's synced lyrics give for the position; a Kugou player's song with its line
 * from Kugou, and Flyme's lyric line from its log.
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

        // The settings' preview shows every component; leaving it hides the volume indicator again.
        View volume = component(hud.getWindow().getDecorView(), "volume");
        HudManager.getInstance(unit.app).setPreviewMode(true);
        HeadUnit.idle(500);
        assertEquals(View.VISIBLE, volume.getVisibility());
        HudManager.getInstance(unit.app).setPreviewMode(false);
        HeadUnit.idle(500);
        assertEquals(View.GONE, volume.getVisibility());

        // A song on the Kugou player, whose lyric Kugou finds before the HUD's thread comes round
        // to the song.
        int kugouAsked = unit.kugou.requests;
        unit.playSong("com.kugou.android.auto", "夜航", "示例乐队", "城市", 198_000L, 10_000L);
        Thread.sleep(1000);
        HeadUnit.idle(2000);
        assertTrue("lyric asked of Kugou", unit.kugou.requests > kugouAsked);
        shown = HeadUnit.texts(hud.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("song_lyric: 车窗外的风"));

        // The source turns to Flyme, whose lyric line comes only from its log; its lines are handed
        // to the app's line handler as the logcat reader does.
        unit.oneOs.mediaCenter.setSource(MediaCenterConstant.AudioSource.AUDIO_SOURCE_ONLINE.ordinal(),
                MediaCenterConstant.AppSource.FLYME_MUSIC.ordinal(), null);
        HeadUnit.idle(1000);
        LogcatEventCatcherManager logcat = LogcatEventCatcherManager.getInstance(unit.app);
        logcat.processLogLine("I/AutoMusic--1( 2345): PLAY_SONG_CHANGED id=90002, name=Night Drive, album=Roads, "
                + "singer=Velme Band, duration=215000, pic=");
        logcat.processLogLine("I/AutoMusic--1( 2345): PLAY_STATE_CHANGED 3 -> 4");
        logcat.processLogLine("I/AutoMusic--1( 2345): onLyricLineChange line.text = Lights along the ring road");
        HeadUnit.idle(2000);
        shown = HeadUnit.texts(hud.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("song_lyric: Lights along the ring road"));
    }

    static View component(View view, String type) {
        if (view.getTag() instanceof HudComponentData && type.equals(((HudComponentData) view.getTag()).type)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = component(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
