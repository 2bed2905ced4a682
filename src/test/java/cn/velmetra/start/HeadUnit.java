package cn.velmetra.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.autonavi.amapauto.aidl.JsonProtocolServiceStandIn;
import com.ecarx.xui.adaptapi.car.SimulatedCar;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import com.flyme.auto.music.FlymeMusicHost;
import com.jallaza.online.service.OnlineMusicHost;
import com.jallaza.service.oneosapi.OneOsApiHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import adbd.AdbDaemon;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.service.KeepAliveAccessibilityService;
import cn.velmetra.service.MediaNotificationListener;
import ecarx.car.IECarXCar;
import example.activation.ActivationServer;
import hosts.HostRouter;
import hosts.KugouServer;
import hosts.LocalHttpServer;
import hosts.LrclibServer;
import hosts.NoticeServer;
import hosts.PushplusServer;
import hosts.QqMusicServer;

/**
 * The head unit the app runs on under Robolectric: a device that is not an emulator, a second
 * display for the HUD, the permissions a user grants, the car, the map app, the OneOS, Flyme and
 * online-music services, a playing media session and the local web servers. It plays the part of
 * Android and the car around the app: it starts the services the app asks for and binds the
 * listeners the user enabled, and never reaches into the app's own objects.
 */
public final class HeadUnit {
    /** The package of the player whose media session plays. */
    public static final String PLAYER = "com.velmetra.demo.player";
    /** The head unit's own screen (display 0); the cluster and HUD displays are added to it. */
    public static final String SCREEN = "w1280dp-h720dp-land-mdpi";
    public static final String CLUSTER_SCREEN = "w1920dp-h720dp-land-mdpi";
    public static final String HUD_SCREEN = "w728dp-h190dp-land-mdpi";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SimulatedCar car = SimulatedCar.get();
    public final JsonProtocolServiceStandIn map = new JsonProtocolServiceStandIn();
    public final OneOsApiHost oneOs = new OneOsApiHost();
    public final FlymeMusicHost flyme = new FlymeMusicHost();
    public final OnlineMusicHost onlineMusic = new OnlineMusicHost();
    public final LrclibServer lrclib = new LrclibServer();
    public final KugouServer kugou = new KugouServer();
    public final QqMusicServer qqMusic = new QqMusicServer();
    public final NoticeServer notice = new NoticeServer();
    public final PushplusServer pushplus = new PushplusServer();
    public final ActivationServer activation = new ActivationServer();
    public AdbDaemon adbd;
    public final List<LocalHttpServer> webServers = new ArrayList<>();

    public int clusterDisplayId = -1;
    public int hudDisplayId = -1;
    public MediaSession session;
    public MediaController controller;
    /** The app's services that run, by class, as Android keeps one instance each. */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    int startId;

    /** The whole head unit, the car driving and a song playing; the app is not started. */
    public static HeadUnit start() throws IOException {
        HeadUnit unit = new HeadUnit();
        unit.device();
        unit.hudDisplay();
        unit.grantPermissions();
        unit.startServers();
        unit.startCar();
        unit.drive();
        unit.startHosts();
        unit.playSong("Night Drive", "Velme Band", "Roads", 215_000L, 6_000L);
        return unit;
    }

    // --- device ---

    /** Build values of an ECARX head unit, so HudLayouts.isEmulator() is false. */
    public HeadUnit device() {
        ShadowBuild.setManufacturer("ECARX");
        ShadowBuild.setBrand("Geely");
        ShadowBuild.setModel("E245 Head Unit");
        ShadowBuild.setDevice("e245");
        ShadowBuild.setProduct("E245");
        ShadowBuild.setBoard("msmnile");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setFingerprint("Geely/E245/e245:11/RKQ1.220101.001/20250101:user/release-keys");
        ShadowSystemProperties.override("ro.build.product", "E245");
        // The shared storage volume (/sdcard), which Environment.isExternalStorageManager() looks at.
        ShadowEnvironment.addExternalDir("emulated/0");
        // 8 GiB of memory (3 free) and 64 GiB of storage (41 free).
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        int blocks = (int) ((64L << 30) / ShadowStatFs.BLOCK_SIZE);
        int free = (int) ((41L << 30) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, free, free);
        return this;
    }

    /** The car's other displays: the instrument cluster (id 1) and the HUD (id 2). */
    public HeadUnit hudDisplay() {
        if (hudDisplayId < 0) {
            clusterDisplayId = ShadowDisplayManager.addDisplay(CLUSTER_SCREEN);
            hudDisplayId = ShadowDisplayManager.addDisplay(HUD_SCREEN);
        }
        return this;
    }

    /** What a user grants in the system settings: overlay, storage, battery, logs, listeners. */
    public HeadUnit grantPermissions() {
        shadowOf(app).grantPermissions("android.permission.READ_LOGS", "android.permission.WRITE_SECURE_SETTINGS",
                "android.permission.POST_NOTIFICATIONS", "android.permission.SYSTEM_ALERT_WINDOW",
                "android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowSettings.setCanDrawOverlays(true);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ComponentName listener = new ComponentName(app, MediaNotificationListener.class);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationListenerAccessGranted(listener, true);
        ComponentName accessibility = new ComponentName(app, KeepAliveAccessibilityService.class);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibility.flattenToString());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        return this;
    }

    /**
     * A user's config file where the app imports it from (/sdcard/VelmeTra/config.properties),
     * copied from a test resource, e.g. the HUD layout made in the layout editor.
     */
    public HeadUnit userConfig(String resource) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "VelmeTra");
        dir.mkdirs();
        try (InputStream in = HeadUnit.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("no resource " + resource);
            }
            Files.copy(in, new File(dir, "config.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return this;
    }

    /**
     * What the push page saves when the user enters a pushplus token and turns on the pushes for
     * ignition, parking and engine off.
     */
    public HeadUnit pushSettings(String token) {
        app.getSharedPreferences("push_settings", Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putBoolean("master_switch", true)
                .putBoolean("ignition_event", true)
                .putBoolean("parking_event", true)
                .putBoolean("engine_off_event", true)
                .commit();
        return this;
    }

    // --- web servers ---

    /**
     * LRCLIB, Kugou, QQ, the notice page, pushplus and the activation server, each with the app's
     * hosts routed to it, and the head unit's adbd on 127.0.0.1.
     */
    public HeadUnit startServers() throws IOException {
        for (LocalHttpServer server : new LocalHttpServer[] {lrclib, kugou, qqMusic, notice, pushplus}) {
            server.start();
            webServers.add(server);
        }
        HostRouter.route(ActivationServer.HOST, activation.start());
        adbd = new AdbDaemon(Files.createTempDirectory("headunit-adbd"));
        adbd.start();
        return this;
    }

    public void stopServers() {
        for (LocalHttpServer server : webServers) {
            server.stop();
        }
        webServers.clear();
        HostRouter.unroute(ActivationServer.HOST);
        activation.stop();
        if (adbd != null) {
            adbd.close();
            adbd = null;
        }
    }

    // --- the car ---

    /** The car service "ecarx.car" and the adapt API's car, fresh. */
    public HeadUnit startCar() {
        car.reset();
        ShadowServiceManager.addBinderService(IECarXCar.SERVICE_NAME, IECarXCar.class, car.service);
        return this;
    }

    /** Driving in D at 62 km/h, 1850 rpm, 32 l (64 %) in the tank, 420 km to go. */
    public HeadUnit drive() {
        car.putSensorEvent(ISensor.SENSOR_TYPE_IGNITION_STATE, ISensor.IGNITION_STATE_DRIVING);
        car.putSensorEvent(ISensor.SENSOR_TYPE_GEAR, ISensor.GEAR_DRIVE);
        car.putSensorValue(ISensor.SENSOR_TYPE_CAR_SPEED, 62f);
        car.putSensorValue(ISensor.SENSOR_TYPE_RPM, 1850f);
        car.putSensorValue(ISensor.SENSOR_TYPE_FUEL_LEVEL, 32f);
        car.putSensorValue(ISensor.SENSOR_TYPE_FUEL_LEVEL_PERCENT, 64f);
        car.putSensorValue(ISensor.SENSOR_TYPE_ENDURANCE_MILEAGE, 420f);
        car.putSensorValue(ISensor.SENSOR_TYPE_TEMPERATURE_INDOOR, 22f);
        car.putSensorValue(ISensor.SENSOR_TYPE_TEMPERATURE_AMBIENT, 18f);
        car.putSensorValue(ISensor.SENSOR_TYPE_ODOMETER, 12345f);
        car.putSensorValue(ISensor.SENSOR_TYPE_INSTANT_FUEL_CONSUMPTION, 6.8f);
        car.putFunctionValue(VehicleSensorManager.FUNC_TURN_SIGNAL_LEFT, 0);
        car.putFunctionValue(VehicleSensorManager.FUNC_TURN_SIGNAL_RIGHT, 0);
        car.putFunctionValue(VehicleSensorManager.FUNC_HIGH_BEAM, 0);
        car.putFunctionValue(VehicleSensorManager.FUNC_AUTO_HOLD, 0);
        return this;
    }

    // --- the map app and the head unit's services ---

    /** Binds resolve to the map app, OneOS API, Flyme music and online-music stand-ins. */
    public HeadUnit startHosts() {
        ComponentName mapService = new ComponentName(JsonProtocolServiceStandIn.PACKAGE,
                "com.autonavi.amapauto.service.JsonProtocolService");
        bindable(new Intent(JsonProtocolServiceStandIn.ACTION).setPackage(JsonProtocolServiceStandIn.PACKAGE), mapService, map);
        bindable(new Intent().setComponent(OneOsApiHost.COMPONENT), OneOsApiHost.COMPONENT, oneOs);
        String flymePackage = FlymeMusicHost.COMPONENT.getPackageName();
        bindable(new Intent().setComponent(FlymeMusicHost.COMPONENT), FlymeMusicHost.COMPONENT, flyme);
        bindable(new Intent(FlymeMusicHost.COMPONENT.getClassName()).setPackage(flymePackage), FlymeMusicHost.COMPONENT, flyme);
        bindable(new Intent(FlymeMusicHost.DESCRIPTOR).setPackage(flymePackage), FlymeMusicHost.COMPONENT, flyme);
        bindable(new Intent("com.jallaza.service.ONLINE_MUSIC").setPackage(OnlineMusicHost.COMPONENT.getPackageName()),
                OnlineMusicHost.COMPONENT, onlineMusic);
        bindable(new Intent().setComponent(OnlineMusicHost.COMPONENT), OnlineMusicHost.COMPONENT, onlineMusic);
        return this;
    }

    /** A bindService with an intent equal to this one (action, package, component) gets binder. */
    void bindable(Intent intent, ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /** The map app in the foreground, guiding: 12.5 km and 25 min left, a red light ahead. */
    public void sendNavigation() {
        map.sendPacket(30200, "{\"autoStatus\":10}");
        map.sendPacket(30407, "{\"type\":0,\"routeRemainDis\":12500,\"routeRemainTime\":1500,"
                + "\"curRoadName\":\"环城北路\",\"nextRoadName\":\"解放大道\",\"endPOIName\":\"西湖文化广场\"}");
        map.sendPacket(80189, "{\"trafficLightStatus\":2,\"redLightCountDownSeconds\":25,"
                + "\"greenLightCountDownSeconds\":0,\"dir\":1}");
    }

    // --- media ---

    /** A player's media session playing the track, at positionMs, seen by the session manager. */
    public MediaController playSong(String title, String artist, String album, long durationMs, long positionMs) {
        return playSong(PLAYER, title, artist, album, durationMs, positionMs);
    }

    /** As playSong, the session of the player with package player. */
    public MediaController playSong(String player, String title, String artist, String album, long durationMs, long positionMs) {
        if (session == null) {
            session = new MediaSession(app, "player");
        }
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover())
                .build();
        PlaybackState state = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, positionMs, 1f, SystemClock.elapsedRealtime())
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT)
                .build();
        session.setMetadata(metadata);
        session.setPlaybackState(state);
        session.setActive(true);
        boolean added = controller != null;
        if (controller == null) {
            controller = session.getController();
        }
        shadowOf(controller).setPackageName(player);
        shadowOf(controller).setMetadata(metadata);
        shadowOf(controller).setPlaybackState(state);
        if (added) {
            shadowOf(controller).executeOnMetadataChanged(metadata);
            shadowOf(controller).executeOnPlaybackStateChanged(state);
        } else {
            MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
            shadowOf(sessions).addController(controller);
        }
        return controller;
    }

    static Bitmap cover() {
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        return bitmap;
    }

    // --- Android's part: services ---

    /** Starts the app's services that it asked for (startService/startForegroundService). */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                continue;
            }
            startService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T startService(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What Android does for an enabled notification listener: creates and connects it. */
    public MediaNotificationListener connectNotificationListener() {
        ServiceController<MediaNotificationListener> controller = Robolectric.buildService(MediaNotificationListener.class).create();
        services.put(MediaNotificationListener.class, controller);
        controller.get().onListenerConnected();
        return controller.get();
    }

    /** What Android does for an enabled accessibility service: creates and connects it. */
    public KeepAliveAccessibilityService connectAccessibilityService() {
        ServiceController<KeepAliveAccessibilityService> controller = Robolectric.buildService(KeepAliveAccessibilityService.class).create();
        services.put(KeepAliveAccessibilityService.class, controller);
        controller.get().onServiceConnected();
        return controller.get();
    }

    // --- time ---

    /** Lets ms of device time pass, in steps, giving the app's own threads real time to work. */
    public static void idle(long ms) {
        idle(ms, null);
    }

    /**
     * As idle(ms); a crash in a task on the main thread goes to crashes (when given) and time
     * goes on.
     */
    public static void idle(long ms, Consumer<Throwable> crashes) {
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            } catch (RuntimeException | Error e) {
                if (crashes == null) {
                    throw e;
                }
                crashes.accept(e);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // --- what a screen shows ---

    /**
     * The visible texts of a view tree, one "name: text" line each, in drawing order. The name is
     * the view's id, or on the HUD the type of the component the view belongs to.
     */
    public static List<String> texts(View root) {
        List<String> lines = new ArrayList<>();
        collect(root, null, lines);
        return lines;
    }

    static void collect(View view, String component, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getTag() instanceof HudComponentData) {
            component = ((HudComponentData) view.getTag()).type;
        }
        String name = component != null ? component : name(view);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                lines.add(name + ": " + text.toString().trim().replace('\n', '|'));
            }
        } else if (!(view instanceof ViewGroup) && view.getClass().getName().startsWith("cn.velmetra.view.")) {
            lines.add(name + ": <" + view.getClass().getSimpleName() + ">");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), component, lines);
            }
        }
    }

    static String name(View view) {
        if (view.getId() != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
            }
        }
        return view.getClass().getSimpleName();
    }

    /** Draws the view at its laid-out size (or width x height when it has none) into a PNG. */
    public static File screenshot(View view, int width, int height, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stops the services it runs, the web servers and the car's listeners. */
    public void shutDown() {
        List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
        for (int i = running.size() - 1; i >= 0; i--) {
            try {
                running.get(i).destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
        stopServers();
        car.reset();
    }
}
