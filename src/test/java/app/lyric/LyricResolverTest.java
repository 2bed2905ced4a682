package app.lyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.KugouServer;
import hosts.LrclibServer;
import hosts.QqMusicServer;

/**
 * The lyric lookup the HUD shows from: the resolver asks its providers in turn (QQ for Flyme,
 * Kugou for Kugou players, LRCLIB last) and hands the first synced lyric to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricResolverTest {
    final LrclibServer lrclib = new LrclibServer();
    final KugouServer kugou = new KugouServer();
    final QqMusicServer qq = new QqMusicServer();
    final List<LyricResult> hits = new ArrayList<>();
    LyricResolver resolver;

    @Before
    public void setUp() throws Exception {
        lrclib.start();
        kugou.start();
        qq.start();
        resolver = new LyricResolver(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        resolver.release();
        lrclib.stop();
        kugou.stop();
        qq.stop();
    }

    static TrackMetadata track(String pkg, String title, String artist, String album, long durationMs, String songId) {
        HashMap<String, String> raw = new HashMap<>();
        if (songId != null) {
            raw.put("songId", songId);
        }
        return new TrackMetadata(pkg, title, artist, album, null, durationMs, 0L, raw);
    }

    void resolve(TrackMetadata t) {
        resolver.resolve(t, (m, r) -> hits.add(r));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void lrclibGivesTheCurrentTracksSyncedLyricThenServesItFromCache() throws Exception {
        TrackMetadata nightDrive = track("com.velmetra.demo.player", "Night Drive", "Velme Band", "Roads", 215_000L, null);
        // The player skips to the next song before the first lookup is done: only the newer one is delivered.
        resolve(track("com.velmetra.demo.player", "夜航", "示例乐队", "城市", 198_000L, null));
        resolve(nightDrive);
        await(() -> !hits.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, hits.size());
        LyricResult hit = hits.get(0);
        assertEquals("Night Drive", hit.title);
        assertEquals("Velme Band", hit.artist);
        assertEquals("lrclib", hit.source);
        assertEquals("[00:01.00]Lights along the ring road\n[00:05.50]Engine hums a quiet tune\n"
                + "[00:10.20]Every sign is pointing home", hit.syncedText);

        // Asked again, the track is answered from the fetcher's cache without a request.
        int asked = lrclib.requests;
        resolve(nightDrive);
        await(() -> hits.size() > 1);
        assertEquals(2, hits.size());
        assertEquals(hit.syncedText, hits.get(1).syncedText);
        assertEquals("Night Drive", hits.get(1).title);
        assertEquals(asked, lrclib.requests);
    }

    @Test
    public void missesMoveDownTheChainAndLeaveTheTrackFreeToBeAskedAgain() throws Exception {
        // Flyme song QQ does not know: QQ misses, LRCLIB answers, its word tags dropped and in simplified script.
        resolve(track("com.flyme.auto.music", "夜航", "示例乐队", "城市", 198_000L, "555"));
        await(() -> !hits.isEmpty());
        assertTrue("QQ asked first", qq.requests > 0);
        assertEquals(1, hits.size());
        assertEquals("lrclib", hits.get(0).source);
        assertEquals("[00:05.00]灯火渐远\n[00:09.30]车窗外的风\n[00:14.80]把时间吹成一条线", hits.get(0).syncedText);

        // A Kugou song with no synced lyric anywhere: Kugou and LRCLIB both miss, nothing is delivered.
        TrackMetadata quiet = track("com.kugou.android.auto", "Quiet Song", "Velme Band", "Roads", 180_000L, null);
        int lrclibBefore = lrclib.requests;
        resolve(quiet);
        await(() -> resolver.lastRequestKey == null);
        assertTrue("LRCLIB asked", lrclib.requests > lrclibBefore);
        int kugouAsked = kugou.requests;
        int lrclibAsked = lrclib.requests;

        // The same track is looked up again: Kugou is asked anew, LRCLIB answers from its remembered miss.
        resolve(quiet);
        await(() -> resolver.lastRequestKey == null);
        assertTrue("asked again after the miss", kugou.requests > kugouAsked);
        assertEquals(lrclibAsked, lrclib.requests);
        assertEquals(1, hits.size());
    }
}
