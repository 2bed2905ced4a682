/*
 * Follows the platform's active media sessions from a notification listener and picks one
 * controller to track. It turns that controller's metadata, playback state and artwork into a
 * MediaInfo broadcast within this app, and also issues lyric requests and cover dispatches.
 * handleActiveSessions, which startSessionMonitoring feeds, and probeNotificationPackage choose
 * activeController, register the shared controllerCallback on the worker handler, then call
 * extractMediaSafely, which wraps extractMediaInfo. extractMediaInfo compares each snapshot with
 * lastMediaInfo and lastLyricKey so unchanged state is not rebroadcast, while the three artwork
 * fields carry cover state between calls. onCreate must run first because it creates the worker
 * handler that most paths null-check, and onDestroy clears it again.
 */
package cn.velmetra.service;

import app.logging.LogHelper;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import cn.velmetra.managers.ActivationManager;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.DispatchTask;
import cn.velmetra.managers.GeelyOneOsAudioSourceManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.managers.update.CardAdapterEnsureManager;

import app.lyric.LyricResolver;
import app.lyric.TrackMetadata;

import app.media.ActivationReceiver;
import app.media.ControllerCallback;
import app.media.DeferredTask;
import app.media.HudMediaUpdateDispatcher;
import app.media.LyricBroadcastListener;
import app.media.MediaInfo;
import app.media.SessionsChangedListener;
import app.media.WhitelistTask;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

import policy.Whitelist;

import app.ui.state.UiState;

import app.ui.TaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import compat.ResourceHolder;

public class MediaNotificationListener extends NotificationListenerService {
    public static final int DEFAULT_ID = 0;
    public MediaSessionManager mediaSessionManager;
    /**
     * The single controller whose updates are followed; it is replaced only after
     * unregisterActiveController has removed controllerCallback from the previous one.
     */
    public MediaController activeController;
    /**
     * One callback instance is reused for every controller, so unregisterCallback can always
     * remove exactly the instance that was registered.
     */
    public final ControllerCallback controllerCallback = new ControllerCallback(this);
    /**
     * Handler on workerThread that runs controller callbacks, deferred re-evaluations and artwork
     * work; onDestroy sets it to null, and callers skip posting when it is null.
     */
    public Handler handler;
    public HandlerThread workerThread;
    /**
     * Guards addOnActiveSessionsChangedListener so repeated startSessionMonitoring calls register
     * the listener once; onDestroy resets it.
     */
    public boolean sessionListenerRegistered = false;
    public LyricResolver lyricManager;
    /**
     * Holds at most one delayed re-evaluation task; cancelPendingRunnable removes it before a new
     * one is stored, so re-evaluations never stack.
     */
    public Runnable pendingRunnable;
    /**
     * Counts null-state re-evaluations in handleActiveSessions, capped at 3 and reset to 0
     * whenever a controller is registered.
     */
    public int retryCount = 0;
    /**
     * True only when the app is activated and the user setting cluster_media_sync_enabled is on;
     * extractMediaInfo also needs allowOlsSyncKeyHandler before it syncs.
     */
    public boolean clusterMediaSyncEnabled = false;
    /**
     * Recomputed in extractMediaInfo from the whitelist state of the current package; it also
     * decides whether KeyHandlerManager allows media keys.
     */
    public boolean allowOlsSyncKeyHandler = false;
    public final SessionsChangedListener sessionsChangedListener = new SessionsChangedListener(this);
    public ActivationReceiver rebroadcastReceiver;
    public ActivationReceiver activationReceiver;
    /**
     * Last artwork taken from the active package's notification large icon, or reused for a cached
     * HTTP URL; it is cleared when the package or track changes.
     */
    public Bitmap fallbackArtwork = null;
    /**
     * URL of an artwork download already posted for the current track, used to avoid posting the
     * same download twice.
     */
    public String pendingArtworkUrl = null;
    public String cachedArtworkUrl = null;
    /**
     * Baseline for change detection in extractMediaInfo; it is updated only when a broadcast is
     * actually sent and is cleared by clearMediaState.
     */
    public MediaInfo lastMediaInfo = null;
    /**
     * Signature of lyric-bearing metadata from the last broadcast or lyric request; an empty value
     * means no lyric fields were present.
     */
    public String lastLyricKey = "";

    @Override
    public final void onCreate() {
        super.onCreate();
        AppLog.info("MediaNotificationListener", "MediaNotificationListener created");
        ConfigManager.init(getApplicationContext());
        // The worker thread must be started and its handler built before LyricResolver, which
        // receives that handler.
        this.workerThread = new HandlerThread("MediaNotifWorker");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper());
        this.lyricManager = new LyricResolver(getApplicationContext(), this.handler);
        try {
            // If this lookup fails, mediaSessionManager stays null and startSessionMonitoring and
            // probeNotificationPackage return without doing anything.
            this.mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        } catch (Exception e) {
            AppLog.error("MediaNotificationListener", "Failed to get MediaSessionManager", e);
        }
        this.rebroadcastReceiver = new ActivationReceiver(this);
        IntentFilter rebroadcastFilter = new IntentFilter("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
        ResourceHolder.registerReceiver(this, this.rebroadcastReceiver, rebroadcastFilter);
        // A second ActivationReceiver built with the extra 0 argument listens for activation
        // changes; if its registration fails, only a warning is logged and creation continues.
        this.activationReceiver = new ActivationReceiver(this, 0);
        IntentFilter activationFilter = new IntentFilter("cn.velmetra.ACTION_ACTIVATION_CHANGED");
        try {
            ResourceHolder.registerReceiver(this, this.activationReceiver, activationFilter);
        } catch (Exception ex) {
            AppLog.warn("MediaNotificationListener", "Failed to register activation receiver: " + ex.getMessage());
        }
        // Computes the initial sync flags here so they are set before the listener connects and
        // any media is extracted.
        refreshClusterSyncState("onCreate");
        try {
            // Card adapter installation is attempted only when activation is already confirmed;
            // any Throwable is logged so that service creation still completes.
            boolean activated = ActivationManager.getInstance(getApplicationContext()).isActivated();
            AppLog.debug("MediaNotificationListener", "Card adapter ensure check: source=mnl_on_create, activated=" + activated);
            if (activated) {
                AppLog.info("MediaNotificationListener", "Trigger card adapter ensure: source=mnl_on_create");
                CardAdapterEnsureManager.ensureInstalled(getApplicationContext(), "mnl_on_create");
            }
        } catch (Throwable t) {
            AppLog.error("MediaNotificationListener", "ensureCardAdapterIfActivated failed, source=mnl_on_create", t);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Runs while handler is still set, because cancelPendingRunnable does nothing once handler
        // is null.
        cancelPendingRunnable();
        if (this.rebroadcastReceiver != null) {
            unregisterReceiver(this.rebroadcastReceiver);
        }
        if (this.activationReceiver != null) {
            // Failures during unregistration are ignored so teardown continues to the session
            // listener, controller, lyric resolver and worker thread.
            try {
                unregisterReceiver(this.activationReceiver);
            } catch (Exception e) {
            }
            this.activationReceiver = null;
        }
        if (this.mediaSessionManager != null) {
            try {
                this.mediaSessionManager.removeOnActiveSessionsChangedListener(this.sessionsChangedListener);
            } catch (Exception e) {
            }
        }
        this.sessionListenerRegistered = false;
        unregisterActiveController();
        // Clears the whitelist-source listener that onListenerConnected installed, so the manager
        // no longer calls into this destroyed service.
        GeelyOneOsAudioSourceManager.getInstance().setOnWhitelistSourceActivatedListener(null);
        if (this.lyricManager != null) {
            this.lyricManager.release();
            this.lyricManager = null;
        }
        if (this.workerThread != null) {
            // quitSafely lets messages that are already due finish; clearing handler afterwards
            // makes later post attempts in this class skip.
            this.workerThread.quitSafely();
            this.workerThread = null;
            this.handler = null;
        }
    }

    @Override
    public final void onListenerConnected() {
        super.onListenerConnected();
        AppLog.info("MediaNotificationListener", "Notification Listener Connected");
        refreshClusterSyncState("onListenerConnected");
        // The audio source manager is initialised and given a LyricBroadcastListener before the
        // deferred tasks run; one task is posted on the main looper after 5000 ms and one right
        // away on the worker handler.
        GeelyOneOsAudioSourceManager.getInstance().init(getApplicationContext());
        GeelyOneOsAudioSourceManager.getInstance().setOnWhitelistSourceActivatedListener(new LyricBroadcastListener(this));
        new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(this, 0), 5000L);
        if (this.handler != null) {
            this.handler.post(new DeferredTask(this, 1));
        }
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        // With no controller yet, a transport-category notification or one carrying an
        // android.mediaSession extra causes a WhitelistTask with code 0 for the posting package.
        if (this.activeController == null && notification != null) {
            String category = notification.category;
            boolean isTransport = "transport".equals(category) || (notification.extras != null && notification.extras.getParcelable("android.mediaSession") != null);
            if (isTransport && this.handler != null) {
                String pkg = sbn.getPackageName();
                this.handler.post(new WhitelistTask(this, pkg, 0));
            }
        }
        // While another package is followed, a media notification from a different package posts
        // WhitelistTask with code 1, which can lead to a switch through probeNotificationPackage.
        if (this.activeController != null && !sbn.getPackageName().equals(this.activeController.getPackageName()) && notification != null) {
            String category = notification.category;
            boolean isTransport = "transport".equals(category) || (notification.extras != null && notification.extras.getParcelable("android.mediaSession") != null);
            if (isTransport && this.handler != null) {
                String pkg = sbn.getPackageName();
                this.handler.post(new WhitelistTask(this, pkg, 1));
            }
        }
        // For the followed package, the large icon is captured as fallback artwork; a Bitmap is
        // used as it is, and an Icon is drawn into a new ARGB_8888 bitmap at its intrinsic size.
        if (this.activeController != null && sbn.getPackageName().equals(this.activeController.getPackageName())) {
            Bundle extras = notification.extras;
            if (extras != null) {
                Object largeIcon = extras.getParcelable("android.largeIcon");
                Bitmap newIcon = null;
                if (largeIcon instanceof Bitmap) {
                    newIcon = (Bitmap) largeIcon;
                } else if (largeIcon instanceof Icon) {
                    try {
                        Icon icon = (Icon) largeIcon;
                        android.graphics.drawable.Drawable d = icon.loadDrawable(this);
                        if (d != null) {
                            int w = d.getIntrinsicWidth();
                            int h = d.getIntrinsicHeight();
                            // Drawables with no intrinsic size report -1, so the size check
                            // prevents createBitmap from receiving a zero or negative dimension.
                            if (w > 0 && h > 0) {
                                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                                d.setBounds(0, 0, w, h);
                                d.draw(canvas);
                                newIcon = bitmap;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.warn("MediaNotificationListener", "Failed to convert Icon to Bitmap: " + e.getMessage());
                    }
                }
                final Bitmap capturedIcon = newIcon;
                final String notifPkg = sbn.getPackageName();
                if (capturedIcon != null && this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The controller is read again on the worker thread because it may
                            // have changed between posting and running; an icon from a package
                            // that is no longer followed is dropped.
                            MediaController controller = activeController;
                            if (controller == null || !notifPkg.equals(controller.getPackageName())) {
                                return;
                            }
                            // The check compares object identity, not pixels; an Icon-derived
                            // bitmap is always a new object, so it always counts as changed and
                            // triggers a new extraction.
                            if (capturedIcon != fallbackArtwork) {
                                AppLog.debug("MediaNotificationListener", "Captured NEW LargeIcon from Notification for fallback: " + notifPkg);
                                fallbackArtwork = capturedIcon;
                                extractMediaSafely(controller, false, "onNotificationPosted#largeIconChanged");
                            } else {
                                AppLog.debug("MediaNotificationListener", "LargeIcon unchanged in Notification, skipping extractMediaInfo");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn) {
        if (this.activeController != null) {
            // The comparison result is not used; removals are not acted on.
            sbn.getPackageName().equals(this.activeController.getPackageName());
        }
    }

    /**
     * Switches to pkg only when one of its active sessions is in the playing state (3). Only the
     * first session whose package matches is checked: if it is not playing, the method returns
     * without looking further.
     */
    public final void probeNotificationPackage(String pkg) {
        MediaSessionManager mgr;
        if (this.mediaSessionManager != null && pkg != null) {
            try {
                mgr = this.mediaSessionManager;
                ComponentName component = new ComponentName(this, MediaNotificationListener.class);
                List<MediaController> sessions = mgr.getActiveSessions(component);
                if (sessions == null || sessions.isEmpty()) {
                    return;
                }
                for (MediaController controller : sessions) {
                    if (!pkg.equals(controller.getPackageName())) {
                        continue;
                    }
                    PlaybackState playbackState = controller.getPlaybackState();
                    if (playbackState != null && playbackState.getState() == 3) {
                        // If pkg is already followed, nothing is re-registered, so a repeated
                        // probe from the same package does not reset callbacks.
                        if (this.activeController != null && pkg.equals(this.activeController.getPackageName())) {
                            AppLog.debug("MediaNotificationListener", "Probe package already current: " + pkg);
                        } else {
                            AppLog.info("MediaNotificationListener", "Switching by notification probe to PLAYING package: " + pkg);
                            unregisterActiveController();
                            this.activeController = controller;
                            // Callbacks are delivered on the worker handler, keeping controller
                            // events on the same thread as the deferred tasks.
                            controller.registerCallback(this.controllerCallback, this.handler);
                            extractMediaSafely(this.activeController, false, "registerNewController");
                        }
                        return;
                    }
                    AppLog.debug("MediaNotificationListener", "Probe matched package but not PLAYING yet: " + pkg);
                    return;
                }
                AppLog.debug("MediaNotificationListener", "Probe did not find target package in active sessions: " + pkg);
            } catch (Exception e) {
                AppLog.warn("MediaNotificationListener", "Probe switch failed: " + e.getMessage());
            }
        }
    }

    /**
     * Takes the sync flag from two sources, activation status and the user config, and logs both
     * with reason. On a Throwable the previous value of clusterMediaSyncEnabled is kept. The
     * emulator check runs afterwards regardless and only ever sets allowOlsSyncKeyHandler to true
     * here.
     */
    public final void refreshClusterSyncState(String reason) {
        try {
            ConfigManager.init(getApplicationContext());
            boolean isActivated = ActivationManager.getInstance(getApplicationContext()).isActivated();
            boolean isUserEnabled = ConfigManager.getInstance().getBoolean("cluster_media_sync_enabled", false);
            this.clusterMediaSyncEnabled = isActivated && isUserEnabled;
            AppLog.info("MediaNotificationListener", "ClusterSyncState[" + reason + "]: activated=" + isActivated + ", userEnabled=" + isUserEnabled + ", mClusterMediaSyncEnabled=" + this.clusterMediaSyncEnabled);
        } catch (Throwable th) {
            AppLog.error("MediaNotificationListener", "refreshClusterMediaSyncEnabled failed, reason=" + reason, th);
        }
        if (HudLayouts.isEmulator()) {
            this.allowOlsSyncKeyHandler = true;
            AppLog.debug("MediaNotificationListener", "Running in Emulator, allow OLS sync & media keys");
        }
    }

    public final void unregisterActiveController() {
        if (this.activeController != null) {
            this.activeController.unregisterCallback(this.controllerCallback);
            this.activeController = null;
        }
    }

    /**
     * Registers the sessions-changed listener once, then evaluates the current session list
     * immediately, so a choice is made without waiting for the first change event.
     */
    public final void startSessionMonitoring() {
        if (this.mediaSessionManager == null) {
            return;
        }
        ComponentName component = new ComponentName(this, MediaNotificationListener.class);
        try {
            if (!this.sessionListenerRegistered) {
                this.mediaSessionManager.addOnActiveSessionsChangedListener(this.sessionsChangedListener, component, this.handler);
                this.sessionListenerRegistered = true;
            }
            handleActiveSessions(this.mediaSessionManager.getActiveSessions(component));
        } catch (SecurityException e) {
            AppLog.error("MediaNotificationListener", "Security Exception accessing Active Sessions. Is Notification Permission granted?", e);
        } catch (Exception e) {
            AppLog.error("MediaNotificationListener", "Error init monitoring", e);
        }
    }

    /**
     * Chooses the controller to follow, in priority order: a playing session from a package other
     * than the current one; the current package if it is playing; any playing session; the current
     * package in any state; then paused, buffering, connecting, or another active state. An empty
     * or null list clears all media state.
     */
    public final void handleActiveSessions(List<MediaController> controllers) {
        AppLog.info("MediaNotificationListener", "Active Sessions Changed: cnt=" + (controllers != null ? Integer.valueOf(controllers.size()) : "null"));
        if (controllers != null && !controllers.isEmpty()) {
            if (controllers.size() == 1) {
                String snapshotTag = "single_session";
                logSessionSnapshot(controllers, snapshotTag);
            }
            MediaController controllerToRegister = null;
            MediaController fallbackPaused = null;
            MediaController fallbackBuffering = null;
            MediaController fallbackConnecting = null;
            MediaController fallbackActive = null;
            MediaController fallbackPlaying = null;
            String currentPkg = this.activeController != null ? this.activeController.getPackageName() : null;
            Iterator playingIterator = controllers.iterator();
            while (playingIterator.hasNext()) {
                MediaController controller = (MediaController) playingIterator.next();
                PlaybackState ps = controller.getPlaybackState();
                // Example: current is package A (paused) and B is playing, so B is chosen here.
                // The current package is excluded so that another player starting up takes over.
                if (ps != null && ps.getState() == 3 && (currentPkg == null || !controller.getPackageName().equals(currentPkg))) {
                    AppLog.info("MediaNotificationListener", "Switching to NEW playing controller: " + controller.getPackageName());
                    controllerToRegister = controller;
                    break;
                }
            }
            // Only the first session of the current package is examined; if it is not playing,
            // this pass leaves the choice empty rather than keeping it.
            if (controllerToRegister == null && currentPkg != null) {
                Iterator currentIterator = controllers.iterator();
                while (currentIterator.hasNext()) {
                    MediaController controller = (MediaController) currentIterator.next();
                    if (controller.getPackageName().equals(currentPkg)) {
                        PlaybackState ps = controller.getPlaybackState();
                        if (ps != null && ps.getState() == 3) {
                            AppLog.debug("MediaNotificationListener", "Current player still active and PLAYING: " + currentPkg);
                            controllerToRegister = controller;
                        } else {
                            AppLog.debug("MediaNotificationListener", "Current player active but not PLAYING, skip keep: " + currentPkg);
                        }
                        break;
                    }
                }
            }
            // Catches a playing session the first two passes skipped, such as a second, playing
            // session of the current package when its first session is not playing.
            if (controllerToRegister == null) {
                Iterator firstPlayingIterator = controllers.iterator();
                while (firstPlayingIterator.hasNext()) {
                    MediaController controller = (MediaController) firstPlayingIterator.next();
                    PlaybackState ps = controller.getPlaybackState();
                    if (ps != null && ps.getState() == 3) {
                        AppLog.info("MediaNotificationListener", "No new/current player found, using first PLAYING: " + controller.getPackageName());
                        controllerToRegister = controller;
                        break;
                    }
                }
            }
            // With nothing playing, the current package is kept in whatever state it is in, which
            // avoids jumping to another idle player.
            if (controllerToRegister == null && !controllers.isEmpty()) {
                logSessionSnapshot(controllers, "fallback_no_playing");
                if (currentPkg != null) {
                    Iterator keepIterator = controllers.iterator();
                    while (keepIterator.hasNext()) {
                        MediaController controller = (MediaController) keepIterator.next();
                        if (controller.getPackageName().equals(currentPkg)) {
                            AppLog.info("MediaNotificationListener", "No PLAYING, keep current controller: " + currentPkg);
                            controllerToRegister = controller;
                            break;
                        }
                    }
                }
                if (controllerToRegister == null) {
                    // A second controller in a state that is already taken falls through to the
                    // active-state branch. Example: two paused sessions make the first
                    // fallbackPaused and the second fallbackActive. States 0 (none) and 1
                    // (stopped) are never chosen.
                    Iterator stateIterator = controllers.iterator();
                    while (stateIterator.hasNext()) {
                        MediaController controller = (MediaController) stateIterator.next();
                        PlaybackState ps = controller.getPlaybackState();
                        if (ps != null) {
                            int typeState = ps.getState();
                            if (typeState == 2 && fallbackPaused == null) {
                                fallbackPaused = controller;
                            } else if (typeState == 6 && fallbackBuffering == null) {
                                fallbackBuffering = controller;
                            } else if (typeState == 8 && fallbackConnecting == null) {
                                fallbackConnecting = controller;
                            } else if (typeState == 3 && fallbackPlaying == null) {
                                fallbackPlaying = controller;
                            } else if (ps.getState() != 3 && ps.getState() != 0 && ps.getState() != 1 && fallbackActive == null) {
                                fallbackActive = controller;
                            }
                        }
                    }
                    if (fallbackPaused != null) {
                        AppLog.info("MediaNotificationListener", "No PLAYING, fallback to PAUSED: " + fallbackPaused.getPackageName());
                        controllerToRegister = fallbackPaused;
                    } else if (fallbackBuffering != null) {
                        AppLog.info("MediaNotificationListener", "No PLAYING, fallback to BUFFERING: " + fallbackBuffering.getPackageName());
                        controllerToRegister = fallbackBuffering;
                    } else if (fallbackConnecting != null) {
                        AppLog.info("MediaNotificationListener", "No PLAYING, fallback to CONNECTING: " + fallbackConnecting.getPackageName());
                        controllerToRegister = fallbackConnecting;
                    } else if (fallbackActive != null) {
                        AppLog.info("MediaNotificationListener", "No PLAYING, fallback to ACTIVE_STATE: " + fallbackActive.getPackageName() + ", state=" + playbackStateName(fallbackActive.getPlaybackState()));
                        controllerToRegister = fallbackActive;
                    }
                }
                // fallbackPlaying is set only if a session reads as playing here although the
                // earlier passes did not select it; instead of registering it, a re-check with
                // code 3 is scheduled after 250 ms.
                if (controllerToRegister == null && fallbackPlaying != null) {
                    AppLog.info("MediaNotificationListener", "No PLAYING target selected, recheck late PLAYING fallback: " + fallbackPlaying.getPackageName());
                    if (this.handler != null) {
                        cancelPendingRunnable();
                        this.pendingRunnable = new WhitelistTask(this, "fallback_late_playing", 3);
                        this.handler.postDelayed(this.pendingRunnable, 250L);
                    }
                    return;
                }
                if (controllerToRegister == null) {
                    AppLog.warn("MediaNotificationListener", "All sessions STATE_NULL/NONE, skip register, schedule deferred re-eval");
                }
            }
            // Registration always resets the retry count, even when the chosen controller is the
            // one already followed, which is unregistered and registered again.
            if (controllerToRegister != null) {
                cancelPendingRunnable();
                this.retryCount = 0;
                unregisterActiveController();
                this.activeController = controllerToRegister;
                controllerToRegister.registerCallback(this.controllerCallback, this.handler);
                extractMediaSafely(this.activeController, false, "registerNewController");
                PlaybackState ps = controllerToRegister.getPlaybackState();
                // A controller chosen while not playing gets a follow-up DeferredTask with code 2
                // after 1000 ms.
                if (ps == null || ps.getState() != 3) {
                    if (this.handler != null) {
                        this.handler.postDelayed(new DeferredTask(this, 2), 1000L);
                    }
                }
            } else if (!controllers.isEmpty()) {
                // If no controller was chosen, re-evaluation runs at most 3 times, 1000 ms apart;
                // after that nothing more is scheduled until the next session-list change calls
                // this method.
                if (this.handler != null && this.retryCount < 3) {
                    this.retryCount++;
                    AppLog.debug("MediaNotificationListener", "Schedule null-state re-eval, attempt " + this.retryCount + "/3");
                    cancelPendingRunnable();
                    this.pendingRunnable = new DeferredTask(this, 3);
                    this.handler.postDelayed(this.pendingRunnable, 1000L);
                    return;
                }
                if (this.retryCount >= 3) {
                    AppLog.warn("MediaNotificationListener", "All sessions STATE_NULL/NONE, max retries (3) reached, stop polling. Will resume on next onActiveSessionsChanged.");
                }
            }
        } else {
            cancelPendingRunnable();
            AppLog.warn("MediaNotificationListener", "No active media sessions found");
            unregisterActiveController();
            clearMediaState();
        }
    }

    /**
     * Writes one warning line listing, for each session, its index, package, state name, whether
     * it matches the followed package, and its title, artist and media id; it does nothing for a
     * null or empty list.
     */
    public final void logSessionSnapshot(List<MediaController> controllers, String tag) {
        if (controllers == null || controllers.isEmpty()) {
            return;
        }
        MediaController current = this.activeController;
        String currentPkg = current != null ? current.getPackageName() : null;
        StringBuilder sb = LogHelper.builderOf("Session snapshot[", tag, "] cnt=");
        sb.append(controllers.size());
        for (int i = 0; i < controllers.size(); i++) {
            MediaController mc = controllers.get(i);
            PlaybackState ps = mc.getPlaybackState();
            MediaMetadata metadata = mc.getMetadata();
            sb.append(" | #").append(i).append(" pkg=").append(mc.getPackageName()).append(", state=").append(playbackStateName(ps)).append(", current=").append(TextUtils.equals(currentPkg, mc.getPackageName())).append(", title=").append(metadata != null ? metadata.getString("android.media.metadata.TITLE") : "null").append(", artist=").append(metadata != null ? metadata.getString("android.media.metadata.ARTIST") : "null").append(", mediaId=").append(metadata != null ? metadata.getString("android.media.metadata.MEDIA_ID") : "null");
        }
        AppLog.warn("MediaNotificationListener", sb.toString());
    }

    /**
     * Clears the single pending slot; a task still queued on a handler that has been replaced or
     * cleared is not removed.
     */
    public final void cancelPendingRunnable() {
        if (this.handler != null && this.pendingRunnable != null) {
            this.handler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
    }

    /**
     * Catches any Throwable from extraction so that a misbehaving controller cannot stop the
     * caller. Even the failure log reads the package name defensively, falling back to "error:"
     * plus the exception's class name.
     */
    public final void extractMediaSafely(MediaController controller, boolean forceUpdate, String caller) {
        if (controller == null) {
            AppLog.debug("MediaNotificationListener", "[EXTRACT_MEDIA] skip, caller=" + caller + ", controller=null");
            return;
        }
        try {
            AppLog.info("MediaNotificationListener", "[EXTRACT_MEDIA] caller=" + caller + ", pkg=" + controller.getPackageName() + ", play status=" + playbackStateName(controller.getPlaybackState()) + (forceUpdate ? ", force=true" : ""));
            extractMediaInfo(controller, forceUpdate);
        } catch (Throwable t) {
            StringBuilder message = LogHelper.builderOf("Safe extract failed, caller=", caller, ", pkg=");
            String controllerPkg;
            try {
                controllerPkg = controller.getPackageName();
            } catch (Throwable packageThrowable) {
                controllerPkg = "error:" + packageThrowable.getClass().getSimpleName();
            }
            AppLog.error("MediaNotificationListener", message.append(controllerPkg).append(", force=").append(forceUpdate).toString(), t);
        }
    }

    /**
     * Maps PlaybackState codes to names for logs; null gives STATE_NULL and codes outside 0 to 11
     * give STATE_UNKNOWN.
     */
    public static String playbackStateName(PlaybackState playbackState) {
        if (playbackState == null) {
            return "STATE_NULL";
        }
        int state = playbackState.getState();
        switch (state) {
            case PlaybackState.STATE_NONE:
                return "STATE_NONE";
            case PlaybackState.STATE_STOPPED:
                return "STATE_STOPPED";
            case 2:
                return "STATE_PAUSED";
            case PlaybackState.STATE_PLAYING:
                return "STATE_PLAYING";
            case 4:
                return "STATE_FAST_FORWARDING";
            case 5:
                return "STATE_REWINDING";
            case PlaybackState.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackState.STATE_ERROR:
                return "STATE_ERROR";
            case 8:
                return "STATE_CONNECTING";
            case 9:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case 10:
                return "STATE_SKIPPING_TO_NEXT";
            case 11:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * Broadcasts an empty MediaInfo only to this app's package, then drops all artwork and
     * change-detection state, so the next track is treated as new.
     */
    public final void clearMediaState() {
        Intent intent = new Intent("cn.velmetra.MEDIA_INFO_UPDATE");
        intent.putExtra("media_info", new MediaInfo());
        intent.setPackage(getPackageName());
        logPreBroadcast("APP_CLEAR_STATE", intent, "info=empty, targetPkg=" + getPackageName());
        sendBroadcast(intent);
        this.lastMediaInfo = null;
        this.fallbackArtwork = null;
        this.pendingArtworkUrl = null;
        this.cachedArtworkUrl = null;
        GeelyOneOsAudioSourceManager.getInstance().clear(getApplicationContext());
        AppLog.info("MediaNotificationListener", "Broadcast Clear State (Session End/Destroyed)");
    }

    /**
     * Builds a MediaInfo from the controller. It picks artwork from a metadata bitmap, a remote or
     * local URI, or the notification fallback, and drops snapshots that no longer match the live
     * track. It sets the media-key and sync flags and broadcasts only when something relevant
     * changed, then requests lyrics and dispatches the cover as needed. force bypasses the
     * unchanged check.
     */
    public final void extractMediaInfo(MediaController controller, boolean force) {
        if (controller == null) {
            return;
        }
        MediaMetadata metadata = controller.getMetadata();
        PlaybackState playbackState = controller.getPlaybackState();
        String pkg = controller.getPackageName();
        // A null state is only logged; later it makes isPlaying false and the position 0, which is
        // what treats it as paused.
        if (playbackState == null) {
            AppLog.warn("MediaNotificationListener", "PlaybackState is null, fallback to paused for: " + pkg);
        }
        // A different package means the previous package's artwork must not carry over, even if no
        // metadata is present.
        if (this.lastMediaInfo != null && !pkg.equals(this.lastMediaInfo.packageName)) {
            this.fallbackArtwork = null;
            this.cachedArtworkUrl = null;
        }
        String title = null;
        String artist = null;
        String album = null;
        String mediaId = null;
        long duration = 0L;
        Bitmap art = null;
        Uri artUri = null;
        boolean trackChanged = false;
        HashMap<String, String> rawMetadataMap = new HashMap<>();
        if (metadata != null) {
            rawMetadataMap = extractRawMetadata(metadata);
            mergeNotificationLyricMetadata(pkg, rawMetadataMap);
            mediaId = metadata.getString("android.media.metadata.MEDIA_ID");
            title = metadata.getString("android.media.metadata.TITLE");
            artist = metadata.getString("android.media.metadata.ARTIST");
            album = metadata.getString("android.media.metadata.ALBUM");
            // Negative or missing durations are clamped to 0.
            duration = Math.max(metadata.getLong("android.media.metadata.DURATION"), 0L);
            // A change of package, title or artist marks a new track and resets all three artwork
            // fields, which also allows a new download for the same URL.
            if (this.lastMediaInfo != null && (!TextUtils.equals(pkg, this.lastMediaInfo.packageName) || !TextUtils.equals(title, this.lastMediaInfo.title) || !TextUtils.equals(artist, this.lastMediaInfo.artist))) {
                trackChanged = true;
                this.fallbackArtwork = null;
                this.cachedArtworkUrl = null;
                this.pendingArtworkUrl = null;
            }
            String artUriString = metadata.getString("android.media.metadata.ALBUM_ART_URI");
            if (artUriString == null) {
                artUriString = metadata.getString("android.media.metadata.ART_URI");
            }
            if (artUriString == null) {
                artUriString = metadata.getString("android.media.metadata.DISPLAY_ICON_URI");
            }
            // Plain http links are upgraded to https; only URIs with an http(s), content or file
            // scheme, or an absolute path, are kept. Anything else leaves artUri null.
            if (artUriString != null && !artUriString.isEmpty()) {
                if (artUriString.startsWith("http://")) {
                    artUriString = artUriString.replaceFirst("^http://", "https://");
                }
                if (artUriString.startsWith("http://") || artUriString.startsWith("https://") || artUriString.startsWith("content://") || artUriString.startsWith("file://") || artUriString.startsWith("/")) {
                    artUri = Uri.parse(artUriString);
                }
            }
            // Bitmap artwork is preferred in the order ALBUM_ART, ART, DISPLAY_ICON; a URI is used
            // only when none of these is present.
            art = metadata.getBitmap("android.media.metadata.ALBUM_ART");
            if (art != null) {
                AppLog.debug("MediaNotificationListener", "Album art source: METADATA_KEY_ALBUM_ART");
            }
            if (art == null) {
                art = metadata.getBitmap("android.media.metadata.ART");
                if (art != null) {
                    AppLog.debug("MediaNotificationListener", "Album art source: METADATA_KEY_ART");
                }
            }
            if (art == null) {
                art = metadata.getBitmap("android.media.metadata.DISPLAY_ICON");
                if (art != null) {
                    AppLog.debug("MediaNotificationListener", "Album art source: METADATA_KEY_DISPLAY_ICON");
                }
            }
            if (art == null && artUri != null) {
                String artUriStrValue = artUri.toString();
                AppLog.debug("MediaNotificationListener", "Album Art URI: " + artUriStrValue);
                String sourceTag = null;
                if (artUriStrValue.startsWith("http://") || artUriStrValue.startsWith("https://")) {
                    // A download is posted (DispatchTask code 4) unless the URL is already
                    // pending. The cached fallbackArtwork is reused only when the track is
                    // unchanged, the URL matches cachedArtworkUrl and the artwork exists.
                    if (trackChanged || !artUriStrValue.equals(this.cachedArtworkUrl) || this.fallbackArtwork == null) {
                        if (artUriStrValue.equals(this.pendingArtworkUrl)) {
                            AppLog.debug("MediaNotificationListener", "Artwork download already pending for current track, skip duplicate");
                        } else {
                            this.pendingArtworkUrl = artUriStrValue;
                            String finalPkg = pkg;
                            String finalTitle = title;
                            String finalArtist = artist;
                            String finalUrl = artUriStrValue;
                            this.handler.post(new DispatchTask(this, finalUrl, finalPkg, finalTitle, finalArtist, 4));
                        }
                    } else {
                        AppLog.debug("MediaNotificationListener", "Reuse cached HTTP artwork for current URI, skip re-download");
                        art = this.fallbackArtwork;
                    }
                } else if (isOwnAppArtSource(artUriStrValue)) {
                    AppLog.warn("MediaNotificationListener", "Ignore artwork URI pointing into this app's own storage: " + artUriStrValue);
                    artUri = null;
                } else {
                    try {
                        if (artUriStrValue.startsWith("/")) {
                            art = BitmapFactory.decodeFile(artUriStrValue);
                            if (art != null) {
                                sourceTag = "LocalFilePath";
                            }
                        } else if (artUriStrValue.startsWith("file://")) {
                            Uri fileUri = Uri.parse(artUriStrValue);
                            String path = fileUri.getPath();
                            if (path != null) {
                                art = BitmapFactory.decodeFile(path);
                                if (art != null) {
                                    sourceTag = "FileURI";
                                }
                            }
                        }
                        if (art == null) {
                            // Runs for content URIs and as a second try when a file path did not
                            // decode; a failure in either step is logged and art stays null.
                            try (InputStream is = getContentResolver().openInputStream(Uri.parse(artUriStrValue))) {
                                if (is != null) {
                                    art = BitmapFactory.decodeStream(is);
                                    sourceTag = "ContentResolver";
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.warn("MediaNotificationListener", "Failed URI load: " + e.getMessage());
                    }
                    // Locally loaded artwork is not shared by its original URI.
                    artUri = null;
                }
                if (art != null) {
                    AppLog.debug("MediaNotificationListener", "Album art source: " + sourceTag);
                }
            } else {
                // Reached when a metadata bitmap was found or no URI was usable, so the broadcast
                // never carries an unused source URI.
                artUri = null;
            }
        }
        // Notification artwork is used only for an unchanged track, so a new song never shows the
        // previous cover.
        if (!trackChanged && art == null && this.fallbackArtwork != null) {
            AppLog.debug("MediaNotificationListener", "Using Notification LargeIcon as fallback artwork");
            art = this.fallbackArtwork;
            AppLog.debug("MediaNotificationListener", "Album art source: Notification LargeIcon (fallback)");
        }
        // Without a title nothing is broadcast and state is not cleared; the previous info remains
        // in effect.
        if (title == null) {
            AppLog.warn("MediaNotificationListener", "Title is null, skipping media info update for: " + pkg);
            return;
        }
        if ("com.android.bluetooth".equals(pkg) && "Not Provided".equalsIgnoreCase(title.trim())) {
            AppLog.debug("MediaNotificationListener", "Drop bluetooth media info with placeholder title: " + title);
            return;
        }
        boolean isPlaying = playbackState != null && playbackState.getState() == 3;
        long positionMs = playbackState == null ? 0L : Math.max(playbackState.getPosition(), 0L);
        Uri artUri2 = artUri;
        // Large covers are scaled to 200 px wide with the aspect ratio kept. Example: a 400x400
        // ARGB_8888 bitmap is 640000 bytes, so it becomes 200x200; an 800x400 one gets height
        // 200/2 = 100. Bitmaps already 200 px or narrower are not scaled.
        if (art != null && art.getByteCount() > 100000) {
            try {
                int artWidth = 200;
                int artHeight = (int) (200.0f / ((float) art.getWidth() / art.getHeight()));
                if (artWidth < art.getWidth()) {
                    art = Bitmap.createScaledBitmap(art, artWidth, artHeight, true);
                }
            } catch (Exception e2) {
                AppLog.error("MediaNotificationListener", "Failed to scale artwork", e2);
            }
        }
        if (art != null) {
            if (HudLayouts.isEmulator()) {
                Context previewContext = getApplicationContext();
                if (previewContext != null) {
                    UiState.mainHandler.post(new TaskRunnable(previewContext.getApplicationContext(), 9, art));
                }
            }
            Context appContext = getApplicationContext();
            // Each call writes a new temp_<millis>.jpg under cache/shared_images and shares it
            // through this app's ".fileprovider" authority. If the directory or write fails, uri2
            // is null and the earlier URI is kept.
            File cacheDir = new File(appContext.getCacheDir(), "shared_images");
            Uri uri2;
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                AppLog.err("Helper", "Failed to create cache directory: " + cacheDir.getAbsolutePath());
                uri2 = null;
            } else {
                File imageFile = new File(cacheDir, "temp_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    art.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    uri2 = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", imageFile);
                } catch (IOException e) {
                    AppLog.err("Helper", "Failed to save image to cache: " + e.getMessage());
                    uri2 = null;
                }
            }
            if (uri2 != null) {
                String[] mediaPackages = HudLayouts.mediaPackages;
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, given to the first three entries of
                // HudLayouts.mediaPackages; a failed grant for one package does not stop the
                // others.
                for (int i = 0; i < 3; i++) {
                    String mediaPkg = mediaPackages[i];
                    try {
                        appContext.grantUriPermission(mediaPkg, uri2, 1);
                    } catch (Throwable t) {
                    }
                }
            }
            artUri2 = uri2 != null ? uri2 : artUri2;
        }
        MediaInfo info = new MediaInfo(pkg, title, artist, album, art, artUri2, isPlaying, mediaId, duration, positionMs);
        // Only the followed controller may publish, and its live metadata must still describe the
        // same track. buildTrackKey compares media ids when present, otherwise title and artist,
        // so a snapshot taken before a track change is dropped.
        if (this.activeController == controller && TextUtils.equals(info.packageName, controller.getPackageName())) {
            MediaMetadata currentMetadata = controller.getMetadata();
            if (currentMetadata != null) {
                String currentTrackKey = buildTrackKey(info.mediaId, info.title, info.artist);
                String liveMediaId = currentMetadata.getString("android.media.metadata.MEDIA_ID");
                String liveTitle = currentMetadata.getString("android.media.metadata.TITLE");
                String liveArtist = currentMetadata.getString("android.media.metadata.ARTIST");
                String liveTrackKey = buildTrackKey(liveMediaId, liveTitle, liveArtist);
                if (!TextUtils.equals(currentTrackKey, liveTrackKey)) {
                    AppLog.warn("MediaNotificationListener", "Drop stale media snapshot: " + info);
                    return;
                }
            }
            String artworkHash = info.computeArtHash();
            GeelyOneOsAudioSourceManager mgr = GeelyOneOsAudioSourceManager.getInstance();
            String oneOsSourceName = mgr.getCurrentAppSourcePackageName();
            // A whitelisted package always disables the flag. A non-whitelisted package enables it
            // while playing, except within 1000 ms of the last whitelist focus time. Example:
            // focus at 5000 ms and now at 5800 ms gives 800 ms, which is 1000 or less, so the flag
            // is forced false.
            if (!Whitelist.isWhitelisted(pkg)) {
                if (isPlaying) {
                    this.allowOlsSyncKeyHandler = true;
                    AppLog.debug("MediaNotificationListener", "Non-whitelist package playing, set mAllowOlsSyncKeyHandler=true");
                }
                long lastFocusTs = mgr.getLastWhitelistFocusTime();
                long now = SystemClock.elapsedRealtime();
                if (lastFocusTs > 0 && now - lastFocusTs <= 1000) {
                    this.allowOlsSyncKeyHandler = false;
                    AppLog.debug("MediaNotificationListener", "Current package is not whitelisted, but within whitelist-focus guard window, force set mAllowOlsSyncKeyHandler=false");
                }
            } else {
                this.allowOlsSyncKeyHandler = false;
                AppLog.debug("MediaNotificationListener", "Current package is whitelisted, set mAllowOlsSyncKeyHandler=false");
            }
            if (this.allowOlsSyncKeyHandler) {
                KeyHandlerManager.getInstance(getApplicationContext()).setAllowMediaKeys(true);
            } else {
                KeyHandlerManager.getInstance(getApplicationContext()).setAllowMediaKeys(false);
                GeelyOneOsAudioSourceManager.getInstance().clear(getApplicationContext());
            }
            if (this.clusterMediaSyncEnabled && this.allowOlsSyncKeyHandler) {
                AppLog.info("MediaNotificationListener", "Syncing media info to OLS:" + info);
                try {
                    GeelyOneOsAudioSourceManager.getInstance().syncFromMediaInfo(getApplicationContext(), info);
                } catch (Throwable th) {
                    AppLog.error("MediaNotificationListener", "[OLS_SYNC_CRASH] mediaPkg=" + pkg + ", oneOsPkg=" + oneOsSourceName + ", playing=" + isPlaying + ", mediaInfo=" + info, th);
                }
            } else {
                AppLog.debug("MediaNotificationListener", "Skip OLS sync by mClusterMediaSyncEnabled=" + this.clusterMediaSyncEnabled + ", mAllowOlsSyncKeyHandler=" + this.allowOlsSyncKeyHandler + ", oneOsPkg=" + oneOsSourceName + ", mediaPkg=" + pkg + ", playing=" + isPlaying);
            }
            // Four change signals come first, relative to lastMediaInfo; with no previous info,
            // each signal except metadataChanged is true. Album art counts as changed when exactly
            // one side has art or when both have it and sameAs finds different pixels.
            boolean packageChanged = this.lastMediaInfo == null || !TextUtils.equals(this.lastMediaInfo.packageName, pkg);
            boolean metadataChanged = info.differsFrom(this.lastMediaInfo);
            boolean playbackStateChanged = this.lastMediaInfo == null || this.lastMediaInfo.playing != isPlaying;
            boolean albumArtChanged;
            if (this.lastMediaInfo != null) {
                boolean hasArt = info.art != null;
                albumArtChanged = !(hasArt == (this.lastMediaInfo.art != null) && (!hasArt || info.art.sameAs(this.lastMediaInfo.art)));
            } else {
                albumArtChanged = true;
            }
            boolean playbackResumed = playbackStateChanged && isPlaying;
            String lyricSignature = "";
            // The lyric signature lists each lyric-like field present as key=hashCode; and is
            // prefixed with package, title and artist. Example: only lrc present gives
            // "pkg|title|artist|lrc=<hash>;". No lyric fields gives an empty signature, which
            // never counts as changed.
            if (!rawMetadataMap.isEmpty()) {
                StringBuilder signatureBuilder = new StringBuilder();
                appendKeyHash(signatureBuilder, rawMetadataMap, "android.media.metadata.LYRIC");
                appendKeyHash(signatureBuilder, rawMetadataMap, "android.media.metadata.LYRICS");
                appendKeyHash(signatureBuilder, rawMetadataMap, "lyric");
                appendKeyHash(signatureBuilder, rawMetadataMap, "lyrics");
                appendKeyHash(signatureBuilder, rawMetadataMap, "lrc");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:lyric");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:lyrics");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:lrc");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:android.lyrics");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:extra_lyric");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:android.textLines");
                appendKeyHash(signatureBuilder, rawMetadataMap, "notif:android.bigText");
                if (signatureBuilder.length() != 0) {
                    lyricSignature = info.packageName + "|" + info.title + "|" + info.artist + "|" + signatureBuilder;
                }
            }
            boolean lyricChanged = !TextUtils.isEmpty(lyricSignature) && !TextUtils.equals(this.lastLyricKey, lyricSignature);
            boolean positionSeeked = false;
            // A seek is detected only for the same track and package: the expected position is the
            // last position plus the elapsed time if it was playing. Example: last 10000 ms
            // playing, 3000 ms later expected 13000, actual 16000, diff 3000 > 2000, so it counts
            // as a seek.
            if (this.lastMediaInfo != null && !metadataChanged && !packageChanged) {
                long elapsedSinceCreate = info.createdAt - this.lastMediaInfo.createdAt;
                long expectedPosition = this.lastMediaInfo.positionMs + (this.lastMediaInfo.playing ? elapsedSinceCreate : 0L);
                long actualPosition = info.positionMs;
                long positionDiff = Math.abs(actualPosition - expectedPosition);
                if (positionSeeked = positionDiff > 2000) {
                    AppLog.info("MediaNotificationListener", "Position seek detected: diff=" + positionDiff + "ms, expected=" + expectedPosition + ", actual=" + actualPosition);
                }
            }
            // Nothing relevant changed, so the broadcast is skipped, but changed lyric fields
            // still update lastLyricKey and request lyrics.
            if (!packageChanged && !metadataChanged && !playbackStateChanged && !positionSeeked && !force) {
                if (lyricChanged) {
                    this.lastLyricKey = lyricSignature;
                    requestLyric(info, rawMetadataMap);
                }
                AppLog.debug("MediaNotificationListener", "Skip media info broadcast to HudManager: " + info);
                return;
            }
            // Baselines are updated before sending, and a copy is broadcast so later changes to
            // info cannot alter what was sent.
            this.lastMediaInfo = info;
            this.lastLyricKey = lyricSignature;
            MediaInfo sendInfo = info.copy();
            Intent intent = new Intent("cn.velmetra.MEDIA_INFO_UPDATE");
            intent.putExtra("media_info", sendInfo);
            intent.setPackage(getPackageName());
            int artBytes = art != null ? art.getByteCount() : 0;
            logPreBroadcast("APP_MEDIA_INFO", intent, "targetPkg=" + getPackageName() + ", mediaPkg=" + pkg + ", title=" + title + ", isPlaying=" + isPlaying + ", artworkNull=" + (art == null) + ", artworkBytes=" + artBytes + ", artworkHash=" + artworkHash);
            sendBroadcast(intent);
            AppLog.info("MediaNotificationListener", "Broadcast Media Info: " + info);
            // Lyrics are requested again on a new package or metadata, on changed lyric fields, on
            // resume or when forced; a seek or pause alone only rebroadcasts.
            if (packageChanged || metadataChanged || lyricChanged || playbackResumed || force) {
                requestLyric(info, rawMetadataMap);
            }
            // The cover is dispatched directly only when art exists and it changed, playback
            // resumed or the update was forced.
            if (art != null && (albumArtChanged || playbackResumed || force)) {
                logDirectCall("APP_COVER", "targetPkg=" + getPackageName() + ", mediaPkg=" + pkg + ", title=" + title + ", artworkBytes=" + art.getByteCount() + ", artworkHash=" + artworkHash);
                HudMediaUpdateDispatcher.instance.dispatchCover(art, pkg, title, artist);
                AppLog.info("MediaNotificationListener", "Dispatch Media Cover Update of title " + title);
                return;
            }
            return;
        }
        AppLog.warn("MediaNotificationListener", "Drop stale media snapshot: " + info);
    }

    /**
     * Decides whether a path or content URI points into this app. Paths are canonicalised and
     * compared with dataDir and deviceProtectedDataDir; content URIs count when their authority
     * resolves to a provider of this package. Any exception counts as true, so the URI is ignored.
     */
    private boolean isOwnAppArtSource(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            String path = uriString.startsWith("/") ? uriString : ("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : null);
            if (path != null) {
                String target = new File(path).getCanonicalPath();
                ApplicationInfo appInfo = getApplicationInfo();
                String[] dirs = {appInfo.dataDir, appInfo.deviceProtectedDataDir};
                for (String dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    String base = new File(dir).getCanonicalPath();
                    // Appending the separator means a sibling directory whose name merely begins
                    // with the base name, such as base plus "2", does not match.
                    if (target.equals(base) || target.startsWith(base + File.separator)) {
                        return true;
                    }
                }
                return false;
            }
            String authority = uri.getAuthority();
            if (authority != null) {
                ProviderInfo provider = getPackageManager().resolveContentProvider(authority, 0);
                return provider != null && getPackageName().equals(provider.packageName);
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Copies metadata into strings: bitmap and rating keys become :type, size or style entries;
     * numeric keys are kept when non-zero and text keys when non-empty. Other keys are dropped. If
     * reading fails partway, the entries gathered so far are returned.
     */
    private HashMap<String, String> extractRawMetadata(MediaMetadata metadata) {
        HashMap<String, String> fields = new HashMap<>();
        try {
            for (String key : metadata.keySet()) {
                if (key == null) {
                    continue;
                }
                if ("android.media.metadata.ART".equals(key) || "android.media.metadata.ALBUM_ART".equals(key) || "android.media.metadata.DISPLAY_ICON".equals(key)) {
                    Bitmap bitmap = metadata.getBitmap(key);
                    if (bitmap != null) {
                        fields.put(key + ":type", "bitmap");
                        fields.put(key + ":width", String.valueOf(bitmap.getWidth()));
                        fields.put(key + ":height", String.valueOf(bitmap.getHeight()));
                    }
                } else if ("android.media.metadata.USER_RATING".equals(key) || "android.media.metadata.RATING".equals(key)) {
                    Rating rating = metadata.getRating(key);
                    if (rating != null) {
                        fields.put(key + ":type", "rating");
                        fields.put(key + ":style", String.valueOf(rating.getRatingStyle()));
                        fields.put(key + ":rated", String.valueOf(rating.isRated()));
                    }
                } else if (isNumericMetadataKey(key)) {
                    long number = metadata.getLong(key);
                    if (number != 0L) {
                        fields.put(key, String.valueOf(number));
                    }
                } else if (isTextMetadataKey(key)) {
                    String text = metadata.getString(key);
                    if (!TextUtils.isEmpty(text)) {
                        fields.put(key, text);
                    }
                }
            }
        } catch (Throwable th) {
            AppLog.debug("MediaNotificationListener", "extractRawMetadata failed: " + th.getMessage());
        }
        return fields;
    }

    /**
     * Appends key=hashCode; for a non-empty value, so the signature changes with the content
     * without holding whole lyric texts.
     */
    public static void appendKeyHash(StringBuilder builder, HashMap<String, String> map, String key) {
        String value = map.get(key);
        if (!TextUtils.isEmpty(value)) {
            builder.append(key).append('=').append(value.hashCode()).append(';');
        }
    }

    /**
     * Example: mediaId "abc" gives "mid:abc"; an empty or null id with title "Song" and artist
     * "Band" gives "meta:Song|Band".
     */
    public static String buildTrackKey(String mediaId, String title, String artist) {
        return TextUtils.isEmpty(mediaId) ? "meta:" + title + "|" + artist : "mid:" + mediaId;
    }

    public static boolean isNumericMetadataKey(String key) {
        return "android.media.metadata.DURATION".equals(key) || "android.media.metadata.TRACK_NUMBER".equals(key) || "android.media.metadata.NUM_TRACKS".equals(key) || "android.media.metadata.DISC_NUMBER".equals(key) || "android.media.metadata.YEAR".equals(key) || "android.media.metadata.BT_FOLDER_TYPE".equals(key) || "android.media.metadata.ADVERTISEMENT".equals(key) || "android.media.metadata.DOWNLOAD_STATUS".equals(key);
    }

    public static boolean isTextMetadataKey(String key) {
        return "android.media.metadata.TITLE".equals(key) || "android.media.metadata.ARTIST".equals(key) || "android.media.metadata.ALBUM".equals(key) || "android.media.metadata.ALBUM_ARTIST".equals(key) || "android.media.metadata.AUTHOR".equals(key) || "android.media.metadata.WRITER".equals(key) || "android.media.metadata.COMPOSER".equals(key) || "android.media.metadata.COMPILATION".equals(key) || "android.media.metadata.DATE".equals(key) || "android.media.metadata.GENRE".equals(key) || "android.media.metadata.ART_URI".equals(key) || "android.media.metadata.ALBUM_ART_URI".equals(key) || "android.media.metadata.DISPLAY_TITLE".equals(key) || "android.media.metadata.DISPLAY_SUBTITLE".equals(key) || "android.media.metadata.DISPLAY_DESCRIPTION".equals(key) || "android.media.metadata.DISPLAY_ICON_URI".equals(key) || "android.media.metadata.MEDIA_ID".equals(key) || "android.media.metadata.MEDIA_URI".equals(key) || "android.media.metadata.LYRIC".equals(key) || "android.media.metadata.LYRICS".equals(key) || "lyric".equals(key) || "lyrics".equals(key) || "lrc".equals(key);
    }

    /**
     * Adds lyric-like text from every active notification of pkg, under keys prefixed with notif:.
     * Non-blank text lines are trimmed and joined with newlines. When several notifications match,
     * later ones overwrite earlier values.
     */
    private void mergeNotificationLyricMetadata(String pkg, HashMap<String, String> map) {
        Notification notification;
        if (!TextUtils.isEmpty(pkg)) {
            StatusBarNotification[] notifications;
            try {
                notifications = getActiveNotifications();
            } catch (Throwable th) {
                AppLog.debug("MediaNotificationListener", "mergeNotificationLyricMetadata failed to read notifications: " + th.getMessage());
                return;
            }
            if (notifications != null && notifications.length != 0) {
                for (StatusBarNotification statusBarNotification : notifications) {
                    if (statusBarNotification != null && TextUtils.equals(pkg, statusBarNotification.getPackageName()) && (notification = statusBarNotification.getNotification()) != null) {
                        Bundle extras = notification.extras;
                        if (extras != null) {
                            CharSequence[] textLines = extras.getCharSequenceArray("android.textLines");
                            if (textLines != null && textLines.length > 0) {
                                StringBuilder textLinesBuilder = new StringBuilder();
                                for (CharSequence textLine : textLines) {
                                    if (textLine != null && !TextUtils.isEmpty(textLine.toString().trim())) {
                                        if (textLinesBuilder.length() > 0) {
                                            textLinesBuilder.append('\n');
                                        }
                                        textLinesBuilder.append(textLine.toString().trim());
                                    }
                                }
                                if (textLinesBuilder.length() > 0) {
                                    map.put("notif:android.textLines", textLinesBuilder.toString());
                                }
                            }
                            putTrimmedCharSequence(extras, map, "android.bigText", "notif:android.bigText");
                            putTrimmedCharSequence(extras, map, "lyric", "notif:lyric");
                            putTrimmedCharSequence(extras, map, "lyrics", "notif:lyrics");
                            putTrimmedCharSequence(extras, map, "lrc", "notif:lrc");
                            putTrimmedCharSequence(extras, map, "android.lyrics", "notif:android.lyrics");
                            putTrimmedCharSequence(extras, map, "extra_lyric", "notif:extra_lyric");
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the trimmed value only if it is not blank; any Throwable while reading the bundle is
     * ignored, so a bad extra leaves the map unchanged.
     */
    public static void putTrimmedCharSequence(Bundle extras, HashMap<String, String> map, String bundleKey, String mapKey) {
        try {
            CharSequence value = extras.getCharSequence(bundleKey);
            if (value != null) {
                String stringValue = value.toString();
                if (!TextUtils.isEmpty(stringValue.trim())) {
                    map.put(mapKey, stringValue.trim());
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Needs a resolver and a non-empty title. When the active layout cannot show lyrics, the
     * resolver is cleared instead, so no stale lyric stays shown. Results arrive through a new
     * LyricBroadcastListener.
     */
    public final void requestLyric(MediaInfo info, HashMap<String, String> rawMetadataMap) {
        if (this.lyricManager != null && !TextUtils.isEmpty(info.title)) {
            if (!hasLyricHudLayout()) {
                this.lyricManager.clear();
                AppLog.debug("MediaNotificationListener", "Skip lyric request: active HUD layout has no lyric component");
                return;
            }
            TrackMetadata metadata = new TrackMetadata(info.packageName, info.title, info.artist, info.album, info.mediaId, info.durationMs, info.positionMs, rawMetadataMap);
            AppLog.debug("MediaNotificationListener", "Request lyric: pkg=" + info.packageName + ", title=" + info.title + ", artist=" + info.artist + ", rawMeta=" + rawMetadataMap.size());
            this.lyricManager.resolve(metadata, new LyricBroadcastListener(this));
        }
    }

    /**
     * Reads the stored layout JSON for the effective display mode; a song_lyric component is
     * enough. Otherwise the per-mode merge setting, which defaults to the general
     * hud_song_merge_lyric_enabled value, must be on and the layout must contain a song line
     * component. Any failure returns false.
     */
    public final boolean hasLyricHudLayout() {
        try {
            ConfigManager.init(getApplicationContext());
            int checkMode;
            // Falls back to mode 1 when the car is unsupported or the mode has no layout.
            if (!HudLayouts.isSupportedCar(getApplicationContext())
                    || !HudLayouts.isValidLayoutIndex(checkMode = HudManager.getInstance(this).getEffectiveHudDisplayMode())) {
                checkMode = 1;
            }
            String layoutKey = HudLayouts.layoutKey(checkMode);
            String json = ConfigManager.getInstance().getString(layoutKey, "[]");
            if (hasLyricComponent(json)) {
                return true;
            }
            String mergeKey;
            // Modes 0 to 3 each have their own merge key; any other value uses the key of mode 1.
            switch (checkMode) {
                case 0:
                    mergeKey = "hud_song_merge_lyric_enabled_navi";
                    break;
                case 1:
                    mergeKey = "hud_song_merge_lyric_enabled_whud";
                    break;
                case 2:
                    mergeKey = "hud_song_merge_lyric_enabled_ar";
                    break;
                case 3:
                    mergeKey = "hud_song_merge_lyric_enabled_simple";
                    break;
                default:
                    mergeKey = "hud_song_merge_lyric_enabled_whud";
                    break;
            }
            boolean legacyFallbackEnabled = ConfigManager.getInstance().getBoolean("hud_song_merge_lyric_enabled", false);
            boolean hasLegacyFallback = ConfigManager.getInstance().getBoolean(mergeKey, legacyFallbackEnabled) && hasSongInfoComponent(json);
            return hasLegacyFallback;
        } catch (Throwable th) {
            LogHelper.logFailure(th, new StringBuilder("Failed to inspect active HUD lyric layout: "), "MediaNotificationListener");
            return false;
        }
    }

    /**
     * True when any entry of the parsed component array has type song_1line or song_2line; entries
     * that are not objects are skipped, and parse errors are logged and give false.
     */
    public static boolean hasSongInfoComponent(String json) {
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONArray components = (JSONArray) HudLayouts.parseLayoutJson(json).adbConnection;
            for (int i = 0; i < components.length(); ++i) {
                JSONObject info = components.optJSONObject(i);
                if (info == null) continue;
                String type = info.optString("type");
                if ("song_1line".equals(type) || "song_2line".equals(type)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            LogHelper.logFailure(th, new StringBuilder("Failed to parse HUD layout for song info component: "), "MediaNotificationListener");
        }
        return false;
    }

    /**
     * True when any component has type song_lyric; empty input or a parse failure gives false.
     */
    public static boolean hasLyricComponent(String json) {
        if (TextUtils.isEmpty(json)) return false;
        try {
            JSONArray components = (JSONArray) HudLayouts.parseLayoutJson(json).adbConnection;
            for (int i = 0; i < components.length(); ++i) {
                JSONObject information = components.optJSONObject(i);
                if (information == null) continue;
                String type = information.optString("type");
                if ("song_lyric".equals(type)) {
                    return true;
                }
            }
        } catch (Throwable th) {
            LogHelper.logFailure(th, new StringBuilder("Failed to parse HUD layout for lyric component: "), "MediaNotificationListener");
        }
        return false;
    }

    /**
     * Logs the intent's target and the marshalled byte sizes of the whole intent and of its extras
     * before sending. A failed intent measure leaves -1, a failed extras measure sets -1, and no
     * extras gives 0. Each Parcel is recycled after use.
     */
    public static void logPreBroadcast(String label, Intent intent, String extraDetail) {
        String action = intent.getAction();
        String pkg = intent.getPackage();
        ComponentName cn = intent.getComponent();
        String component = cn != null ? cn.flattenToShortString() : "null";
        Bundle extras = intent.getExtras();
        int keyCount = extras != null ? extras.size() : 0;
        Parcel parcel = Parcel.obtain();
        int intentParcelSize = -1;
        int extrasParcelSize = 0;
        try {
            intent.writeToParcel(parcel, 0);
            intentParcelSize = parcel.marshall().length;
        } catch (Throwable ignored) {
        }
        parcel.recycle();
        if (extras != null) {
            parcel = Parcel.obtain();
            try {
                parcel.writeBundle(extras);
                extrasParcelSize = parcel.marshall().length;
            } catch (Throwable ignored2) {
                extrasParcelSize = -1;
            }
            parcel.recycle();
        }
        AppLog.info("MediaNotificationListener", "PRE-BROADCAST[" + label + "] action=" + action + ", package=" + pkg + ", component=" + component + ", extrasCount=" + keyCount + ", size={intentBytes=" + intentParcelSize + ", extrasBytes=" + extrasParcelSize + "}, detail={" + extraDetail + "}");
    }

    public static void logDirectCall(String label, String detail) {
        AppLog.info("MediaNotificationListener", "DIRECT-CALL[" + label + "] detail={" + detail + "}");
    }
}
