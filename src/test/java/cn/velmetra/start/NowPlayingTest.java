/*
 * Starts the vehicle service and notification listener without activation, then queries the
 * now-playing provider and checks both its single row and the broadcast the query sends.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velmetra.bridge.NowPlayingProvider;
import cn.velmetra.service.VehicleCoreService;

/**
 * The desktop card's now-playing provider answers one row and asks for a fresh media broadcast.
 * The song reaches the store only with cluster sync, which needs activation: unactivated, the row
 * is empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class NowPlayingTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    @Test
    public void providerAnswersOneRowBehindActivation() throws Exception {
        unit = HeadUnit.start().userConfig("user-config.properties");
        // Registers the provider under the cn.velmetra.nowplaying authority that the content URIs
        // below use.
        Robolectric.setupContentProvider(NowPlayingProvider.class, "cn.velmetra.nowplaying");
        unit.startService(new Intent(unit.app, VehicleCoreService.class));
        unit.connectNotificationListener();
        HeadUnit.idle(3000);
        // Drops broadcasts sent during start-up, so the rebroadcast request found below was sent
        // after this point.
        shadowOf(unit.app).clearBroadcastIntents();

        try (Cursor cursor = unit.app.getContentResolver().query(Uri.parse("content://cn.velmetra.nowplaying/now_playing"),
                new String[] {"title", "is_playing", "package"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            // Without activation the title is empty and is_playing is 0, while the package column
            // is still filled.
            assertEquals("", cursor.getString(0));
            assertEquals(0, cursor.getInt(1));
            assertEquals("io.dushu.car", cursor.getString(2));
        }
        List<Intent> sent = shadowOf(unit.app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST".equals(i.getAction())));
        // A path other than now_playing gets a null cursor.
        assertNull(unit.app.getContentResolver().query(Uri.parse("content://cn.velmetra.nowplaying/other"), null, null, null, null));
    }
}
