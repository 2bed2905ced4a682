/*
 * Reads the system log through a logcat child process and turns matching lines into callbacks on
 * registered EventListener objects: long-press key codes always, and song changes, play/pause
 * states, lyric lines and artwork when the music fallback flag adds the AutoMusic tag.
 * startCapture starts a capture thread, and processLogLine routes each line by substring and regex
 * to the dispatch methods; every listener call is wrapped so one failing listener does not stop
 * the rest. Enabling the fallback also arms bootstrap attempts on a scheduled single thread.
 * Artwork work for a URL is queued to a separate single-thread executor, backed by an LRU bitmap
 * cache and a pending set that prevent duplicate queueing. The running flag, the process handle
 * and the fallback flag are shared across these threads.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import app.lorbeto.AppLog;
import app.hud.settings.LogcatCaptureTask;
import app.ui.color.DispatchTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatEventCatcherManager {

    /**
     * Holds a raw song-change log line waiting to be dispatched; processLogLine clears it on any
     * new song line and passes it to dispatchSongChanged the first time a playing state arrives
     * while it is set. Volatile so a write from one thread is seen by the others.
     */
    public volatile String deferredSong;

    /**
     * Set to true by waitForMusicSource when the media center is still not ready after one wait;
     * nothing here resets it.
     */
    public volatile boolean bootstrapSkipped;

    private static final int MAX_BOOTSTRAP_RETRIES = 5;

    private static final long BOOTSTRAP_RETRY_DELAY_MS = 1000;

    /**
     * Cache budget in bytes, 3 × 1024 × 1024 = 3,145,728, measured by sizeOf as each bitmap's byte
     * count.
     */
    private static final int ARTWORK_CACHE_SIZE = 3 * 1024 * 1024;

    /**
     * Callbacks run on whichever thread calls the dispatch methods; only
     * onKeyCodeLongPressDetected is abstract, so implementers override just the events they need.
     */
    public interface EventListener {

        void onKeyCodeLongPressDetected(int keyCode, String rawLine);

        default void onQQMusicSongChanged(String songId, String songName,
                                          String singer, String album) {
        }

        /**
         * dispatchSongChanged calls this five-argument variant; its default drops picUrl and
         * forwards to the four-argument form, so an implementer may override either one.
         */
        default void onQQMusicSongChanged(String songId, String songName,
                                          String singer, String album, String picUrl) {
            onQQMusicSongChanged(songId, songName, singer, album);
        }

        default void onQQMusicStateChanged(boolean isPlaying) {
        }

        default void onQQMusicLyricLine(String lyricText) {
        }

        default void onLyricDetected(String title, String lyric) {
        }

        default void onCaptureError(String message, Throwable throwable) {
        }

        default void onQQMusicArtworkDownloaded(String songKey, Bitmap bitmap) {
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile LogcatEventCatcherManager instance;

    public static final Pattern KEY_CODE_PATTERN = Pattern.compile("keyCode->(\\d+)");
    public static final Pattern LONG_PRESS_PATTERN = Pattern.compile("onLongPressTriggered");

    /**
     * Groups are id (digits), name, album, singer and everything after "pic=". For
     * "PLAY_SONG_CHANGED id=42, name=A, album=B, singer=C, x=1, pic=P" the lazy groups give 42, A,
     * B, C and P; the name ends at the first ", album=" that follows it.
     */
    public static final Pattern SONG_CHANGED_PATTERN =
            Pattern.compile("PLAY_SONG_CHANGED id=(\\d+), name=(.*?), album=(.*?), singer=(.*?), .*?pic=(.*)");

    public static final Pattern PLAY_STATE_PATTERN =
            Pattern.compile("PLAY_STATE_CHANGED \\d+ -> (\\d+)");

    public static final Pattern QM_PLAY_STATE_PATTERN =
            Pattern.compile("\\[QmPlayerController2\\] observePlayState (\\d+)");

    public static final Pattern TRACK_MANAGER_PATTERN =
            Pattern.compile("\\[TrackManager\\] observePlayState: (\\d+) lastStatus:");

    public static final Pattern LYRIC_LINE_PATTERN =
            Pattern.compile("onLyricLineChange line\\.text = (.*)");

    public final Context appContext;

    /**
     * Copy-on-write list: each dispatch loop iterates a snapshot, so listeners can be added or
     * removed during a callback without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Serialises the whole AutoMusic branch of processLogLine, so the deferred-song check and the
     * state dispatch of one line are not interleaved with another such line.
     */
    public final Object stateLock = new Object();

    public final AtomicBoolean running = new AtomicBoolean(false);

    public final AtomicBoolean qqFallbackEnabled = new AtomicBoolean(false);

    /**
     * True while a bootstrap task is queued on retryScheduler; the compare-and-set in
     * scheduleBootstrapRetry keeps at most one pending, and disabling the fallback clears it.
     */
    public final AtomicBoolean retryScheduled = new AtomicBoolean(false);

    public final LruCache<String, Bitmap> artworkCache = new LruCache<String, Bitmap>(ARTWORK_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Size in bytes, so a 500 × 500 ARGB_8888 bitmap counts 1,000,000; three such fit the
            // 3,145,728 budget and a fourth evicts the least recently used.
            return value == null ? 0 : value.getByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Evicted bitmaps are not recycled, because listeners may still hold them; the
            // garbage collector reclaims them once nothing references them.
            if (evicted && oldValue != null && oldValue != newValue && !oldValue.isRecycled()) {
                AppLog.debug("LogcatEventCatcher", "QQ artwork evicted: " + key);
            }
        }
    };

    /**
     * Keys of the form "name:singer\nurl" already queued for download; every access synchronizes
     * on the set itself because HashSet is not thread-safe.
     */
    public final HashSet<String> pendingDownloads = new HashSet<>();

    public final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    public final ScheduledExecutorService retryScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));

    /**
     * Handle to the running logcat child; destroyed by stopCapture, and by
     * setQQMusicFallbackEnabled while capture is running.
     */
    public Process logcatProcess;

    public Thread captureThread;

    /**
     * Lazy singleton with double-checked locking; only the first caller's context is used and
     * later contexts are ignored.
     */
    public static LogcatEventCatcherManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LogcatEventCatcherManager.class) {
                if (instance == null) {
                    instance = new LogcatEventCatcherManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps only the application context, so an Activity passed in is not retained by the
     * singleton.
     */
    public LogcatEventCatcherManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Builds the argument list for the logcat process. "-T 1" starts from the last buffered line
     * instead of replaying the whole buffer, "-v brief" selects the compact format, each "tag:I"
     * admits that tag at Info level or above, and the trailing "*:S" silences every other tag.
     * With the fallback enabled the list reads: logcat -T 1 -v brief
     * InputServiceLog-KeyCodeActionImpl:I AutoMusic--1:I *:S.
     */
    public final ArrayList<String> buildLogcatCommand() {
        ArrayList<String> command = new ArrayList<>();
        command.add("/system/bin/logcat");
        command.add("-T");
        command.add("1");
        command.add("-v");
        command.add("brief");
        command.add("InputServiceLog-KeyCodeActionImpl:I");

        // The QQ Music fallback additionally listens to the AutoMusic tag.
        if (qqFallbackEnabled.get()) {
            command.add("AutoMusic--1:I");
        }
        command.add("*:S");
        return command;
    }

    /**
     * Ignores null and duplicates, so a listener registered twice still receives each event once.
     */
    public void addListener(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Acts only when the value actually changes. Turning it on queues a bootstrap attempt with
     * retry count 0 and no delay; turning it off clears retryScheduled so a later enable can
     * schedule again.
     */
    public void setQQMusicFallbackEnabled(boolean enabled) {
        boolean old = qqFallbackEnabled.getAndSet(enabled);
        if (old != enabled) {
            AppLog.info("LogcatEventCatcher", "QQ Music logcat fallback enabled=" + enabled);
            if (enabled) {
                scheduleBootstrapRetry(0, 0, "requested");
            } else {
                retryScheduled.set(false);
            }
            // Destroying the live process ends its output; the tag list is read only in
            // buildLogcatCommand, so the old process cannot pick up the changed flag. The local
            // copy avoids a second read of a field another thread may null.
            if (running.get()) {
                Process process = logcatProcess;
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /**
     * If the fallback is off this just enables it, which already schedules a bootstrap; otherwise
     * it asks for a fresh immediate attempt, which is dropped when one is already pending.
     */
    public void refreshQQMusicFallback() {
        if (!qqFallbackEnabled.get()) {
            setQQMusicFallbackEnabled(true);
            return;
        }

        AppLog.info("LogcatEventCatcher", "QQ Music logcat fallback refresh requested");
        scheduleBootstrapRetry(0, 0, "requested");
    }

    /**
     * A disabled fallback, or a retryCount at or past MAX_BOOTSTRAP_RETRIES, clears the pending
     * flag and returns, so counts 0 through 4 can be scheduled and a count of 5 ends the chain.
     */
    public final void scheduleBootstrapRetry(int retryCount, long delayMs, String reason) {
        if (!qqFallbackEnabled.get()) {
            retryScheduled.set(false);
            AppLog.debug("LogcatEventCatcher", "Bootstrap retry skipped because fallback disabled: " + reason);
            return;
        }
        if (retryCount >= MAX_BOOTSTRAP_RETRIES) {
            retryScheduled.set(false);
            AppLog.debug("LogcatEventCatcher", "Bootstrap retry exhausted: " + reason + ", retryCount=" + retryCount);
            return;
        }

        // Only the caller that flips the flag from false to true schedules; a concurrent or
        // repeated request while one is pending is logged and dropped.
        if (!retryScheduled.compareAndSet(false, true)) {
            AppLog.debug("LogcatEventCatcher", "Bootstrap retry already scheduled: " + reason);
            return;
        }

        AppLog.info("LogcatEventCatcher", "Bootstrap retry scheduled: reason=" + reason
                + ", retry=" + retryCount + "/" + MAX_BOOTSTRAP_RETRIES
                + ", delayMs=" + delayMs);
        // The queued task receives the retry count and this manager, and runs after delayMs on the
        // single scheduler thread.
        retryScheduler.schedule(new DispatchTask(retryCount, 1, this),
                delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only when the current audio source package equals the expected string. If the
     * media center is not ready it sleeps 1000 ms once and checks again, giving up with
     * bootstrapSkipped set; a non-empty different package returns false at once; a null or empty
     * package gets one more 1000 ms wait and a re-read. The call can therefore block the calling
     * thread for about two seconds.
     */
    public final boolean waitForMusicSource() {
        // Best-effort read of the current OneOS source, retried once when it is not yet known.
        GeelyOneOsAudioSourceManager oneOsAudioSourceManager = GeelyOneOsAudioSourceManager.getInstance();
        oneOsAudioSourceManager.init(appContext);

        if (!oneOsAudioSourceManager.isMediaCenterReady()) {
            AppLog.debug("LogcatEventCatcher", "Bootstrap: OneOS MediaCenter not ready, retry after " + BOOTSTRAP_RETRY_DELAY_MS + "ms");
            try {
                Thread.sleep(BOOTSTRAP_RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt during this first wait restores the interrupt flag but does not
                // abort; the readiness check below still runs.
                Thread.currentThread().interrupt();
                AppLog.debug("LogcatEventCatcher", "Bootstrap source retry interrupted");
            }
        }

        if (!oneOsAudioSourceManager.isMediaCenterReady()) {
            bootstrapSkipped = true;
            AppLog.debug("LogcatEventCatcher", "Bootstrap: OneOS MediaCenter still not ready, skip bootstrap");
            return false;
        }

        String currentSource = oneOsAudioSourceManager.getCurrentAppSourcePackageName();
        AppLog.debug("LogcatEventCatcher", "Bootstrap: current OneOS source package = " + currentSource);

        if ("com.flyme.auto.music".equals(currentSource)) {
            return true;
        }

        // A known but different source is a definite no, so only an empty or null answer is
        // treated as not yet known and retried.
        if (!TextUtils.isEmpty(currentSource)) {
            return false;
        }

        try {
            Thread.sleep(BOOTSTRAP_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            // Here an interrupt ends the wait with false, unlike the first sleep.
            Thread.currentThread().interrupt();
            AppLog.debug("LogcatEventCatcher", "Bootstrap source retry interrupted");
            return false;
        }

        currentSource = oneOsAudioSourceManager.getCurrentAppSourcePackageName();
        AppLog.debug("LogcatEventCatcher", "Bootstrap: retry current OneOS source package = " + currentSource);
        return "com.flyme.auto.music".equals(currentSource);
    }

    /**
     * Synchronized with stopCapture so start and stop cannot interleave; a second call while
     * running does nothing.
     */
    public synchronized void startCapture() {
        if (running.get()) {
            AppLog.debug("LogcatEventCatcher", "startCapture ignored: already running");
            return;
        }

        // A missing READ_LOGS grant only logs and shows a toast; capture still starts.
        if (!PermissionManager.hasPermission(appContext, "android.permission.READ_LOGS")) {
            AppLog.warn("LogcatEventCatcher", "READ_LOGS permission not granted");
            AppLog.toast(appContext, "未授予 READ_LOGS，系统日志按键监听可能无效");
        }

        // Set before the thread starts, so isRunning already reports true when the thread begins.
        running.set(true);
        captureThread = new Thread(new LogcatCaptureTask(this, 2), "LogcatEventCatcherThread");
        captureThread.start();
        AppLog.info("LogcatEventCatcher", "Logcat capture started");
    }

    /**
     * Clears running first, then destroys the process to end its output stream and interrupts the
     * thread; both references are nulled so a later startCapture creates fresh ones.
     */
    public synchronized void stopCapture() {
        if (!running.get()) {
            return;
        }

        running.set(false);

        if (logcatProcess != null) {
            try {
                logcatProcess.destroy();
            } catch (Throwable ignored) {
            }
            logcatProcess = null;
        }

        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }

        AppLog.info("LogcatEventCatcher", "Logcat capture stopped");
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isQQMusicFallbackEnabled() {
        return qqFallbackEnabled.get();
    }

    /**
     * Logs once, then hands the error to every listener; a listener that throws is logged and
     * skipped.
     */
    public final void dispatchCaptureError(String message, Throwable throwable) {
        AppLog.error("LogcatEventCatcher", message, throwable);
        for (EventListener listener : listeners) {
            try {
                listener.onCaptureError(message, throwable);
            } catch (Throwable t) {
                AppLog.error("LogcatEventCatcher", "Listener onCaptureError failed", t);
            }
        }
    }

    /**
     * Routes one raw line, which must not be null. Any line containing "AutoMusic" is handled only
     * by the music branch and never reaches the key-code check, and a line matching nothing is
     * dropped silently.
     */
    public final void processLogLine(String line) {
        if (line.isEmpty()) {
            return;
        }

        if (line.contains("AutoMusic")) {
            synchronized (stateLock) {
                // Song changes are checked first; a new song discards any deferred line, so the
                // older one is never dispatched.
                if (SONG_CHANGED_PATTERN.matcher(line).find()) {
                    deferredSong = null;
                    dispatchSongChanged(line);
                    return;
                }

                Matcher pm = PLAY_STATE_PATTERN.matcher(line);
                if (pm.find()) {
                    int state = Integer.parseInt(pm.group(1));
                    // 4 = playing, 5 = paused; any other state is transient.
                    Boolean isPlaying = state == 4 ? Boolean.TRUE : state == 5 ? Boolean.FALSE : null;
                    if (isPlaying == null) {
                        AppLog.debug("LogcatEventCatcher", "QQ Music transient state ignored: state=" + state);
                        return;
                    }
                    // A cached song line goes out before the playing state, so listeners see the
                    // track before being told it plays; a paused state leaves the cached line in
                    // place.
                    if (isPlaying && deferredSong != null) {
                        String cachedSong = deferredSong;
                        deferredSong = null;
                        AppLog.info("LogcatEventCatcher", "Bootstrap deferred: dispatching cached song -> " + cachedSong);
                        dispatchSongChanged(cachedSong);
                    }
                    AppLog.info("LogcatEventCatcher", "QQ Music state changed: isPlaying="
                            + isPlaying + " (state=" + state + ")");
                    for (EventListener listener : listeners) {
                        try {
                            listener.onQQMusicStateChanged(isPlaying);
                        } catch (Throwable t) {
                            AppLog.error("LogcatEventCatcher", "Listener onQQMusicStateChanged failed", t);
                        }
                    }
                    return;
                }

                Matcher lm = LYRIC_LINE_PATTERN.matcher(line);
                if (lm.find()) {
                    String lyricLine = lm.group(1);
                    if (lyricLine == null || lyricLine.trim().isEmpty()) {
                        return;
                    }

                    // Whitespace-only lines and lines containing any of the three fixed status
                    // phrases are dropped, so listeners receive only trimmed lyric text.
                    String trimmed = lyricLine.trim();
                    if (trimmed.contains("正在加载歌词")
                            || trimmed.contains("暂无歌词")
                            || trimmed.contains("纯音乐，请欣赏")) {
                        return;
                    }

                    for (EventListener listener : listeners) {
                        try {
                            listener.onQQMusicLyricLine(lyricLine.trim());
                        } catch (Throwable t) {
                            AppLog.error("LogcatEventCatcher", "Listener onQQMusicLyricLine failed", t);
                        }
                    }
                }
            }
            return;
        }

        // Requires both "keyCode->" and the long-press marker on the same line; the first number
        // after "keyCode->" is used, e.g. "... keyCode->24 ... onLongPressTriggered" gives 24.
        if (line.contains("keyCode->") && LONG_PRESS_PATTERN.matcher(line).find()) {
            Integer keyCode = null;
            Matcher matcher = KEY_CODE_PATTERN.matcher(line);
            if (matcher.find()) {
                try {
                    // Digits that overflow int throw NumberFormatException and leave keyCode null;
                    // such lines are logged and no listener is called.
                    keyCode = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
            if (keyCode == null) {
                AppLog.debug("LogcatEventCatcher", "Long press line has no parsable keycode: " + line);
            }

            if (keyCode != null) {
                for (EventListener listener : listeners) {
                    try {
                        listener.onKeyCodeLongPressDetected(keyCode, line);
                    } catch (Throwable t) {
                        AppLog.error("LogcatEventCatcher", "Listener onKeyCodeLongPressDetected failed", t);
                    }
                }
            }
        }
    }

    /**
     * Re-parses the line and calls each listener with id, name, singer, album and picUrl, singer
     * before album unlike the pattern's order. It then supplies artwork: a cached bitmap that is
     * not recycled is delivered at once on the calling thread, otherwise a download is queued
     * unless the same song and URL are already pending.
     */
    public final void dispatchSongChanged(String line) {
        Matcher matcher = SONG_CHANGED_PATTERN.matcher(line);
        if (!matcher.find()) {
            return;
        }

        String songId = matcher.group(1);
        String songName = matcher.group(2);
        String album = matcher.group(3);
        String singer = matcher.group(4);
        String picUrl = matcher.group(5);

        AppLog.info("LogcatEventCatcher", "QQ Music song changed: " + songName + " / " + singer);

        for (EventListener listener : listeners) {
            try {
                listener.onQQMusicSongChanged(songId, songName, singer, album, picUrl);
            } catch (Throwable t) {
                AppLog.error("LogcatEventCatcher", "Listener onQQMusicSongChanged failed", t);
            }
        }

        // The key is "name:singer", e.g. "A:C" for the pattern's sample line, so repeated change
        // events for one track reuse its bitmap; a blank picUrl skips the artwork step.
        String songKey = songName + ":" + singer;
        if (songKey == null || picUrl == null || picUrl.trim().isEmpty()) {
            return;
        }

        Bitmap cachedBitmap;
        synchronized (artworkCache) {
            cachedBitmap = artworkCache.get(songKey);
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            AppLog.debug("LogcatEventCatcher", "Artwork found in cache: " + songKey);
            dispatchArtworkDownloaded(songKey, cachedBitmap);
        } else {
            // Adding the URL to the key lets the same song with a different picture URL queue its
            // own download, while an identical pair is queued once.
            String pendingKey = songKey + "\n" + picUrl;
            synchronized (pendingDownloads) {
                if (!pendingDownloads.add(pendingKey)) {
                    AppLog.debug("LogcatEventCatcher", "Artwork download already pending: " + songKey);
                    return;
                }
            }
            // Downloads run one at a time on downloadExecutor, in the order queued.
            downloadExecutor.execute(new ArtworkTask(this, picUrl, songKey, pendingKey));
        }
    }

    public final void dispatchArtworkDownloaded(String songKey, Bitmap bitmap) {
        for (EventListener listener : listeners) {
            try {
                listener.onQQMusicArtworkDownloaded(songKey, bitmap);
            } catch (Throwable t) {
                AppLog.error("LogcatEventCatcher", "Listener onQQMusicArtworkDownloaded failed", t);
            }
        }
    }

    /**
     * Tries three state formats in a fixed order and returns the first number found; -1 means no
     * match or an unparsable number. "PLAY_STATE_CHANGED 3 -> 4" gives 4 and
     * "[QmPlayerController2] observePlayState 2" gives 2.
     */
    public static int extractState(String line) {
        Matcher matcher = PLAY_STATE_PATTERN.matcher(line);
        if (matcher.find()) {
            try {
                int state = Integer.parseInt(matcher.group(1));
                AppLog.debug("LogcatEventCatcher", "extractState: PLAY_STATE_CHANGED -> " + state + " | " + line);
                return state;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        matcher = QM_PLAY_STATE_PATTERN.matcher(line);
        if (matcher.find()) {
            try {
                int state = Integer.parseInt(matcher.group(1));
                AppLog.debug("LogcatEventCatcher", "extractState: QmPlayerController2 -> " + state + " | " + line);
                return state;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        matcher = TRACK_MANAGER_PATTERN.matcher(line);
        if (matcher.find()) {
            try {
                int state = Integer.parseInt(matcher.group(1));
                AppLog.debug("LogcatEventCatcher", "extractState: TrackManager -> " + state + " | " + line);
                return state;
            } catch (NumberFormatException ignored) {
                return -1;
            }
        }

        return -1;
    }
}
