/*
 * Acts as the app's start-up service: onStartCommand passes the intent's source extra to
 * initialize. initialize brings up configuration, logging, car service, HUD, key, sensor, voice,
 * traffic-light, map and update managers in fixed numbered phases, once per successful run. An
 * uncaught failure in any phase clears the once-only flag and posts a retry task on the main
 * handler, up to three in a row. As the VehicleSensorManager listener it turns gear and ignition
 * changes into scene-automation calls, a posted task and optional push messages. It keeps the
 * previous values in fields so the first reading stays silent, and onDestroy resets that state and
 * unsubscribes from the managers.
 */
package cn.velmetra.service;

import app.ui.color.DispatchTask;

import app.callbacks.FlymeListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.activity.d_2;

import compat.NotificationCompatHelper;

import cn.velmetra.managers.CarServiceManager;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.DeviceInfoManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.managers.LogcatEventCatcherManager;
import cn.velmetra.managers.MapServiceManager;
import cn.velmetra.managers.PermissionManager;
import cn.velmetra.managers.StatusQueryManager;
import cn.velmetra.managers.UpdateManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.managers.VoiceCommandManager;
import cn.velmetra.managers.scene.SceneAutomationManager;
import cn.velmetra.managers.update.SilentUpdateTrigger;

import com.google.android.material.datepicker.e_2;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.media.VehicleRetryTask;
import app.media.VehicleServiceListener;

import app.lorbeto.PushClient;
import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

/**
 * App 初始化服务（含车辆状态监听）
 */
public class VehicleCoreService extends Service implements VehicleSensorManager.Listener {
    /**
     * Passed to startForeground only below API 34; on newer releases the helper call receives just
     * the notification.
     */
    private static final int NOTIFICATION_ID = 1003;
    private static final String CHANNEL_ID = "velmetra_vehicle_core_channel";
    private static final String TAG = "VehicleCoreService";
    /**
     * Together with RETRY_INTERVAL_MS: failures 1 to 3 each post a retry 2000 ms later, and the
     * fourth consecutive failure only logs and gives up.
     */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_INTERVAL_MS = 2000;

    public static volatile VehicleCoreService instance;

    /**
     * Once-only guard: read without the lock as a fast path, re-checked under initLock so two
     * concurrent callers cannot both proceed, set before the phases run and cleared again on
     * failure or in onDestroy.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final Object initLock = new Object();

    public final Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Counts consecutive failed initializations; reset to zero on success and in onDestroy.
     */
    public final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Source of the call that claimed initialization, used only in the skip log messages.
     */
    public String initSource = null;
    public boolean sensorListenerRegistered = false;
    public final VehicleServiceListener carServiceListener = new VehicleServiceListener(this);
    public volatile boolean initRunning = false;
    /**
     * Insertion-ordered, so phases are kept in the order they were first recorded; re-recording a
     * name updates its time but keeps its position.
     */
    public final java.util.LinkedHashMap<String, Long> phaseTimings = new java.util.LinkedHashMap<>();

    public boolean serviceRunning = false;
    /**
     * -999 means no gear reading has been recorded yet; onGearChanged reports the same value as
     * NO_DATA.
     */
    public int lastGear = -999;
    /**
     * -1 means no ignition state has been considered for a push yet. onIgnitionChanged uses this
     * to skip a push for the first ISensor.IGNITION_STATE_ACC event.
     */
    public int lastNotifiedIgnition = -1;
    /**
     * Raw ignition value from the last event, -1 before any; handed to SilentUpdateTrigger as the
     * previous state.
     */
    public int lastIgnition = -1;
    public boolean passengerSeatOccupied = false;

    private final Map<Runnable, Integer> pendingTasks = new HashMap<>();
    public final d_2 pendingTask = new d_2(15, this);

    /**
     * 启动悬浮球（如果已启用）
     */
    public static void startFloatingBallIfEnabled(Context context) {
        try {
            // Permission is checked before the config flag, so a missing overlay permission logs a
            // warning even when the floating ball is disabled.
            boolean hasPermission = PermissionManager.getInstance(context).canDrawOverlays();
            if (!hasPermission) {
                AppLog.warn(TAG, "Cannot start FloatingBall: Overlay Permission Missing");
                return;
            }

            ConfigManager config = ConfigManager.getInstance();
            boolean enabled = config.getBoolean("floating_ball_enabled", false);
            if (enabled) {
                // Relies on FloatingBallService's static isRunning flag to avoid a second start.
                if (!FloatingBallService.isRunning) {
                    AppLog.info(TAG, "Starting FloatingBallService...");
                    Intent hFloatBall = new Intent(context, FloatingBallService.class);
                    context.startService(hFloatBall);
                } else {
                    AppLog.debug(TAG, "FloatingBall already running");
                }
            }
        } catch (Exception e) {
            // Any exception is swallowed here so the caller's initialization continues.
            AppLog.exception(TAG, "Error starting FloatingBall", e);
        }
    }

    /**
     * 初始化各管理器（只执行一次，失败时重试）
     */
    public void initialize(Context appContext, String source) {
        // Every manager below receives the application context rather than the service, except the
        // sensor listener registration in Phase 7.
        appContext = appContext.getApplicationContext();

        // Null, empty or whitespace-only sources become "unknown"; onStartCommand passes "Service"
        // for a null intent and null when the extra is absent, and the latter becomes "unknown".
        final String finalSource = (source != null && !source.trim().isEmpty()) ? source : "unknown";

        if (initialized.get()) {
            AppLog.info(TAG, "Already initialized (from: " + initSource + "), skipping call from: " + finalSource);
            return;
        }

        synchronized (initLock) {
            if (initialized.get()) {
                AppLog.info(TAG, "Already initialized (from: " + initSource + "), skipping call from: " + finalSource);
                return;
            }
            // The flag is claimed before any phase runs, so a second call during a long
            // initialization is skipped instead of waiting; the outer catch clears it if a phase
            // throws.
            initialized.set(true);
            this.initSource = finalSource;
        }

        try {
            long initStartTime = System.currentTimeMillis();
            initRunning = false;
            phaseTimings.clear();
            recordPhase("START");
            AppLog.info(TAG, "=== App Initialization START (from: " + finalSource + ") ===");

            recordPhase("Phase-1 ConfigManager.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-1 ConfigManager.init");
            ConfigManager.init(appContext);

            recordPhase("Phase-2 DebugLogger.init/createDirectories");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-2 DebugLogger.init/createDirectories");
            AppLog.init(appContext);

            // Directory creation problems are logged and recorded but do not abort initialization
            // or trigger a retry.
            try {
                File root = new File(Environment.getExternalStorageDirectory(), "VelmeTra");
                if (!root.exists()) {
                    root.mkdirs();
                }
                File soundDir = new File(root, "Sound");
                if (!soundDir.exists()) {
                    soundDir.mkdirs();
                }
            } catch (Exception e) {
                Log.e("DebugLogger", "Failed to create directories", e);
                AppLog.recordException("createDirectories", e);
            }

            AppLog.info(TAG, "VelmeTra version=0.1.1-260718-2158, versionCode=1");

            // On an emulator the whole process is terminated here, so no later phase or retry
            // runs.
            if (HudLayouts.isEmulator()) {
                AppLog.error(TAG, "Release build is not supported on emulator, exiting process.");
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }

            recordPhase("Phase-2.1 importConfigIfNeeded");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-2.1 importConfigIfNeeded");
            ConfigManager.getInstance().importConfigIfNeeded();

            recordPhase("Phase-3 startFloatingBallIfEnabled");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-3 startFloatingBallIfEnabled");
            startFloatingBallIfEnabled(appContext);

            recordPhase("Phase-4 CarServiceManager.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-4 CarServiceManager.init");
            // The listener is registered before init(), so it is already in place for anything
            // init() reports.
            CarServiceManager.getInstance(appContext).registerListener(carServiceListener);
            CarServiceManager.getInstance(appContext).init();

            recordPhase("Phase-5 VehicleSensorManager.getInstance");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-5 VehicleSensorManager.getInstance");
            VehicleSensorManager sensorManager = VehicleSensorManager.getInstance(appContext);

            recordPhase("Phase-5.1 HudManager.init + ensureUiVisible");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-5.1 HudManager.init + ensureUiVisible");
            HudManager hudManager = HudManager.getInstance(appContext);
            hudManager.init();
            hudManager.setHudShowListener(new FlymeListener(this));

            if (HudLayouts.isEmulator()) {
                hudManager.ensureUiVisible();
            }
            AppLog.info(TAG, "[INIT][" + finalSource + "] HUD initialized and visibility ensured");

            recordPhase("Phase-6 KeyHandlerManager.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-6 KeyHandlerManager.init");
            KeyHandlerManager.getInstance(appContext).init();

            recordPhase("Phase-6.1 LogcatEventCatcher.start");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-6.1 LogcatEventCatcher.start");
            // The key handler attaches to the logcat listener before capture starts, so it
            // receives the earliest captured events.
            KeyHandlerManager.getInstance(appContext).attachLogcatEventListener();
            LogcatEventCatcherManager.getInstance(appContext).startCapture();

            recordPhase("Phase-7 register VehicleSensor listener");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-7 register VehicleSensor listener");
            // Registration is not undone when initialization fails, so this flag stops a retry
            // from registering the same listener twice.
            if (!sensorListenerRegistered) {
                try {
                    sensorManager = VehicleSensorManager.getInstance(this);
                    sensorManager.registerListener(this);
                    sensorListenerRegistered = true;
                    AppLog.info(TAG, "VehicleSensor listener registered");
                } catch (Exception e) {
                    AppLog.exception(TAG, "Register listener failed", e);
                }
            }

            recordPhase("Phase-8 initStatusQueryManager");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-8 initStatusQueryManager");
            // Phases 8 and 9 catch their own exceptions, so a failure there neither resets the
            // flag nor schedules a retry. Unguarded phases such as 4, 10 and 11 fall through to
            // the outer catch.
            try {
                StatusQueryManager.getInstance().init(appContext);
                AppLog.info(TAG, "StatusQueryManager initialized");
            } catch (Exception e) {
                AppLog.exception(TAG, "Failed to initialize StatusQueryManager", e);
            }

            recordPhase("Phase-9 VoiceCommandManager.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-9 VoiceCommandManager.init");
            try {
                VoiceCommandManager.getInstance(appContext).init();
            } catch (Exception e) {
                AppLog.exception(TAG, "Failed to initialize VoiceCommandManager", e);
            }

            recordPhase("Phase-10 VehicleSensorManager.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-10 VehicleSensorManager.init");
            VehicleSensorManager.getInstance(appContext).init();

            recordPhase("Phase-11 FloatingTrafficLightController.init");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-11 FloatingTrafficLightController.init");
            FloatingTrafficLightController trafficLightController = FloatingTrafficLightController.getInstance(appContext);
            trafficLightController.init();
            boolean enableTrafficLight = ConfigManager.getInstance().getBoolean("floating_traffic_light_enabled", false);
            trafficLightController.setEnabled(enableTrafficLight);

            recordPhase("Phase-12 MapServiceManager.getInstance");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-12 MapServiceManager.getInstance");
            MapServiceManager.getInstance(appContext);
            recordPhase("Phase-13 optional memory breakdown");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-13 optional memory breakdown");
            recordPhase("Phase-14 prefetchUpdatePackage");
            AppLog.info(TAG, "[INIT][" + finalSource + "] Phase-14 prefetchUpdatePackage");
            UpdateManager.prefetchUpdatePackage(appContext);

            try {
                // Device info is only logged, and catching Throwable keeps a failure here from
                // counting as an initialization failure.
                DeviceInfoManager infoManager = DeviceInfoManager.getInstance(appContext);
                AppLog.info(TAG, "vin: " + infoManager.getVin() +
                        "\ncarType: " + infoManager.getCarType() +
                        "\nvehicleType: " + infoManager.getVehicleType() +
                        "\ncarVehicleType: " + infoManager.getCarVehicleType() +
                        "\ncarCode: " + infoManager.getCarCode());
            } catch (Throwable e) {
                AppLog.error(TAG, "Lazy loading device info failed: " + e.getMessage());
            }

            long initEndTime = System.currentTimeMillis();
            long totalInitTime = initEndTime - initStartTime;
            AppLog.info(TAG, "=== App Initialization COMPLETE (from: " + finalSource + ") ===");

            // A success resets the counter, so any later failure gets a fresh three retries.
            retryCount.set(0);

        } catch (Throwable e) {
            // Clearing the flag under the lock lets the posted retry, or any new caller, run all
            // phases again from the start.
            synchronized (initLock) {
                initialized.set(false);
            }
            AppLog.exception(TAG, "App initialization failed, reset initialized flag (from: " + finalSource + ")", e);

            // Example: the first failure makes the count 1 and posts a retry after 2000 ms; a
            // fourth consecutive failure makes it 4, which exceeds MAX_RETRIES, so nothing is
            // posted.
            int currentRetry = retryCount.incrementAndGet();
            if (currentRetry <= MAX_RETRIES) {
                Runnable retryRunnable = new VehicleRetryTask(this, finalSource, currentRetry, appContext);
                handler.postDelayed(retryRunnable, RETRY_INTERVAL_MS);
            } else {
                AppLog.error(TAG, "[INIT][" + finalSource + "] Max retries (" + MAX_RETRIES + ") reached, giving up");
            }
        }
    }

    /**
     * Stores the wall-clock time at which the named phase began.
     */
    public void recordPhase(String name) {
        phaseTimings.put(name, System.currentTimeMillis());
    }

    public void startForegroundNotification() {
        int sdkVersion = Build.VERSION.SDK_INT;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Vehicle Core Service",
                NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Core startup and vehicle sensor listener");

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        android.app.Notification.Builder builder = new android.app.Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VelmeTra")
                .setContentText("核心服务运行中")
                .setSmallIcon(2131623940)
                .setOngoing(true);

        // From API 34 (UPSIDE_DOWN_CAKE) on, the start goes through NotificationCompatHelper;
        // older releases call startForeground directly with NOTIFICATION_ID.
        if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationCompatHelper.startForegroundCompat(this, builder.build());
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        int pid = android.os.Process.myPid();
        AppLog.info(TAG, "VehicleCoreService Created, pid=" + pid);

        // A foreground failure is only logged, so the service is still created; the managers are
        // initialized later, from onStartCommand.
        try {
            startForegroundNotification();
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to start foreground", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info(TAG, "[LIFECYCLE] onStartCommand() called, action=" + (intent != null ? intent.getAction() : "unknown") + ", startId=" + startId + ", flags=" + flags);
        // A sticky restart delivers a null intent, which maps to "Service"; an intent without the
        // extra yields null, which initialize turns into "unknown".
        String source = intent != null ? intent.getStringExtra("source") : "Service";
        Context context = this;
        initialize(context, source);
        // Every start command calls initialize, but while a run holds the initialized flag, repeat
        // calls are only logged and skipped.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.info(TAG, "[LIFECYCLE] onDestroy() called");
        // Drops every pending post on the handler, including queued retry tasks and ignition
        // dispatch tasks.
        handler.removeCallbacksAndMessages(null);
        // Resetting these fields lets a later instance or start command run the full
        // initialization and retry sequence again.
        initialized.set(false);
        initSource = null;
        retryCount.set(0);
        serviceRunning = false;
        
        if (sensorListenerRegistered) {
            try {
                VehicleSensorManager.getInstance(this).unregisterListener(this);
                sensorListenerRegistered = false;
                AppLog.info(TAG, "[LIFECYCLE] VehicleSensor listener unregistered");
            } catch (Exception e) {
                AppLog.exception(TAG, "Failed to unregister VehicleSensor listener", e);
            }
        }

        CarServiceManager.getInstance(this).unregisterListener(carServiceListener);

        try {
            StatusQueryManager.getInstance().destroy();
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to destroy StatusQueryManager", e);
        }

        try {
            VoiceCommandManager.getInstance(this).destroy();
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to destroy VoiceCommandManager", e);
        }

        try {
            LogcatEventCatcherManager catcherManager = LogcatEventCatcherManager.getInstance(this);
            KeyHandlerManager.getInstance(this).detachLogcatEventListener();
            catcherManager.stopCapture();
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to stop LogcatEventCatcherManager", e);
        }
        // The static reference is cleared before super.onDestroy, once all listeners have been
        // detached.
        instance = null;
        super.onDestroy();
        AppLog.info(TAG, "[LIFECYCLE] VehicleCoreService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onGearChanged(int gear) {
        // Each gear is matched either by its ISensor constant or by a second raw code: 15 for P,
        // 11 for R, 14 for N and 13 for D.
        String gearDesc;
        if (gear == -999) gearDesc = "NO_DATA(无数据)";
        else if (gear == -1) gearDesc = "MANUAL(手动挡)";
        else if (gear == ISensor.GEAR_PARK || gear == 15) gearDesc = "P(驻车)";
        else if (gear == ISensor.GEAR_REVERSE || gear == 11) gearDesc = "R(倒车)";
        else if (gear == ISensor.GEAR_NEUTRAL || gear == 14) gearDesc = "N(空挡)";
        else if (gear == ISensor.GEAR_DRIVE || gear == 13) gearDesc = "D(前进)";
        else gearDesc = "UNKNOWN(" + gear + ")";
        AppLog.debug(TAG, "Gear Changed (VSM): " + gear + " (" + gearDesc + ")");

        // Scene automation receives every callback, including the first reading and repeats of the
        // same gear; lastGear below only controls the push.
        SceneAutomationManager.getInstance(this).onGearChanged(gear);

        // The first reading is stored without a push. Example: lastGear -999 and P gives a silent
        // record, then D updates it, then P sends the parking push if enabled. A reading of -999
        // itself leaves the next one treated as initial.
        if (lastGear == -999) {
            lastGear = gear;
            AppLog.debug(TAG, "Gear initial state recorded (Silent): " + gear);
        } else if (lastGear != gear) {
            lastGear = gear;
            PushClient pushClient = PushClient.getInstance(this);
            // A push needs the master switch, a non-empty token and, below, the parking event
            // option; a missing condition only skips the push, and lastGear is still updated.
            if (pushClient.masterSwitch && !pushClient.token.isEmpty()) {
                if (gear == ISensor.GEAR_PARK || gear == 15) {
                    if (pushClient.parkingEvent) {
                        String msg = "车辆已挂入驻车档 (P)\n时间: " + new Date();
                        pushClient.sendIfEnabled("车辆驻车", msg);
                    }
                }
            }
        }
    }

    @Override
    public void onIgnitionChanged(int ignition) {
        AppLog.info(TAG, "onIgnitionChanged: state=" + ignition + " (" + e_2.ignitionStateName(ignition) + ")");
        
        // The old value is captured before it is overwritten, so SilentUpdateTrigger sees the
        // actual transition.
        int previousState = lastIgnition;
        lastIgnition = ignition;
        SilentUpdateTrigger.onIgnitionChanged(this, previousState, ignition);
        
        // Posted to the main handler, so it runs after this callback returns; onDestroy removes it
        // if it is still pending.
        handler.post(new DispatchTask(ignition, 3, this));
        
        // lastNotifiedIgnition is updated on every change even when no push is sent. Example: -1
        // then ACC is silent, DRIVING then sends the ignition push, and ACC afterwards sends the
        // engine-off push. Any other state only updates the field.
        if (lastNotifiedIgnition != ignition) {
            if (!(lastNotifiedIgnition == -1 && ignition == ISensor.IGNITION_STATE_ACC)) {
                PushClient pushClient = PushClient.getInstance(this);
                if (pushClient.masterSwitch && !pushClient.token.isEmpty()) {
                    String stateName = e_2.ignitionStateName(ignition);
                    if (ignition == ISensor.IGNITION_STATE_DRIVING) {
                        if (pushClient.ignitionEvent) {
                            String msg = "车辆已点火，状态: " + stateName + "\n时间: " + new Date();
                            pushClient.sendIfEnabled("车辆点火", msg);
                        }
                    } else if (ignition == ISensor.IGNITION_STATE_ACC) {
                        if (pushClient.engineOffEvent) {
                            String msg = "车辆已熄火\n时间: " + new Date();
                            pushClient.sendIfEnabled("车辆熄火", msg);
                        }
                    }
                }
            }
            lastNotifiedIgnition = ignition;
        }
    }

    @Override public void onDoorChanged(int doorId, int areaId) {}
    @Override
    public void onSeatOccupiedChanged(boolean occupied) {
        // Updates and logs only on an actual change, so repeated identical reports are ignored.
        if (passengerSeatOccupied != occupied) {
            passengerSeatOccupied = occupied;
            AppLog.info(TAG, "Passenger Seat Occupation (VSM): " + occupied);
        }
    }
    @Override public void onLightChanged(float intensity) {}
    @Override public void onDayNightChanged(int mode) {}

    @Override
    public void onHudDisplayModeChanged(int mode, String modeDesc) {
        AppLog.debug(TAG, "HUD Display Mode Changed (VSM): " + mode + " (" + modeDesc + ")");
        
        int gear = lastGear;
        // With no gear recorded yet, the current gear is queried from VehicleSensorManager instead
        // of passing the -999 sentinel to scene automation.
        if (gear == -999) {
            gear = VehicleSensorManager.getInstance(this).getGear();
        }
        SceneAutomationManager.getInstance(this).onHudDisplayModeChanged(gear, mode);
    }

    @Override public void onTurnSignalChanged(boolean left, boolean right) {}
    @Override public void onFunctionChanged(int functionId, int state1, int state2) {}
    @Override
    public void onCustomizeFunctionChanged(int carModel, int enabled, float extra) {}
}
