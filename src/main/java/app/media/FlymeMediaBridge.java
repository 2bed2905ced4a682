/*
 * Process-wide hub that tracks the Flyme music player's current track and play state and forwards
 * them to the HUD side. start() creates a background handler thread and wires in three feeds:
 * logcat events through the listener, OneOS audio source changes, and a bound music service
 * client. stop() unhooks these and ends the thread. Most incoming events are posted as tasks to
 * that handler, where they replace mediaInfo and dispatch only when it differs from a snapshot
 * taken beforehand. Dispatch runs immediately only while the OneOS source is the Flyme package;
 * otherwise it is scheduled for later on the handler.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import app.flyme.music.FlymeConnector;
import app.hud.ActionRunnable;
import app.logging.LogHelper;
import app.lyric.LyricResolver;
import app.ui.ActivityHolder;

import cn.velmetra.managers.CoverUpdateTask;
import cn.velmetra.managers.GeelyOneOsAudioSourceManager;
import cn.velmetra.managers.LogcatEventCatcherManager;

import java.io.InputStream;

public final class FlymeMediaBridge {
    /**
     * Created lazily by getInstance. Afterwards, every caller shares this one bridge.
     */
    public static FlymeMediaBridge instance;


    public final Context context;
    public final AudioSourceListener audioSourceListener = new AudioSourceListener(this);
    public final LogcatEventListener logcatListener = new LogcatEventListener(this);


    /**
     * Volatile, so a write from one thread is seen by readers on others, such as the handler
     * thread.
     */
    public volatile FlymeMediaCallback callback;
    /**
     * Both this and the handler are null until start() and again after stop(). post() checks the
     * handler to drop tasks while stopped.
     */
    public HandlerThread handlerThread;
    public Handler handler;
    public LyricResolver mediaSession;
    public FlymeConnector serviceClient;
    public LogcatEventCatcherManager logcatCatcher;
    /**
     * Current track snapshot, null until the first event. Tasks swap in a new object, except
     * updateCover, which sets art on it in place.
     */
    public MediaInfo mediaInfo;
    public String lastArtworkUrl;
    public Bitmap lastCover;
    public boolean active;
    /**
     * Last play state reported by logcat. Song changes copy it into the playing flag of the new
     * info.
     */
    public boolean logcatPlaying;

    /**
     * This field and the following pending ones hold a cover that updateCover received for a track
     * other than the current one. A newer mismatch overwrites them.
     */
    public String pendingArtworkUri;
    public Bitmap pendingCover;
    public String pendingArtist;
    public String pendingTitle;
    public String currentLyric;
    public String pendingArtworkDownloadUri;
    public String pendingSongId;

    public FlymeMediaBridge(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a Flyme-package info with the given playing flag. It copies title, artist, album,
     * art, URI, id, times and lyric fields from info, or uses empty strings, null art and zero
     * times when info is null. createdAt and logcatLyric are not carried over.
     */
    public static MediaInfo createInfo(MediaInfo info, boolean s) {
        String pkg = "com.flyme.auto.music";
        String current = (info != null) ? info.title : "";
        String lyric = (info != null) ? info.artist : "";
        String artist = (info != null) ? info.album : "";
        Bitmap cover = (info != null) ? info.art : null;
        Uri uri = (info != null) ? info.artUri : null;
        long durationMs = (info != null) ? info.durationMs : 0;
        long positionMs = (info != null) ? info.positionMs : 0;
        MediaInfo newInfo = new MediaInfo(pkg, current, lyric, artist, cover, uri, s, (info != null) ? info.mediaId : null, durationMs, positionMs);
        if (info != null) {
            newInfo.lyricSource = info.lyricSource;
            newInfo.lyric = info.lyric;
        }
        return newInfo;
    }

    /**
     * Null in gives null out. Unlike createInfo, this keeps the stored package, playing flag,
     * createdAt and logcatLyric.
     */
    public static MediaInfo cloneInfo(MediaInfo s) {
        if (s == null) return null;
        MediaInfo mi = new MediaInfo(s.packageName, s.title, s.artist, s.album, s.art, s.artUri, s.playing, s.mediaId, s.durationMs, s.positionMs);
        mi.createdAt = s.createdAt;
        mi.lyricSource = s.lyricSource;
        mi.lyric = s.lyric;
        mi.logcatLyric = s.logcatLyric;
        return mi;
    }

    public static boolean isFlymeSourceActive() {
        try {
            String activePackage = GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName();
            return "com.flyme.auto.music".equals(activePackage);
        } catch (Throwable t) {
            LogHelper.warn(t, new StringBuilder("Failed to query current OneOS source: "), "FlymeMediaBridge");
            return false;
        }
    }

    /**
     * Returns true when there is no previous info, or when differsFrom, playing, duration,
     * position, media id, art URI, lyric source or lyric differ. A null s short-circuits every
     * later test, but j1 must not be null. URIs are compared as strings, so two null URIs match.
     */
    public static boolean mediaInfoChanged(MediaInfo s, MediaInfo j1) {
        boolean varchanged = s == null || j1.differsFrom(s) || s.playing != j1.playing || s.durationMs != j1.durationMs || s.positionMs != j1.positionMs;
        boolean changed = varchanged || !TextUtils.equals(s.mediaId, j1.mediaId)
                || !TextUtils.equals(String.valueOf(s.artUri), String.valueOf(j1.artUri))
                || !TextUtils.equals(s.lyricSource, j1.lyricSource);
        return changed || !TextUtils.equals(s.lyric, j1.lyric);
    }

    /**
     * Null covers, and covers arriving while nothing is playing, are ignored. A cover for another
     * track is parked in the pending fields. A matching cover is set on the current info and sent
     * once the source is Flyme.
     */
    public final void updateCover(String mediaId, String artUri, String title, String artist, Bitmap cover) {
        MediaInfo media = mediaInfo;
        if (media == null || cover == null || !media.playing) {
            return;
        }
        if (!matchesCurrentMedia(mediaId, artUri, title, artist)) {
            pendingSongId = mediaId;
            pendingArtworkUri = artUri;
            pendingTitle = title;
            pendingArtist = artist;
            pendingCover = cover;
            return;
        }
        mediaInfo.art = cover;
        runWhenSourceActive(new cn.velmetra.managers.DispatchTask(this, "APP_COVER_FLYME", cover, mediaInfo.title, mediaInfo.artist), "APP_COVER_FLYME");
    }

    public final boolean dispatchMedia(MediaInfo info, String chain, CoverUpdateTask task) {
        // Null info is refused. Otherwise an ActionRunnable carrying the info, chain tag and
        // optional cover task runs now or later, and this returns true only when it ran at once.
        if (info == null) {
            AppLog.debug("FlymeMediaBridge", "Skip Flyme media dispatch without media identity: " + info);
            return false;
        }
        return runWhenSourceActive(new ActionRunnable(this, info, chain, task, 2), chain);
    }

    public static void activateSource(FlymeMediaBridge bridge) {
        // Source activation is queued on the handler and may run after the source has already
        // moved away, so the source is checked again here.
        if (!isFlymeSourceActive()) {
            String currentAppSource = GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName();
            AppLog.info("FlymeMediaBridge", "Skip stale Flyme source activation because current source is not Flyme: " + currentAppSource);
            return;
        }
        AppLog.info("FlymeMediaBridge", "Flyme source focus changed: focused=true");
        AppLog.debug("FlymeMediaBridge", "Prepare Flyme source refresh: info=" + bridge.mediaInfo + ", logcatIsPlaying=" + bridge.logcatPlaying + ", pendingArtworkDownloadUri=" + bridge.pendingArtworkDownloadUri + ", pendingArtworkUri=" + bridge.pendingArtworkUri);
        MediaInfo cachedMediaInfo = cloneInfo(bridge.mediaInfo);
        // Cached info is usable if it has a title, id, art or art URI. It is republished as
        // playing, with times and lyric cleared and a fresh timestamp.
        if (cachedMediaInfo != null && (!TextUtils.isEmpty(cachedMediaInfo.title) || !TextUtils.isEmpty(cachedMediaInfo.mediaId) || cachedMediaInfo.art != null || cachedMediaInfo.artUri != null)) {
            cachedMediaInfo.playing = true;
            cachedMediaInfo.durationMs = 0;
            cachedMediaInfo.positionMs = 0;
            cachedMediaInfo.lyricSource = null;
            cachedMediaInfo.lyric = null;
            cachedMediaInfo.createdAt = System.currentTimeMillis();
            // The bridge stores its own copy, so the object handed to dispatch is separate from
            // mediaInfo.
            bridge.mediaInfo = cloneInfo(cachedMediaInfo);
            bridge.dispatchMedia(cachedMediaInfo, "APP_MEDIA_INFO_FLYME_SOURCE_ACTIVATED_CACHED", null);
        } else {
            // With nothing usable cached, an empty Flyme info is announced as playing. Only if
            // that dispatch ran at once is it followed by an idle copy with playing false.
            MediaInfo initialMediaInfo = createInfo(null, true);
            initialMediaInfo.playing = true;
            initialMediaInfo.durationMs = 0;
            initialMediaInfo.positionMs = 0;
            initialMediaInfo.lyricSource = null;
            initialMediaInfo.lyric = null;
            initialMediaInfo.createdAt = System.currentTimeMillis();
            if (bridge.dispatchMedia(cloneInfo(initialMediaInfo), "APP_MEDIA_INFO_FLYME_SOURCE_ACTIVATED", null)) {
                MediaInfo idleMediaInfo = cloneInfo(initialMediaInfo);
                idleMediaInfo.playing = false;
                idleMediaInfo.createdAt = System.currentTimeMillis();
                bridge.dispatchMedia(idleMediaInfo, "APP_MEDIA_INFO_FLYME_SOURCE_IDLE", null);
            }
        }
        // Each feed is then refreshed. Logcat capture restarts if it had stopped, and the service
        // client re-registers callbacks on a live binder or binds again.
        LogcatEventCatcherManager logcatCatcher = bridge.logcatCatcher;
        if (logcatCatcher != null) {
            logcatCatcher.refreshQQMusicFallback();
            if (!logcatCatcher.isRunning()) {
                logcatCatcher.startCapture();
            }
        }
        FlymeConnector serviceClient = bridge.serviceClient;
        if (serviceClient != null) {
            if (serviceClient.bound && serviceClient.binder != null) {
                serviceClient.log("refresh current snapshot");
                serviceClient.registerCallbacks(serviceClient.binder);
            } else {
                serviceClient.bindMusicService();
            }
        }
        AppLog.info("FlymeMediaBridge", "OneOS Flyme source activated, refreshed SDK and logcat fallback");
    }

    public final boolean isPlaybackActive() {
        MediaInfo media = mediaInfo;
        // All four conditions must hold, so a track at position 0 ms counts as not active.
        return media != null && media.playing && media.durationMs > 0 && media.positionMs > 0;
    }

    public final boolean matchesCurrentMedia(String mediaId, String artUri, String title, String artist) {
        MediaInfo media = mediaInfo;
        if (media == null) {
            return false;
        }
        if (!TextUtils.isEmpty(mediaId) && !TextUtils.isEmpty(media.mediaId)) {
            return TextUtils.equals(mediaId, media.mediaId);
        }
        if (!TextUtils.isEmpty(artUri) && media.artUri != null) {
            return TextUtils.equals(artUri, media.artUri.toString());
        }
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(media.title)) {
            return false;
        }
        if (!TextUtils.equals(title, media.title)) {
            return false;
        }
        return TextUtils.isEmpty(artist) || TextUtils.isEmpty(media.artist) || TextUtils.equals(artist, media.artist);
    }


    /**
     * Drops the runnable while the bridge is not started or already stopped.
     */
    public final void post(Runnable r) {
        Handler h = handler;
        if (h != null) {
            h.post(r);
        }
    }

    /**
     * Synchronized and idempotent: a second call returns while the thread exists. On an emulator
     * nothing is built, so handler stays null and post() drops every task. The first activation
     * task is queued only after all feeds are wired.
     */
    public final synchronized void start() {
        if (handlerThread != null) {
            return;
        }
        if (HudLayouts.isEmulator()) {
            AppLog.info("FlymeMediaBridge", "Skip FlymeMediaBridge on emulator");
            return;
        }
        handlerThread = new HandlerThread("FlymeMediaBridge");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mediaSession = new LyricResolver(context, handler);
        logcatCatcher = LogcatEventCatcherManager.getInstance(context);
        logcatCatcher.addListener(logcatListener);
        logcatCatcher.setQQMusicFallbackEnabled(true);
        if (!logcatCatcher.isRunning()) {
            logcatCatcher.startCapture();
        }
        GeelyOneOsAudioSourceManager.getInstance().addOnAudioSourceChangedListener(audioSourceListener);
        serviceClient = new FlymeConnector(context);
        serviceClient.bridge = new ActivityHolder(26, this);
        serviceClient.bindMusicService();
        post(new SourceActivationTask(this, 0));
        AppLog.info("FlymeMediaBridge", "FlymeMediaBridge started");
    }

    public final synchronized void stop() {
        FlymeConnector client = serviceClient;
        // Unlink and unbind failures are swallowed so that the rest of teardown still runs.
        if (client != null) {
            client.bound = false;
            IBinder binder = client.binder;
            if (binder != null) {
                try {
                    binder.unlinkToDeath(client.deathRecipient, 0);
                } catch (Throwable ignored) {}
            }
            try {
                client.context.unbindService(client.serviceConnection);
            } catch (Throwable ignored) {}
            client.binder = null;
            client.setConnected(false);
            serviceClient = null;
        }
        if (logcatCatcher != null) {
            logcatCatcher.removeListener(logcatListener);
            logcatCatcher.setQQMusicFallbackEnabled(false);
            logcatCatcher = null;
        }
        GeelyOneOsAudioSourceManager.getInstance().removeOnAudioSourceChangedListener(audioSourceListener);
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (handlerThread != null) {
            // quitSafely lets messages already due finish before the looper exits. Nulling the
            // handler makes later post() calls no-ops and lets start() build a fresh thread.
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
        AppLog.info("FlymeMediaBridge", "FlymeMediaBridge stopped");
    }

    public final Bitmap loadArtwork(String urlString) {
        if (urlString.startsWith("content://")) {
            try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(urlString))) {
                return input != null ? BitmapFactory.decodeStream(input) : null;
            } catch (Throwable t) {
                LogHelper.warn(t, new StringBuilder("Failed to load Flyme content artwork: "), "FlymeMediaBridge");
                return null;
            }
        }
        return HudLayouts.downloadBitmap(urlString);
    }

    /**
     * Synchronized so concurrent first calls create a single instance. The context passed on later
     * calls is ignored.
     */
    public static synchronized FlymeMediaBridge getInstance(Context context) {
        if (instance == null) {
            instance = new FlymeMediaBridge(context);
        }
        return instance;
    }


    /**
     * When Flyme is the source, r runs on the calling thread and this returns true. Otherwise a
     * wrapper carrying r and the tag is posted to run 500 ms later, and this returns false. It
     * also returns false, scheduling nothing, when the bridge is stopped.
     */
    public final boolean runWhenSourceActive(Runnable r, String tag) {
        Handler h;
        if (isFlymeSourceActive()) {
            r.run();
            return true;
        }
        h = handler;
        AppLog.debug("FlymeMediaBridge", "Delay Flyme dispatch until source settles: chain=" + tag + ", currentPkg=" + GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName());
        if (h == null) {
            return false;
        }
        h.postDelayed(new androidx.emoji2.text.k_2(this, r, tag, 10), 500L);
        return false;
    }


}
