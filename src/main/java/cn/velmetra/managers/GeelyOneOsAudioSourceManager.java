/*
 * Mirrors the current track to an online music service and a media center service.
 * syncFromMediaInfo drops repeated frames, binds both services on demand, requests the FANDENG
 * source while playing, and broadcasts track fields to a fixed receiver. A frame with no new HTTP
 * cover is held for 3000ms on the worker handler; any other frame is cached in ConnectionTagger
 * and pushed at once. A worker-thread heartbeat re-pushes the cached track every 2000ms with an
 * extrapolated position until clear(). Media center source changes fan out to registered
 * listeners, and bind, connect and retry state sits in volatile fields shared across threads.
 */
package cn.velmetra.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.logging.LogHelper;
import app.media.MediaInfo;
import music.MusicManager;
import music.MusicManagerProxy;
import nowplaying.ConnectionTagger;
import nowplaying.NowPlayingContract;
import policy.Whitelist;

import com.jallaza.lib.oneosapi.IServiceManager;
import com.jallaza.lib.oneosapi.mediacenter.MediaCenterManager;
import com.jallaza.lib.oneosapi.mediacenter.constant.MediaCenterConstant;
import com.jallaza.lib.oneosapi.mediacenter.listener.ISourceStateListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 吉利音乐同步管理器。
 * 将 MediaInfo 转换为 OLS/OneOS 需要的 payload，并兼顾播放暂停、封面和定时重同步。
 */
public final class GeelyOneOsAudioSourceManager {
    private static final String TAG = "GeelyOneOsAudioSrc";
    /**
     * Receives every media center source change, with the package name resolved by
     * MediaCenterManager, or an empty string when no manager is connected.
     */
    public interface OnAudioSourceChangedListener {
        void onAudioSourceChanged(String packageName, int audioSource, int appSource);
    }
    /**
     * Called only when the changed source resolves to a package that Whitelist accepts, and only
     * after lastWhitelistFocusTime has been stamped.
     */
    public interface OnWhitelistSourceActivatedListener {
        void onWhitelistSourceActivated(String packageName);
    }

    /**
     * Shared instance; its constructor starts the heartbeat worker thread, so creating the
     * instance also creates that thread.
     */
    public static final GeelyOneOsAudioSourceManager INSTANCE = new GeelyOneOsAudioSourceManager();

    /**
     * Window in which a frame with the same metadata signature and art key as the last accepted
     * one is dropped. For example, after an accepted sync at elapsed 10000ms, an identical frame
     * at 10300ms is dropped while one at 10600ms passes.
     */
    private static final long DEBOUNCE_MS = 500L;
    /**
     * Heartbeat period, and also the first delay after each accepted sync restarts the heartbeat.
     */
    private static final long OLS_SYNC_INTERVAL_MS = 2000L;
    /**
     * How long a track without an HTTP cover is held before its delayed push task runs, so a frame
     * with a cover can replace it first.
     */
    private static final long OLS_NO_COVER_DELAY_MS = 3000L;

    /**
     * True only after addSourceStateListener succeeded; cleared on disconnect, on a null media
     * center binder and on connect failures.
     */
    public volatile boolean sourceListenerActive;
    /**
     * oneOsBound and olsBound are set before bindService is attempted and reset only by the
     * matching onServiceDisconnected, so a bind that returned false is not tried again by later
     * syncs.
     */
    public volatile boolean oneOsBound;
    public volatile boolean olsBound;
    /**
     * Latch for setOlsSource: once a transact succeeds, no further one is sent until a paused
     * frame or clear() resets it.
     */
    public volatile boolean olsSourceRequested;
    /**
     * Counts consecutive media center connect retries, capped at 5; reset to 0 on service connect,
     * on successful listener registration and on disconnect.
     */
    public volatile int oneOsRetryCount;
    public volatile MediaCenterManager mediaCenter;
    public volatile IServiceManager oneOsService;
    public volatile MusicManager musicManager;
    public volatile OnWhitelistSourceActivatedListener whitelistListener;
    /**
     * Application context of the last accepted sync; the heartbeat needs it non-null to push, and
     * clear() nulls it.
     */
    public volatile Context appContext;
    /**
     * Application context captured by bindOneOsService, used to build MediaCenterManager and to
     * send listener status broadcasts.
     */
    public volatile Context oneOsAppContext;
    /**
     * Debounce state from the last accepted sync: signature, art key and elapsed-realtime
     * timestamp, all reset by clear().
     */
    public String lastSignature = "";
    public String lastArtKey = "";
    public long lastSyncElapsed;
    /**
     * Art hash remembered from the last sync that took the immediate push path; a later frame with
     * the same hash and no HTTP cover still counts as having nothing new to show.
     */
    public String pendingCoverHash = "";
    /**
     * Identity key of the last accepted frame, used to detect a track change.
     */
    public String lastIdentityKey = "";
    /**
     * Art hash of the last immediate push; a different non-empty hash triggers the play status
     * pulse.
     */
    public String lastCoverHash = "";
    /**
     * Identity key of the track waiting in the no-cover delay, or empty. The pending fields below
     * and pendingNoCoverTask are set and cleared together by scheduleNoCoverPush and
     * cancelPendingNoCoverPush.
     */
    public String pendingNoCoverTrack = "";
    public MediaInfo pendingMediaInfo;
    public Context pendingNoCoverContext;
    public AudioSourceTask pendingNoCoverTask;
    /**
     * Handler on the OlsHeartbeatWorker thread; the heartbeat, delayed pushes and connect retries
     * all run one at a time on it.
     */
    public final Handler heartbeatHandler;

    /**
     * Periodic heartbeat: every 2000ms re-push the latest cached track to OLS.
     */
    public final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Reads appContext once, so a concurrent clear() cannot null it between the check
                // and the use.
                Context ctx = appContext;
                MediaInfo cached = ConnectionTagger.getCachedMediaInfo();
                if (ctx == null || cached == null) {
                    AppLog.debug(TAG, "[OLS_HEARTBEAT] skip, ctx=" + (ctx != null) + ", cached=" + (cached != null));
                } else {
                    // Pushes a copy whose position is extrapolated from the cache time, so
                    // progress advances between real frames.
                    MediaInfo info = estimatePosition(cached);
                    // 保活后重新向 OLS 推送完整的媒体信息（等待无封面延迟推送的曲目除外）。
                    sendAppAliveOnly(ctx);
                    String identityKey = buildIdentityKey(info);
                    // Compares against the track held by scheduleNoCoverPush; when they match,
                    // only the alive broadcast above goes out on this tick.
                    if (TextUtils.isEmpty(identityKey) || !TextUtils.equals(identityKey, pendingNoCoverTrack)) {
                        AppLog.info(TAG, "[OLS_HEARTBEAT] PushMediaPayloadToOls");
                        pushToOls(ctx, info);
                    }
                    String artHash = info.computeArtHash();
                    AppLog.info(TAG, "[OLS_HEARTBEAT] pkg=" + safe(info.packageName)
                            + ", mediaId=" + safe(info.mediaId)
                            + ", title=" + safe(info.title)
                            + ", artist=" + safe(info.artist)
                            + ", playing=" + info.playing
                            + ", pos=" + Math.max(info.positionMs, 0L)
                            + ", dur=" + Math.max(info.durationMs, 0L)
                            + ", artHash=" + safe(artHash)
                            + ", cached=" + cached);
                }
            } catch (Throwable t) {
                AppLog.debug(TAG, "heartbeat ping failed: " + t.getMessage());
            } finally {
                // Reposting from finally keeps the chain alive even when the context or cache is
                // missing or a push throws. Only removeCallbacks in syncFromMediaInfo or clear()
                // stops it.
                heartbeatHandler.postDelayed(this, OLS_SYNC_INTERVAL_MS);
            }
        }
    };
    /**
     * Elapsed-realtime timestamp of the last source change to a whitelisted package; stays 0 until
     * one occurs.
     */
    public volatile long lastWhitelistFocusTime = 0L;
    /**
     * Copy-on-write list, so onSourceChanged can iterate while listeners are added or removed from
     * other threads.
     */
    public final CopyOnWriteArrayList<OnAudioSourceChangedListener> audioSourceListeners =
        new CopyOnWriteArrayList<OnAudioSourceChangedListener>();

    public static GeelyOneOsAudioSourceManager getInstance() {
        return INSTANCE;
    }

    public GeelyOneOsAudioSourceManager() {
        // Starts the worker thread before the Handler is created, since getLooper() returns null
        // for a thread that was never started.
        HandlerThread worker = new HandlerThread("OlsHeartbeatWorker");
        worker.start();
        heartbeatHandler = new Handler(worker.getLooper());
    }

    /**
     * Media center callback: it resolves the source pair to a package and notifies every
     * registered listener. For whitelisted packages it also stamps the focus time and fires the
     * whitelist listener.
     */
    public final ISourceStateListener.Stub sourceStateListener =
        new ISourceStateListener.Stub() {
            @Override
            public void onSourceChanged(int audioSource, int appSource) {
                MediaCenterManager manager = mediaCenter;
                AppLog.debug("SourceStateListener", "onSourceChanged: audioSource=" + audioSource + ", appSource=" + appSource);
                String packageName = "";
                if (manager != null) {
                    // Left empty when the manager is not yet connected; an empty package is never
                    // treated as whitelisted.
                    packageName = manager.getPackageNameForSource(audioSource, appSource);
                }
                boolean whitelisted = !TextUtils.isEmpty(packageName) && Whitelist.isWhitelisted(packageName);
                AppLog.info("SourceStateListener", "source=" + appSource + ", pkg=" + packageName + ", whitelist=" + whitelisted);
                for (OnAudioSourceChangedListener listener : audioSourceListeners) {
                    try {
                        // Each listener call is guarded separately, so one throwing listener does
                        // not stop the rest.
                        listener.onAudioSourceChanged(packageName, audioSource, appSource);
                    } catch (Throwable t) {
                        LogHelper.logFailure(t, new StringBuilder("source listener failed: "), "SourceStateListener");
                    }
                }
                if (whitelisted) {
                    // Stamped before the whitelist listener runs, so that listener already sees
                    // the new time through getLastWhitelistFocusTime.
                    lastWhitelistFocusTime = SystemClock.elapsedRealtime();
                    OnWhitelistSourceActivatedListener activated = whitelistListener;
                    if (activated != null) {
                        activated.onWhitelistSourceActivated(packageName);
                    }
                }
            }

            // The remaining two callbacks are required by the Stub but ignored.
            @Override
            public void onWeCarFlowTabChanged(int tab, int action) {
            }

            @Override
            public void onPsdBtStateChanged(boolean connected) {
            }
        };

    /**
     * Connection to the media center host service; on connect it wraps the binder and immediately
     * tries to obtain the media center.
     */
    public final ServiceConnection oneOsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                oneOsService = IServiceManager.Stub.asInterface(service);
                // asInterface returns null for a null binder, in which case nothing further is set
                // up.
                if (oneOsService == null) {
                    AppLog.warn(TAG, "OneOS service connected but IServiceManager is null");
                    return;
                }
                // A fresh connection resets the retry budget, so connectMediaCenter gets its full
                // 5 attempts.
                oneOsRetryCount = 0;
                connectMediaCenter();
            } catch (Throwable t) {
                LogHelper.logFailure(t, new StringBuilder("OneOS service connect failed: "), TAG);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops every media center reference and clears oneOsBound so the next sync or init
            // binds again; listeners are told the source listener is inactive.
            mediaCenter = null;
            oneOsService = null;
            sourceListenerActive = false;
            sendSourceListenerStatus(false);
            oneOsBound = false;
            oneOsRetryCount = 0;
            AppLog.warn(TAG, "OneOS service disconnected");
        }
    };

    /**
     * Connection to the online music service; the resulting MusicManager is what setOlsSource
     * talks to.
     */
    public final ServiceConnection musicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MusicManager manager;
                if (service == null) {
                    manager = null;
                } else {
                    // A binder living in this process hands back its own implementation here; any
                    // other result falls through to the proxy branch.
                    IInterface local = service.queryLocalInterface("com.jallaza.online.music.IMusicManager");
                    if (local instanceof MusicManager) {
                        manager = (MusicManager) local;
                    } else {
                        // 远端 Binder 由代理包装
                        MusicManagerProxy proxy = new MusicManagerProxy();
                        proxy.remote = service;
                        manager = proxy;
                    }
                }
                musicManager = manager;
                AppLog.info(TAG, "OLS service connected");
            } catch (Throwable t) {
                LogHelper.logFailure(t, new StringBuilder("OLS asInterface failed: "), TAG);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears olsBound so a later sync binds again; olsSourceRequested is not touched here.
            musicManager = null;
            olsBound = false;
            AppLog.warn(TAG, "OLS service disconnected");
        }
    };

    /**
     * Binds both services up front; later syncs call the same methods, which return early once the
     * bind flags are set.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        bindOlsService(context);
        bindOneOsService(context);
    }

    public synchronized void syncFromMediaInfo(Context context, MediaInfo info) {
        // Frames without a title are ignored entirely, so they neither update the debounce state
        // nor restart the heartbeat.
        if (context == null || info == null || TextUtils.isEmpty(info.title)) {
            return;
        }
        // Repairs a zeroed or reset position from the cached frame of the same track before
        // anything is compared or pushed.
        MediaInfo merged = mergePosition(info, ConnectionTagger.getCachedMediaInfo());
        String signature = buildMetadataSignature(merged);
        String artKey = buildArtKey(merged);
        long now = SystemClock.elapsedRealtime();
        // Position is not in the signature, so a frame that differs only in position within 500ms
        // of the last accepted one is dropped.
        if (TextUtils.equals(signature, lastSignature) && TextUtils.equals(artKey, lastArtKey) && (now - lastSyncElapsed) < DEBOUNCE_MS) {
            AppLog.debug(TAG, "Drop duplicate media info: " + merged);
            return;
        }
        lastSignature = signature;
        lastArtKey = artKey;
        lastSyncElapsed = now;
        String identityKey = buildIdentityKey(merged);
        // Compared before lastIdentityKey is overwritten. Because a built key always contains a
        // separator and is never empty, the first frame after clear() counts as a track change.
        boolean trackChanged = !TextUtils.equals(identityKey, lastIdentityKey);
        lastIdentityKey = identityKey;
        String incomingArtHash = merged.computeArtHash();
        AppLog.info(TAG, "[OLS_SYNC] beforePush pkg=" + safe(merged.packageName)
            + ", mediaId=" + safe(merged.mediaId)
            + ", title=" + safe(merged.title)
            + ", artist=" + safe(merged.artist)
            + ", playing=" + merged.playing
            + ", artHash=" + safe(incomingArtHash));
        bindOlsService(context);
        bindOneOsService(context);
        // Covers the case where connectMediaCenter gave up or failed earlier while oneOsService
        // stayed connected.
        if (mediaCenter == null && oneOsService != null) {
            connectMediaCenter();
        }
        // 仅在正在播放时向 OneOS 申请音源；暂停帧不申请音源。
        if (merged.playing) {
            requestFandengSource();
        } else {
            // Resetting the latch lets setOlsSource, later in this same call, send its transact
            // again. A paused frame therefore re-asserts the source on the music service even
            // though it skips the media center request.
            olsSourceRequested = false;
            AppLog.debug(TAG, "skip OneOS source request on paused frame: pkg=" + safe(merged.packageName));
        }
        // sendAppAliveOnly 只发了一个只有探活参数的空包，不会去污染 Payload
        sendAppAliveOnly(context);
        String artUriStr = merged.artUri != null ? merged.artUri.toString() : "";
        // Only HTTP or HTTPS URIs count as a cover here; content or file URIs are treated like no
        // cover.
        boolean hasArtUri = artUriStr.startsWith("http://") || artUriStr.startsWith("https://");
        // A frame qualifies for the delayed path when it has no HTTP cover and either no art hash
        // or the same hash as the cover already pushed, meaning there is nothing new to show.
        boolean canPushNoCover = !hasArtUri && (TextUtils.isEmpty(incomingArtHash) || TextUtils.equals(incomingArtHash, pendingCoverHash));
        boolean sameTrackNoCoverSync = TextUtils.equals(identityKey, pendingNoCoverTrack);
        // Example: a new track arriving with only a content URI is held for 3000ms. If a frame of
        // that track with an HTTP cover follows first, sameTrackNoCoverSync is true but
        // canPushNoCover is false, so the else branch cancels the hold and pushes at once.
        if ((trackChanged || sameTrackNoCoverSync) && canPushNoCover) {
            scheduleNoCoverPush(context, merged, identityKey);
        } else {
            // The reason string only feeds the log, and it is written only if a track was pending.
            cancelPendingNoCoverPush(sameTrackNoCoverSync ? "fresh-art" : (trackChanged ? "track-fresh-art" : "same-track"));
            if (!TextUtils.isEmpty(incomingArtHash)) {
                pendingCoverHash = incomingArtHash;
            }

            // This method updates the cache only on the immediate path; a track held in the
            // no-cover delay is not cached here, and both the heartbeat and the 350ms task read
            // this cache.
            synchronized (ConnectionTagger.class) {
                ConnectionTagger.cachedMediaInfo = merged;
            }

            boolean coverChanged = !TextUtils.isEmpty(incomingArtHash) && !incomingArtHash.equals(lastCoverHash);
            // The synthetic paused pulse goes out only when the track, the pending-track state or
            // the cover changed, and sendPlayStatusPulse itself does nothing for paused frames.
            if (trackChanged || sameTrackNoCoverSync || coverChanged) {
                sendPlayStatusPulse(context, merged);
            }
            if (!TextUtils.isEmpty(incomingArtHash)) {
                lastCoverHash = incomingArtHash;
            }

            pushToOls(context, merged);
        }
        // Runs on both paths, after the delay-or-push decision, and sends only while the latch is
        // clear.
        setOlsSource();
        // The widget broadcast is never delayed, so the widget gets the frame even while the push
        // to the music service waits for a cover.
        pushToGeelyWidget(context, merged);
        notifyChangeInternal(context);
        // Stored after the pushes so that the worker task posted next sees a non-null context.
        this.appContext = context.getApplicationContext();
        // Removing the callback before reposting, on the worker thread, keeps a single heartbeat
        // chain. Each accepted sync restarts the 2000ms countdown.
        heartbeatHandler.post(() -> {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            if (appContext != null) {
                heartbeatHandler.postDelayed(heartbeatRunnable, OLS_SYNC_INTERVAL_MS);
            }
        });

        // 切歌后延迟 350ms 推送一次不带封面的文本和播放进度。
        if (trackChanged) {
            // Captured now because clear() may null appContext before the task runs.
            final Context delayCtx = this.appContext;
            heartbeatHandler.postDelayed(() -> {
                MediaInfo delayCached = ConnectionTagger.getCachedMediaInfo();
                // Skips when the context or cache is missing, or when the cached frame belongs to
                // another track, for example after a further skip within 350ms or when this track
                // went to the no-cover delay and was not cached.
                if (delayCtx == null || delayCached == null || !TextUtils.equals(identityKey, buildIdentityKey(delayCached))) {
                    return;
                }
                // The copy passes null as artUri, so pushToOls sends an empty cover URL while
                // title, artist, duration, position and play state come from the cache.
                MediaInfo delayInfo = new MediaInfo(
                        delayCached.packageName != null ? delayCached.packageName : "",
                        delayCached.title, delayCached.artist, delayCached.album,
                        delayCached.art, null, delayCached.playing, delayCached.mediaId,
                        delayCached.durationMs, delayCached.positionMs
                );
                AppLog.info(TAG, "[OLS_MANUAL_SKIP] manual skip delayed push: sending text progress without covers to prevent origin cache hijack.");
                pushToOls(delayCtx, delayInfo);
            }, 350L);
        }
    }

    /**
     * Asks the media center for the current source package. On any failure the manager is dropped
     * and a reconnect is attempted; callers get an empty string when there is no manager, a null
     * result or an error.
     */
    public String getCurrentAppSourcePackageName() {
        MediaCenterManager manager = mediaCenter;
        if (manager == null) {
            return "";
        }
        try {
            String value = manager.getCurrentSourcePackageName();
            return value != null ? value : "";
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("getCurrentAppSourcePackageName failed: "), TAG);
            mediaCenter = null;
            if (oneOsService != null) {
                connectMediaCenter();
            }
            return "";
        }
    }

    /**
     * Requires both a live manager and a successful listener registration.
     */
    public boolean isSourceStateListenerActive() {
        return mediaCenter != null && sourceListenerActive;
    }

    public boolean isMediaCenterReady() {
        return mediaCenter != null;
    }

    /**
     * Sends the current status using the caller's application context, falling back to the one
     * saved at bind time; does nothing when neither exists.
     */
    public void broadcastSourceListenerStatus(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : oneOsAppContext;
        if (ctx == null) {
            return;
        }
        try {
            Intent intent = new Intent("cn.velmetra.ACTION_ONEOS_SOURCE_LISTENER_STATUS");
            intent.putExtra("is_source_listener_active", isSourceStateListenerActive());
            ctx.sendBroadcast(intent);
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("broadcastSourceListenerStatusNow failed: "), TAG);
        }
    }

    public long getLastWhitelistFocusTime() {
        return lastWhitelistFocusTime;
    }

    public void addOnAudioSourceChangedListener(OnAudioSourceChangedListener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified once per
        // change.
        if (listener != null && !audioSourceListeners.contains(listener)) {
            audioSourceListeners.add(listener);
        }
    }

    public void removeOnAudioSourceChangedListener(OnAudioSourceChangedListener listener) {
        if (listener != null) {
            audioSourceListeners.remove(listener);
        }
    }

    /**
     * Single slot: a new listener replaces the previous one, and null clears it.
     */
    public void setOnWhitelistSourceActivatedListener(OnWhitelistSourceActivatedListener listener) {
        this.whitelistListener = listener;
    }

    /**
     * Resets all sync state, cancels any pending no-cover push and the heartbeat, and releases the
     * source latch; the content change is notified only when a context is given.
     */
    public synchronized void clear(Context context) {
        // Locks ConnectionTagger.class when writing the shared cache, as syncFromMediaInfo does.
        synchronized (ConnectionTagger.class) {
            ConnectionTagger.cachedMediaInfo = null;
        }
        lastSignature = "";
        lastArtKey = "";
        lastSyncElapsed = 0L;
        pendingCoverHash = "";
        lastIdentityKey = "";
        lastCoverHash = "";
        cancelPendingNoCoverPush("clear");
        // 清空时一并移除心跳，避免之后仍向 OLS 推送
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        appContext = null;
        olsSourceRequested = false;
        if (context == null) {
            return;
        }

        notifyChangeInternal(context);
    }

    /**
     * Holds a track whose frame has no usable cover for 3000ms on the worker thread; repeated
     * frames of the same track only refresh the held MediaInfo and context, without restarting the
     * timer.
     */
    public final void scheduleNoCoverPush(final Context context, final MediaInfo info, final String identityKey) {
        Context appContextLocal = context != null ? context.getApplicationContext() : null;
        if (appContextLocal == null || TextUtils.isEmpty(identityKey)) {
            return;
        }
        // Example: frames of track A at t=0 and t=1200 take this path from the second one on, so
        // the task posted at t=0 still fires at t=3000, holding the t=1200 frame.
        if (TextUtils.equals(identityKey, pendingNoCoverTrack)) {
            pendingMediaInfo = info;
            pendingNoCoverContext = appContextLocal;
            AppLog.debug(TAG, "[OLS_DELAY] keep pending no-cover track=" + identityKey);
            return;
        }
        // A different track replaces the pending one: the old task is removed before the new state
        // and task are stored.
        cancelPendingNoCoverPush("track-changed");
        pendingNoCoverTrack = identityKey;
        pendingMediaInfo = info;
        pendingNoCoverContext = appContextLocal;
        // The task is kept in pendingNoCoverTask so that cancelPendingNoCoverPush can remove it
        // from the queue.
        AudioSourceTask runnable = new AudioSourceTask(this, 2);
        pendingNoCoverTask = runnable;
        heartbeatHandler.postDelayed(runnable, OLS_NO_COVER_DELAY_MS);
        AppLog.info(TAG, "[OLS_DELAY] schedule no-cover track=" + identityKey + ", delayMs=" + OLS_NO_COVER_DELAY_MS);
    }

    /**
     * Removes the pending task from the worker queue and empties all four pending fields; with
     * nothing pending it only clears fields that are already empty.
     */
    public final void cancelPendingNoCoverPush(String reason) {
        AudioSourceTask runnable = pendingNoCoverTask;
        if (runnable != null) {
            heartbeatHandler.removeCallbacks(runnable);
        }
        if (!TextUtils.isEmpty(pendingNoCoverTrack)) {
            AppLog.debug(TAG, "[OLS_DELAY] cancel no-cover track=" + pendingNoCoverTrack + ", reason=" + reason);
        }
        pendingNoCoverTrack = "";
        pendingMediaInfo = null;
        pendingNoCoverContext = null;
        pendingNoCoverTask = null;
    }

    /**
     * Binds the online music service once per bound lifecycle, first by action and package, then
     * by explicit component if that returns false.
     */
    public final void bindOlsService(Context context) {
        if (olsBound) {
            return;
        }
        olsBound = true;
        // Requires a non-null context, since getApplicationContext is called on it directly; both
        // callers check for null first.
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent("com.jallaza.service.ONLINE_MUSIC");
        intent.setPackage("com.jallaza.online.service");
        try {
            // BIND_AUTO_CREATE starts the service if needed; a false return means the system found
            // nothing to bind to.
            boolean result = ctx.bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                // 备用：显式 ComponentName 绑定，防止隐式 Intent 失败
                Intent fallback = new Intent();
                fallback.setComponent(new ComponentName(
                    "com.jallaza.online.service",
                    "com.jallaza.online.service.OnlineMusicService"));
                result = ctx.bindService(fallback, musicServiceConnection, Context.BIND_AUTO_CREATE);
                if (!result) {
                    AppLog.warn(TAG, "bind OLS service failed: primary and fallback both returned false");
                }
            }
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("bind OLS service failed: "), TAG);
        }
    }

    /**
     * Binds the media center host service by explicit component and records the application
     * context that connectMediaCenter and the status broadcasts use.
     */
    public final void bindOneOsService(Context context) {
        if (oneOsBound) {
            return;
        }
        oneOsBound = true;
        Context ctx = context.getApplicationContext();
        // Saved before the bind so that onServiceConnected, which calls connectMediaCenter, finds
        // a context.
        this.oneOsAppContext = ctx;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
            "com.jallaza.service.oneosapi",
            "com.jallaza.service.oneosapi.OneOSApiService"));
        try {
            boolean result = ctx.bindService(intent, oneOsServiceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                AppLog.warn(TAG, "bind OneOS service failed: bindService returned false");
            }
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("bind OneOS service failed: "), TAG);
        }
    }

    /**
     * Fetches the media center binder from the host service, wraps it in MediaCenterManager and
     * registers sourceStateListener. A null binder or a failed registration schedules a retry on
     * the worker thread with a delay that grows each time, up to 5 times.
     */
    public final void connectMediaCenter() {
        IServiceManager service = oneOsService;
        if (service == null) {
            return;
        }
        try {
            IBinder mediaCenterBinder = service.getService(3);
            Context ctx = oneOsAppContext;
            // Checked after getService, so a missing context returns without scheduling any retry.
            if (ctx == null) {
                AppLog.warn(TAG, "OneOS media center connect skipped: appContext=null");
                return;
            }
            if (mediaCenterBinder == null) {
                sourceListenerActive = false;
                sendSourceListenerStatus(false);
                if (oneOsRetryCount < 5) {
                    oneOsRetryCount++;
                    // The delay grows by 1000ms per attempt (1000, 2000, 3000, 4000, 5000ms),
                    // about 15s in total before giving up.
                    long delay = oneOsRetryCount * 1000L;
                    AppLog.warn(TAG, "OneOS media center connect failed: mediaCenterBinder=null, retry "
                        + oneOsRetryCount + "/5 in " + delay + "ms");
                    // The two failure cases post AudioSourceTask with different arguments, 0 here
                    // and 1 below.
                    heartbeatHandler.postDelayed(new AudioSourceTask(this, 0), delay);
                } else {
                    AppLog.warn(TAG, "OneOS media center connect failed after 5 retries, give up");
                }
                return;
            }
            // mediaCenter is assigned before the registration result is known, so
            // isMediaCenterReady can be true while sourceListenerActive is still false.
            mediaCenter = new MediaCenterManager(ctx, mediaCenterBinder);
            boolean addResult = mediaCenter.addSourceStateListener(sourceStateListener);
            sourceListenerActive = addResult;
            sendSourceListenerStatus(addResult);
            if (!addResult) {
                if (oneOsRetryCount < 5) {
                    oneOsRetryCount++;
                    long delay = oneOsRetryCount * 1000L;
                    AppLog.warn(TAG, "OneOS source listener register failed, retry "
                        + oneOsRetryCount + "/5 in " + delay + "ms");
                    heartbeatHandler.postDelayed(new AudioSourceTask(this, 1), delay);
                } else {
                    AppLog.warn(TAG, "OneOS source listener register failed after 5 retries, give up");
                }
                return;
            }
            // Success resets the budget, so a later failure gets its full 5 retries.
            oneOsRetryCount = 0;
            AppLog.info(TAG, "OneOS source listener register result=" + addResult);
            AppLog.info(TAG, "OneOS media center connected");
        } catch (Throwable t) {
            // A throw schedules no retry; mediaCenter keeps whatever value it had reached before
            // the throw.
            sourceListenerActive = false;
            sendSourceListenerStatus(false);
            LogHelper.logFailure(t, new StringBuilder("tryAcquireMediaCenter failed: "), TAG);
        }
    }

    /**
     * Broadcasts the given flag rather than the computed isSourceStateListenerActive, using only
     * the bind-time context.
     */
    public final void sendSourceListenerStatus(boolean active) {
        Context ctx = oneOsAppContext;
        if (ctx == null) {
            return;
        }
        try {
            Intent intent = new Intent("cn.velmetra.ACTION_ONEOS_SOURCE_LISTENER_STATUS");
            intent.putExtra("is_source_listener_active", active);
            ctx.sendBroadcast(intent);
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("broadcastSourceListenerStatus failed: "), TAG);
        }
    }

    /**
     * Requests FANDENG from the online music manager only when the current app source ordinal
     * differs, so repeated playing frames do not re-request a source that is already active.
     */
    public final void requestFandengSource() {
        MediaCenterManager manager = mediaCenter;
        if (manager == null) {
            return;
        }
        try {
            int appSourceOrdinal = manager.getCurrentAppSource();
            AppLog.debug(TAG, "[ONEOS_REQUEST] check appSource=" + appSourceOrdinal);
            int fandengOrdinal = MediaCenterConstant.AppSource.FANDENG.ordinal();
            if (appSourceOrdinal != fandengOrdinal) {
                manager.getOnlineMusicManager().requestAudioSource(MediaCenterConstant.AppSource.FANDENG);
                AppLog.info(TAG, "requestAudioSource(FANDENG) done");
            } else {
                AppLog.debug(TAG, "requestOneOsOnlineFandeng: OneOS already at FANDENG, skip request");
            }
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("requestOneOsOnlineFandeng failed: "), TAG);
        }
    }

    /**
     * Sends one raw transact with the interface token and a string argument to the music service,
     * then sets olsSourceRequested.
     */
    public final void setOlsSource() {
        MusicManager manager = musicManager;
        if (manager == null) {
            return;
        }
        if (olsSourceRequested) {
            return;
        }
        try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                // The token matches the descriptor used in queryLocalInterface, since AIDL stubs
                // check it before reading the arguments.
                _data.writeInterfaceToken("com.jallaza.online.music.IMusicManager");
                _data.writeString("fandeng");

                ((MusicManagerProxy) manager).remote.transact(1, _data, _reply, 0);
                _reply.readException();
            } finally {
                // Both parcels are recycled even when transact throws.
                _reply.recycle();
                _data.recycle();
            }
            olsSourceRequested = true;
        } catch (Throwable t) {
            AppLog.debug(TAG, "OLS setSource unavailable: " + t.getMessage());
        }
    }

    /**
     * For a playing frame, extrapolates position by the wall-clock time since createdAt, capped at
     * duration when known; paused frames keep their position clamped at 0. Example: positionMs
     * 30000, created 4000ms ago, duration 32000 gives 32000, because 34000 is capped.
     */
    public static MediaInfo estimatePosition(MediaInfo info) {
        long previewPosition = Math.max(info.positionMs, 0L);
        long durationMs = info.durationMs;
        if (info.playing) {
            // Clamped at 0, so a clock set backwards never moves the position back.
            long elapsed = Math.max(System.currentTimeMillis() - info.createdAt, 0L);
            previewPosition += elapsed;
            if (durationMs > 0L) {
                previewPosition = Math.min(previewPosition, durationMs);
            }
        }
        return new MediaInfo(
            info.packageName,
            info.title,
            info.artist,
            info.album,
            info.art,
            info.artUri,
            info.playing,
            info.mediaId,
            info.durationMs,
            previewPosition);
    }



    // 仅向 OLS 发送应用存活状态
    public static void sendAppAliveOnly(Context context) {
        // Addressed to an explicit component, so only that receiver gets the broadcast.
        if (context == null) return;
        try {
            Intent intent = new Intent("ecarx.intent.broadcast.action.MEDIA_CONTROL_RECEIVER");
            intent.setComponent(new ComponentName("com.jallaza.online.service", "com.media.control.MediaControlReceiver"));
            intent.putExtra("RECEIVER_MEDIA_APP_STATUS", true);
            context.sendBroadcast(intent);
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("sendAppAliveOnly failed: "), TAG);
        }
    }

    public static void sendPlayStatusPulse(Context context, MediaInfo info) {
        // The payload matches pushToOls except for the fixed paused status. syncFromMediaInfo
        // calls pushToOls for the same frame right after this, so the receiver sees paused and
        // then playing.
        if (context == null || !info.playing) return;
        // 正在播放时额外发送一个暂停状态的播放状态包
        try {
            Intent intent = new Intent("ecarx.intent.broadcast.action.MEDIA_CONTROL_RECEIVER");
            intent.setComponent(new ComponentName("com.jallaza.online.service", "com.media.control.MediaControlReceiver"));
            intent.putExtra("RECEIVER_MEDIA_BOOK_NAME", info.title != null ? info.title : "");
            intent.putExtra("RECEIVER_MEDIA_BOOK_AUTHOR_NAME", info.artist != null ? info.artist : "");
            intent.putExtra("RECEIVER_MEDIA_BOOK_COVERURL", info.artUri != null ? info.artUri.toString() : "");
            intent.putExtra("RECEIVER_MEDIA_TOTAL_DURATION", (int) Math.max(info.durationMs, 0L));
            intent.putExtra("RECEIVER_MEDIA_CURRENT_POSITION", (int) Math.max(info.positionMs, 0L));
            intent.putExtra("RECEIVER_MEDIA_PLAY_STATUS", 0); // 0=PAUSED
            context.sendBroadcast(intent);
            AppLog.debug(TAG, "[OLS_PULSE] synthetic PAUSED for track=" + (info.mediaId != null ? info.mediaId : ""));
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("sendPlayStatusPulse failed: "), TAG);
        }
    }

    /**
     * Sends the full track payload: duration and position are clamped at 0 and cast to int, and
     * play status is 3 while playing and 0 otherwise. A null context or info throws inside the
     * try, and the catch only logs it.
     */
    public static void pushToOls(Context context, MediaInfo info) {
        try {
            String artUriStr = info.artUri != null ? info.artUri.toString() : "";
            Intent intent = new Intent("ecarx.intent.broadcast.action.MEDIA_CONTROL_RECEIVER");
            intent.setComponent(new ComponentName("com.jallaza.online.service", "com.media.control.MediaControlReceiver"));
            intent.putExtra("RECEIVER_MEDIA_BOOK_NAME", info.title != null ? info.title : "");
            intent.putExtra("RECEIVER_MEDIA_BOOK_AUTHOR_NAME", info.artist != null ? info.artist : "");
            intent.putExtra("RECEIVER_MEDIA_BOOK_COVERURL", artUriStr);
            intent.putExtra("RECEIVER_MEDIA_TOTAL_DURATION", (int) Math.max(info.durationMs, 0L));
            intent.putExtra("RECEIVER_MEDIA_CURRENT_POSITION", (int) Math.max(info.positionMs, 0L));
            intent.putExtra("RECEIVER_MEDIA_PLAY_STATUS", info.playing ? 3 : 0);
            context.sendBroadcast(intent);
            AppLog.info(TAG, "[OLS_PUSH] pkg=" + safe(info.packageName)
                + ", mediaId=" + safe(info.mediaId)
                + ", title=" + safe(info.title)
                + ", playing=" + info.playing
                + ", pos=" + Math.max(info.positionMs, 0L)
                + ", dur=" + Math.max(info.durationMs, 0L)
                + ", artHash=" + safe(info.computeArtHash())
                + ", cover=" + safe(artUriStr));
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("pushToOls failed: "), TAG);
        }
    }

    /**
     * Broadcasts title, artist, album, play state and cover URI to any receiver of the widget
     * action, then a refresh action with no extras.
     */
    public static void pushToGeelyWidget(Context context, MediaInfo info) {
        try {
            Intent intent = new Intent("com.jallaza.mediawidget.ACTION_SOURCE_MUSIC_UPDATE");
            intent.putExtra("title", info.title != null ? info.title : "");
            intent.putExtra("artist", info.artist != null ? info.artist : "");
            intent.putExtra("album", info.album != null ? info.album : "");
            intent.putExtra("is_playing", info.playing);
            intent.putExtra("cover_uri", info.artUri != null ? info.artUri.toString() : "");
            context.sendBroadcast(intent);
            // 补充通知系统本服务的桌面微件需要刷新
            context.sendBroadcast(new Intent("cn.velmetra.action.HOST_WIDGET_REFRESH"));
        } catch (Throwable t) {
            LogHelper.logFailure(t, new StringBuilder("pushToGeelyWidget failed: "), TAG);
        }
    }



    /**
     * Excludes position, duration, album and art, so only a change in package, title, artist,
     * mediaId or play state alters it, for example "pkg|Song|Singer|42|true".
     */
    public static String buildMetadataSignature(MediaInfo info) {
        return safe(info.packageName) + "|" + safe(info.title) + "|" + safe(info.artist) + "|" + safe(info.mediaId) + "|" + info.playing;
    }

    /**
     * Returns info unchanged unless both frames share a package and a non-empty mediaId; only then
     * can it take the cached position.
     */
    public static MediaInfo mergePosition(MediaInfo info, MediaInfo cached) {
        if (info == null || cached == null) {
            return info;
        }
        if (!safe(info.packageName).equals(safe(cached.packageName))) {
            return info;
        }
        if (TextUtils.isEmpty(info.mediaId) || !info.mediaId.equals(cached.mediaId)) {
            return info;
        }

        long position = Math.max(info.positionMs, 0L);
        long cachedPosition = Math.max(cached.positionMs, 0L);
        long resolvedPosition;

        // 播放/暂停切换时新进度归零或明显回退，保留缓存中最近一次有效进度。
        if (!info.playing && cached.playing && position == 0L && cachedPosition > 0L) {
            resolvedPosition = cachedPosition;
        } else if (info.playing && !cached.playing && position <= 1000L && cachedPosition > 2000L) {
            resolvedPosition = cachedPosition;
        } else {
            resolvedPosition = position;
        }

        // A negative incoming position is clamped to 0 and yields a new object even without a
        // cache override.
        if (resolvedPosition == info.positionMs) {
            return info;
        }

        return new MediaInfo(
            info.packageName,
            info.title,
            info.artist,
            info.album,
            info.art,
            info.artUri,
            info.playing,
            info.mediaId,
            info.durationMs,
            resolvedPosition);
    }

    /**
     * Builds the art part of the debounce key. A bitmap gives its size and generation id, for
     * example "bmp:300x300#7", so a redrawn bitmap changes the key; without a bitmap it uses an
     * HTTP cover URI, then the mediaId, and otherwise returns empty.
     */
    public static String buildArtKey(MediaInfo info) {
        if (info.art != null) {
            return "bmp:" + info.art.getWidth() + "x" + info.art.getHeight() + "#" + info.art.getGenerationId();
        }
        // 只有 HTTP/HTTPS 封面地址参与计算。
        if (info.artUri != null) {
            String uri = info.artUri.toString();
            if (uri.startsWith("https://") || uri.startsWith("http://")) {
                return "uri:" + uri;
            }
        }
        return !TextUtils.isEmpty(info.mediaId) ? "mid:" + info.mediaId : "";
    }

    /**
     * Identifies a track by package plus mediaId when present, as "pkg|mid:42", and otherwise by
     * title and artist, as "pkg|meta:Song|Singer"; null info gives an empty key.
     */
    public static String buildIdentityKey(MediaInfo info) {
        if (info == null) {
            return "";
        }
        String packageName = safe(info.packageName);
        String mediaId = safe(info.mediaId);
        if (!TextUtils.isEmpty(mediaId)) {
            return packageName + "|mid:" + mediaId;
        }
        return packageName + "|meta:" + safe(info.title) + "|" + safe(info.artist);
    }

    /**
     * Maps null to an empty string, so keys built from it never contain the text null.
     */
    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Tells observers of NowPlayingContract.CONTENT_URI that now-playing data changed; the context
     * must be non-null.
     */
    private static void notifyChangeInternal(Context context) {
        Context ctx = context.getApplicationContext();
        if (ctx != null) {
            ctx.getContentResolver().notifyChange(NowPlayingContract.CONTENT_URI, null);
        }
    }
}
