/*
 * Handles boot and package-replaced broadcasts: it records each received action in the shared
 * in-memory log buffer, saves that buffer to preferences, initializes configuration, then starts
 * the core foreground service and the optional floating ball service. Full boot and package
 * replacement start the core service at once on a worker thread kept alive by goAsync. The locked
 * boot action delays that start by 3 seconds on the main looper and also sends an optional boot
 * push. When enabled, a background map launch is scheduled at 15 or 20 seconds, and the static
 * mapLaunchScheduled flag lets only the first of the two boot actions schedule it.
 */
package cn.velmetra.service;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.velmetra.managers.ConfigManager;

import app.ui.TaskRunnable;

import java.util.ArrayDeque;

import app.media.BootReceiverTask;

import app.lorbeto.AppLog;
import app.lorbeto.PushClient;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Static and volatile so that both boot broadcasts see it across receiver instances; this
     * class only ever sets it to true, so once one launch is scheduled no later boot action in the
     * process schedules another.
     */
    public static volatile boolean mapLaunchScheduled = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.d("BootReceiver", "Boot event received: " + action);

        // A null action is dropped before anything is saved to preferences or any service is
        // started.
        if (action == null) {
            AppLog.w("BootReceiver", "[BOOT] Received broadcast with null action, ignored");
            return;
        }

        Context appContext = context.getApplicationContext();

        String bootMessage = "收到广播: " + action;
        if (appContext != null) {
            // Append to the in-memory log (last 1000 lines) and persist it for boot diagnostics
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("boot_log_prefs", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String line = AppLog.formatLine("BOOT", "Boot",
                    bootMessage == null || bootMessage.trim().isEmpty() ? "软件已启动" : bootMessage);
            ArrayDeque lines;
            // Caps the shared buffer at 1000 lines by dropping the oldest: a buffer of 1000 lines
            // becomes 1001 after addLast, and one removeFirst brings it back to 1000.
            synchronized (AppLog.bufferLock) {
                AppLog.lineBuffer.addLast(line);
                while (true) {
                    lines = AppLog.lineBuffer;
                    if (lines.size() <= 1000) {
                        break;
                    }
                    lines.removeFirst();
                }
            }
            StringBuilder builder = new StringBuilder();
            // Joins the buffer under the same lock that writers use, so the copy holds a
            // consistent set of lines.
            synchronized (AppLog.bufferLock) {
                for (String bufferedLine : (ArrayDeque<String>) lines) {
                    builder.append(bufferedLine);
                    builder.append("\n");
                }
            }
            // The whole joined buffer replaces boot_log_lines each time, and last_log_time records
            // the moment; apply() writes asynchronously.
            appContext.getSharedPreferences("boot_log_prefs", Context.MODE_PRIVATE).edit()
                    .putString("boot_log_lines", builder.toString()).apply();
            Context logContext = AppLog.appContext;
            sharedPreferences.edit().putLong("last_log_time", now).apply();
        }
        // Configuration is initialized before the action checks so the switches read below are
        // available; a failure is logged and boot handling continues.
        try {
            // 1) 早初始化配置，确保后续逻辑可读取用户开关
            ConfigManager.init(appContext);
            AppLog.i("BootReceiver", "[BOOT] ConfigManager initialized early");
        } catch (Exception e) {
            AppLog.e("BootReceiver", "[BOOT] Failed to initialize ConfigManager", e);
        }

        // 2) 仅处理明确允许的开机事件
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // BOOT_COMPLETED —— 系统完全就绪后触发，主要服务启动点
            AppLog.i("BootReceiver", "[BOOT] Start VehicleCoreService from action: " + action);
            // goAsync keeps the broadcast open while the worker thread starts the service;
            // finish() in finally releases it even if the start throws.
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    startCoreService(appContext, action);
                } finally {
                    pendingResult.finish();
                }
            }, "BootInit").start();
            startFloatingBallService(appContext);
            // 后台启动地图
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // The map launch is opt-in, since the switch defaults to false.
                if (ConfigManager.getInstance().getBoolean("boot_launch_map_enabled", false)) {
                    if (!mapLaunchScheduled) {
                        mapLaunchScheduled = true;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new BootReceiverTask(this, appContext, handler, 0), 15000);
                        AppLog.i("BootReceiver", "[BOOT] Scheduled Geely map launch @ +15000ms (from BOOT_COMPLETED)");
                    } else {
                        AppLog.i("BootReceiver", "[BOOT] Map launch already scheduled by LOCKED_BOOT_COMPLETED, skip");
                    }
                }
            }
        } else if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            // LOCKED_BOOT_COMPLETED —— 用 Handler 延迟 3 秒启动服务
            AppLog.i("BootReceiver", "[BOOT] Start VehicleCoreService(delayed) from action: " + action);
            // Runs on the main looper 3000 ms later without goAsync, so onReceive returns right
            // away.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                startCoreService(appContext, action);
            }, 3000);
            // 启动悬浮球服务（独立开关）
            startFloatingBallService(appContext);

            // 发送微信开机通知
            PushClient pushClient = PushClient.getInstance(appContext);
            // The push is sent only when the client's boot event switch is on.
            if (!pushClient.bootEvent) {
                AppLog.d("WeChatNotification", "Boot event push disabled, skipping");
            } else {
                pushClient.sendIfEnabled("车机开机", "收到开机事件: ACTION_LOCKED_BOOT_COMPLETED");
            }

            // 后台启动地图
            if (ConfigManager.getInstance().getBoolean("boot_launch_map_enabled", false)) {
                if (!mapLaunchScheduled) {
                    mapLaunchScheduled = true;
                    // Reuses the same main-looper handler; at 20000 ms it fires well after the
                    // core service start at 3000 ms.
                    handler.postDelayed(new BootReceiverTask(this, appContext, handler, 1), 20000);
                    AppLog.i("BootReceiver", "[BOOT] Scheduled Geely map launch @ +20000ms (from LOCKED_BOOT_COMPLETED)");
                } else {
                    AppLog.i("BootReceiver", "[BOOT] Map launch already scheduled by BOOT_COMPLETED, skip");
                }
            }
        } else {
            // 其他广播（拒绝启动）
            AppLog.w("BootReceiver", "[BOOT] Skip boot action: " + action);
        }
    }

    /**
     * 启动或命令衔接前台核心服务
     */
    public static void startCoreService(Context context, String action) {
        // Skips the start when an instance exists and reports itself initialized, so repeated boot
        // actions send no second start.
        VehicleCoreService instance = VehicleCoreService.instance;
        if (instance != null && instance.initialized.get()) {
            AppLog.i("BootReceiver", "[BOOT] App already initialized, skipping");
            return;
        }
        Intent serviceIntent = new Intent(context, VehicleCoreService.class);
        // The platform prefix is stripped, so android.intent.action.BOOT_COMPLETED becomes
        // BOOT_COMPLETED, while the source extra keeps the full action name.
        serviceIntent.setAction(action.replace("android.intent.action.", ""));
        serviceIntent.putExtra("source", "BootReceiver." + action);
        context.startForegroundService(serviceIntent);
    }

    public static void startFloatingBallService(Context context) {
        try {
            // Init is repeated so the method also works when called outside onReceive; the ball
            // stays off unless floating_ball_enabled is true, an instance already running is not
            // started again, and errors are logged at debug level only.
            ConfigManager.init(context);
            if (!ConfigManager.getInstance().getBoolean("floating_ball_enabled", false)) {
                AppLog.d("BootReceiver", "FloatingBallService disabled by user, skip start");
                return;
            }
            if (FloatingBallService.isRunning) {
                AppLog.d("BootReceiver", "FloatingBallService already running");
                return;
            }
            Intent ballIntent = new Intent(context, FloatingBallService.class);
            context.startForegroundService(ballIntent);
            AppLog.d("BootReceiver", "FloatingBallService started");
        } catch (Exception e) {
            AppLog.d("BootReceiver", "Failed to start FloatingBallService: " + e.getMessage());
        }
    }

    public final void launchGeelyMap(Context context, Handler handler) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // When the map package exposes no launch intent, an explicit launcher intent for its
            // main activity is built instead.
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.jallaza.map");
            if (launchIntent == null) {
                launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setClassName("com.jallaza.map", "com.jallaza.map.activity.MainActivity");
            }

            // NEW_TASK is needed because the context passed in need not be an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            AppLog.i("BootReceiver", "[BOOT] Geely map launched");

            boolean returnHomeEnabled = ConfigManager.getInstance().getBoolean(
                    "boot_launch_map_return_home",
                    false
            );
            if (returnHomeEnabled) {
                int delaySeconds = ConfigManager.getInstance().getInt(
                        "boot_launch_map_return_home_delay_second",
                        10
                );
                // Converted to long before multiplying; the default of 10 seconds gives 10000 ms.
                long delayMs = delaySeconds * 1000L;
                // The return-to-home task is posted only when its switch is on, on the handler the
                // caller passed in.
                handler.postDelayed(new TaskRunnable(this, 11, context), delayMs);
                AppLog.i("BootReceiver", "[BOOT] Return-to-home scheduled @ +" + delayMs +
                        "ms (" + delaySeconds + "s) after map launch");
            }
        } catch (ActivityNotFoundException e) {
            AppLog.e("BootReceiver", "[BOOT] Failed to launch Geely map activity", e);
        } catch (Exception e) {
            AppLog.e("BootReceiver", "[BOOT] Unexpected error while launching Geely map", e);
        }
    }

}
