/*
 * Turns steering-wheel input into the actions stored in ConfigManager. Two sources feed
 * performTrigger: media keys reach handleMediaKey through the MediaSession that init builds, and
 * long presses come from LogcatEventCatcherManager once attachLogcatEventListener has run. Both
 * are handled on the main looper, where the click state (pendingTrigger, pendingKeyCode,
 * lastLongPressTime) lives, so those fields need no lock. setAllowMediaKeys may come before or
 * after init, because the flag is kept and applied once the session exists. ConfigManager.init
 * must have run before the first key, since every trigger reads its action from it.
 */
package cn.velmetra.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.activity.d_2;

import java.util.List;

import app.lorbeto.AppLog;
import cn.velmetra.service.MediaNotificationListener;

/**
 * Carries out the steering-wheel key actions the steering page stores: "steering_action_<t>"
 * (0 none, 1 floating traffic light on/off, 2 open the map, 3 open the app in "steering_pkg_<t>")
 * for the triggers 1 single click, 3 double click, 5 long press, 7 swipe up and 9 swipe down.
 * Long presses come from LogcatEventCatcherManager. Media keys come through the app's media-key
 * session while media keys are allowed: play/pause counts single and double clicks, previous is
 * swipe up and next swipe down; a trigger without an action passes its key on to the player.
 */
public class KeyHandlerManager implements LogcatEventCatcherManager.EventListener {
    private static final String TAG = "KeyHandlerManager";
    /**
     * Sent by init, with EXTRA_IS_CONNECTED telling whether the media-key session could be set up.
     */
    public static final String ACTION_ONEOS_STATUS = "cn.velmetra.ACTION_ONEOS_STATUS";
    public static final String EXTRA_IS_CONNECTED = "is_connected";
    public static final String MAP_PACKAGE = "com.jallaza.map";

    /**
     * The trigger numbers are part of the stored keys, e.g. a long press reads
     * "steering_action_5", so changing a number orphans its saved setting.
     */
    public static final int TRIGGER_SINGLE_CLICK = 1;
    public static final int TRIGGER_DOUBLE_CLICK = 3;
    public static final int TRIGGER_LONG_PRESS = 5;
    public static final int TRIGGER_SWIPE_UP = 7;
    public static final int TRIGGER_SWIPE_DOWN = 9;

    /**
     * Any other stored number behaves like an unset key and falls through to passing the key to
     * the player.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_TRAFFIC_LIGHT = 1;
    public static final int ACTION_NAVIGATION = 2;
    public static final int ACTION_OPEN_APP = 3;

    /** A second click within this time makes a double click. */
    public static final long DOUBLE_CLICK_MS = 400;
    /** Logcat repeats a long press line; repeats within this time are one press. */
    public static final long LONG_PRESS_DEBOUNCE_MS = 1000;

    public static volatile KeyHandlerManager instance;

    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** d_2 kind 10: runs the single click that no second click followed. */
    public final d_2 pendingTask = new d_2(10, this);

    public MediaSession mediaSession;
    public volatile boolean mediaKeyListenerActive = false;
    public volatile boolean allowMediaKeys = false;
    public boolean initialized = false;
    public boolean logcatAttached = false;
    /**
     * 0 when no click waits; otherwise TRIGGER_SINGLE_CLICK, with its key in pendingKeyCode.
     */
    public int pendingTrigger = 0;
    public int pendingKeyCode = 0;
    /**
     * The elapsedRealtime of the last accepted long press. Its starting value of 0 lets the first
     * press always pass the debounce.
     */
    public long lastLongPressTime = 0;

    public KeyHandlerManager(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KeyHandlerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KeyHandlerManager.class) {
                if (instance == null) {
                    instance = new KeyHandlerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets up the media-key session. It stays inactive until media keys are allowed.
     */
    public synchronized void init() {
        if (initialized) {
            AppLog.debug(TAG, "Already initialized");
            return;
        }
        // The flag is set before the session is built, so a failed setup is not tried again on a
        // later call.
        initialized = true;
        try {
            MediaSession session = new MediaSession(appContext, "VelmetraKeyHandler");
            session.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                    // Returning false for a null event or an unhandled key leaves the button
                    // unconsumed by this session.
                    return event != null && handleMediaKey(event);
                }
            }, handler);
            mediaSession = session;
            mediaKeyListenerActive = true;
            // This applies whatever setAllowMediaKeys already stored, so the order of the two
            // calls does not matter.
            applySessionState();
            AppLog.info(TAG, "Media key listener ready");
        } catch (Throwable t) {
            mediaKeyListenerActive = false;
            AppLog.exception(TAG, "Media key listener setup failed", t);
        }
        // Sent on success and on failure alike, and receivers learn the result from the extra.
        broadcastOneOSStatus(mediaKeyListenerActive);
    }

    public void attachLogcatEventListener() {
        // This feeds long presses only; media keys do not depend on it.
        LogcatEventCatcherManager.getInstance(appContext).addListener(this);
        logcatAttached = true;
    }

    public void detachLogcatEventListener() {
        LogcatEventCatcherManager.getInstance(appContext).removeListener(this);
        logcatAttached = false;
    }

    public void setAllowMediaKeys(boolean allow) {
        // The same value again does nothing, so the session state is not rebuilt for no change.
        if (allowMediaKeys == allow) {
            return;
        }
        allowMediaKeys = allow;
        AppLog.info(TAG, "Media keys allowed=" + allow);
        applySessionState();
    }

    /**
     * The session takes the media keys only while it is active and reports playing.
     */
    public final void applySessionState() {
        MediaSession session = mediaSession;
        if (session == null) {
            return;
        }
        try {
            boolean allow = allowMediaKeys;
            // While allowed, the session reports playing, which makes the system route media
            // buttons to it. Otherwise STATE_NONE and an inactive session leave the keys to other
            // players.
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(allow ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_NONE, 0, 1f)
                    .build());
            session.setActive(allow);
        } catch (Throwable t) {
            AppLog.warn(TAG, "Media session update failed: " + t.getMessage());
        }
    }

    public boolean isMediaKeyListenerActive() {
        return mediaKeyListenerActive;
    }

    public void broadcastOneOSStatus(boolean connected) {
        try {
            Intent intent = new Intent(ACTION_ONEOS_STATUS);
            intent.putExtra(EXTRA_IS_CONNECTED, connected);
            appContext.sendBroadcast(intent);
        } catch (Throwable t) {
            AppLog.warn(TAG, "broadcastOneOSStatus failed: " + t.getMessage());
        }
    }

    @Override
    public void onKeyCodeLongPressDetected(int keyCode, String rawLine) {
        handler.post(() -> {
            long now = SystemClock.elapsedRealtime();
            // Repeats are measured from the last accepted press, not the last line. Lines at 5000,
            // 5600 and 6200 ms give presses at 5000 and 6200, since 600 ms falls inside the window
            // and 1200 ms does not.
            if (lastLongPressTime > 0 && now - lastLongPressTime < LONG_PRESS_DEBOUNCE_MS) {
                return;
            }
            lastLongPressTime = now;
            AppLog.info(TAG, "Long press, keyCode=" + keyCode);
            performTrigger(TRIGGER_LONG_PRESS, keyCode);
        });
    }

    /**
     * Acts on key down only. Keys arriving while media keys are not allowed are left alone.
     */
    public boolean handleMediaKey(KeyEvent event) {
        if (!allowMediaKeys) {
            // Returning false leaves the key to whoever else receives it.
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // Key up is consumed without acting, so only the down press counts.
            return true;
        }
        if (event.getRepeatCount() > 0) {
            // Auto-repeats of a held key are swallowed, so holding play/pause does not count as
            // further clicks.
            return true;
        }
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // The four play/pause style keys share the click counting. Previous and next act
                // at once without waiting.
                onClick(keyCode);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                performTrigger(TRIGGER_SWIPE_UP, keyCode);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                performTrigger(TRIGGER_SWIPE_DOWN, keyCode);
                return true;
            default:
                return false;
        }
    }

    /**
     * Without a double-click action a click is a single click at once; otherwise it waits
     * DOUBLE_CLICK_MS for a second one.
     */
    public void onClick(int keyCode) {
        // This is the second click: the waiting single click is cancelled and the double-click
        // action runs instead. Clicks at 0 and 250 ms post the task for 400 ms, then cancel it at
        // 250 ms and run trigger 3.
        if (pendingTrigger == TRIGGER_SINGLE_CLICK) {
            handler.removeCallbacks(pendingTask);
            pendingTrigger = 0;
            performTrigger(TRIGGER_DOUBLE_CLICK, keyCode);
            return;
        }
        // With nothing set for a double click, nothing is worth waiting for, so the single click
        // runs without delay.
        if (getAction(TRIGGER_DOUBLE_CLICK) == ACTION_NONE) {
            performTrigger(TRIGGER_SINGLE_CLICK, keyCode);
            return;
        }
        pendingTrigger = TRIGGER_SINGLE_CLICK;
        pendingKeyCode = keyCode;
        // If no second click comes within 400 ms, the posted task runs the single click with the
        // key stored here.
        handler.postDelayed(pendingTask, DOUBLE_CLICK_MS);
    }

    public void runPendingTask() {
        int trigger = pendingTrigger;
        // Cleared before acting, so a click that arrives during the action starts a fresh count.
        pendingTrigger = 0;
        if (trigger != 0) {
            performTrigger(trigger, pendingKeyCode);
        }
    }

    public int getAction(int trigger) {
        // Read through getInt, so a missing or non-numeric value gives ACTION_NONE.
        return ConfigManager.getInstance().getInt("steering_action_" + trigger, ACTION_NONE);
    }

    public void performTrigger(int trigger, int keyCode) {
        int action = getAction(trigger);
        AppLog.info(TAG, "Trigger " + trigger + " (keyCode=" + keyCode + ") -> action " + action);
        try {
            switch (action) {
                case ACTION_TRAFFIC_LIGHT: {
                    ConfigManager config = ConfigManager.getInstance();
                    // A missing flag reads as off, so the first press turns the floating light on.
                    // The stored flag and the controller are set to the same value.
                    boolean enabled = !config.getBoolean("floating_traffic_light_enabled", false);
                    config.setBoolean("floating_traffic_light_enabled", enabled);
                    config.saveProperties();
                    FloatingTrafficLightController.getInstance(appContext).setEnabled(enabled);
                    AppLog.info(TAG, "Floating traffic light enabled=" + enabled);
                    return;
                }
                case ACTION_NAVIGATION:
                    AppLaunchManager.launchApp(appContext, MAP_PACKAGE);
                    return;
                case ACTION_OPEN_APP: {
                    // The package is stored per trigger, e.g. "steering_pkg_7" for swipe up. An
                    // empty or missing one is logged and nothing opens.
                    String pkg = ConfigManager.getInstance().getString("steering_pkg_" + trigger, "");
                    if (TextUtils.isEmpty(pkg)) {
                        AppLog.warn(TAG, "Trigger " + trigger + " opens an app, but none is set");
                        return;
                    }
                    AppLaunchManager.launchApp(appContext, pkg);
                    return;
                }
                default:
                    // This covers ACTION_NONE and any unknown action number.
                    forwardMediaKey(keyCode);
            }
        } catch (Throwable t) {
            // A failing action is logged, so one bad setting does not stop later keys from being
            // handled.
            AppLog.exception(TAG, "Trigger " + trigger + " action " + action + " failed", t);
        }
    }

    /**
     * Passes a media key on to the player of another app that has an active session.
     */
    public void forwardMediaKey(int keyCode) {
        // Only media keys are passed on. A long-press keyCode from logcat that is none of these
        // ends here.
        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode != KeyEvent.KEYCODE_HEADSETHOOK
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_NEXT && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            return;
        }
        try {
            MediaSessionManager manager = appContext.getSystemService(MediaSessionManager.class);
            if (manager == null) {
                return;
            }
            List<MediaController> controllers = manager.getActiveSessions(
                    new ComponentName(appContext, MediaNotificationListener.class));
            for (MediaController controller : controllers) {
                // The app's own session is skipped, so the key does not loop back into
                // handleMediaKey.
                if (appContext.getPackageName().equals(controller.getPackageName())) {
                    continue;
                }
                long now = SystemClock.uptimeMillis();
                // A down/up pair with one timestamp makes a single press. Only the first
                // controller in the list that belongs to another app receives it.
                controller.dispatchMediaButtonEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
                controller.dispatchMediaButtonEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
                AppLog.debug(TAG, "Media key " + keyCode + " passed to " + controller.getPackageName());
                return;
            }
        } catch (Throwable t) {
            AppLog.warn(TAG, "Passing media key failed: " + t.getMessage());
        }
    }
}
