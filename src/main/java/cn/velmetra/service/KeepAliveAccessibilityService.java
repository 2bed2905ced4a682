/*
 * Runs as an accessibility service that ignores every event and does its work in the connect and
 * destroy callbacks. On connect it initialises configuration and promotes itself to a foreground
 * service with a minimal-importance ongoing notification. It then broadcasts a connected action,
 * registers a listener on the velmetra_prefs preferences, marks itself active in the in-memory log
 * map and queues a keep-alive task on the main looper. onDestroy cancels that post and unregisters
 * the same listener from the same preferences name, so both places must stay in step.
 */
package cn.velmetra.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import androidx.activity.PeriodicTask;

import cn.velmetra.managers.ConfigManager;

import app.media.AdbSettingListener;

import app.lorbeto.AppLog;
import app.lorbeto.MemoryLogger;

public class KeepAliveAccessibilityService extends AccessibilityService {

    private static final String TAG = "KeepAliveService";
    private static final String CHANNEL_ID = "velmetra_service_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set in onCreate and not cleared in onDestroy, so it keeps the last created instance after
     * destruction.
     */
    public static KeepAliveAccessibilityService instance;

    /**
     * Bound to the main looper, so the keep-alive task runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PeriodicTask keepAliveTask = new PeriodicTask(8, this);
    /**
     * Held in a final field so the identical instance can be unregistered in onDestroy;
     * SharedPreferences keeps change listeners only weakly, so a local variable could be
     * garbage-collected and stop receiving changes.
     */
    public final AdbSettingListener prefListener = new AdbSettingListener(this);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLog.info(TAG, "KeepLiveAccessibility Service Created");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        AppLog.info(TAG, "[LIFECYCLE] onServiceConnected() called");
        
        ConfigManager.init(getApplicationContext());

        // A foreground failure is only logged, so the broadcast, listener registration and
        // keep-alive scheduling below still run.
        try {
            startForegroundNotification();
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to start foreground service", e);
        }

        AppLog.info(TAG, "Service Connected");
        try {
            sendBroadcast(new Intent("cn.velmetra.ACTION_ACCESSIBILITY_CONNECTED"));
        } catch (Exception e) {
            AppLog.exception(TAG, "Failed to send accessibility connected broadcast", e);
        }

        // Register preference listener
        SharedPreferences prefs = getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // Record service state
        MemoryLogger.entries.put(TAG, "Active");

        // Schedule keep-alive task
        handler.removeCallbacks(keepAliveTask);
        handler.postDelayed(keepAliveTask, 5000L);
    }

    public void startForegroundNotification() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "KeepAlive Service",
                NotificationManager.IMPORTANCE_MIN);
        channel.setDescription("Background service for vehicle assistant");

        NotificationManager manager = getSystemService(NotificationManager.class);
        // With no NotificationManager the channel is not created, but the notification below still
        // names CHANNEL_ID.
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("VelmeTra")
                .setContentText("车机助手正在运行")
                .setSmallIcon(2131623940)
                .setOngoing(true)
                .build();

        // Uses 1001, distinct from the 1003 used by VehicleCoreService, so the two ongoing
        // notifications do not replace each other.
        startForeground(NOTIFICATION_ID, notification);
        AppLog.info(TAG, "Foreground Service Started (ID: " + NOTIFICATION_ID + ")");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info(TAG, "Service destroying, cleaning up resources...");

        // Cancels any pending keep-alive post so it does not run after the service is destroyed.
        handler.removeCallbacks(keepAliveTask);
        SharedPreferences prefs = getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Events are deliberately ignored; the service is used only for its connect and destroy
     * lifecycle.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug(TAG, "onConfigurationChanged called.");
    }
}
