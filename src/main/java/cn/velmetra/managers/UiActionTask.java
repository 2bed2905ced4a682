/*
 * Carries one small job identified by kind, with two untyped operands, first and second, that run
 * casts to the types that kind expects. Some kinds chain: kind 2 builds the app list on whatever
 * thread runs it, then posts a kind 4 task to the main looper, which hands the callback a copy of
 * that list. Error handling differs by kind: kinds 0, 1, 3 and the default wrap their work and log
 * any failure, while the others let exceptions reach whoever runs the task. Every kind outside 0
 * to 11 is treated as a voice action to execute.
 */
package cn.velmetra.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.media.MediaInfo;
import geely.map.TrafficLightStatus;
import app.lorbeto.AppLog;

import cn.velmetra.R;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.model.TrafficLightInfo;
import cn.velmetra.view.MatrixTrafficLightView;

import com.jallaza.lib.oneosapi.IServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Consolidated action task for simple single-operation updates.
 *
 * Kind 0: main(mediaInfo)          — HudMediaCallback -> onMediaInfo
 * Kind 1: mainThread(IBinder)      — VoiceCommandManager init
 * Kind 2: background(Context, cb)  — AppLaunchManager app list enumeration
 * Kind 3: background(Context,config) — Launch app by package name
 * Kind 4: main(cb, apps)           — Callback delivery on main thread
 * Kind 5: main(controller, status) — FloatingTrafficLightController list status update
 * Kind 6: main(controller, light)  — FloatingTrafficLightController single status update
 * Kind 7: main(hudManager, list)     — HudManager sync all data changes
 * Kind 8: main(hudManager, gear)    — HudManager device gear change
 * Kind 9: update_toast(manager, msg) — UpdateManager show Toast
 * Kind 10: update_install(manager, apk) — UpdateManager install APK
 * Kind 11: update_verify_fail(manager, dlg) — UpdateManager file verification failed
 * Other kinds: exec(action, utterance) — VoiceCommandManager execute voice action
 */
public final class UiActionTask implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    // Kind 0: callback, mediaInfo
    // Kind 1: VoiceCommandManager, IBinder binder
    // Kind 2: Context context, callback
    // Kind 3: Context context, config
    // Kind 4: callback, apps
    // Kind 5: controller, presentLights
    // Kind 6: controller, light
    // Kind 7: hudManager, comps
    // Kind 8: hudManager, gear
    // Kind 9: manager, message
    // Kind 10: manager, apkFile
    // Kind 11: manager, progressView(Dialog)
    // Other kinds: sensitiveAction, utterance

    public UiActionTask(Object manager, int kind, Object apkFile) {
        // Flexible constructor - caller manages object references
        this.kind = kind;
        // Nothing is checked here; whether the operands fit the kind is only tested by the casts
        // in run, which throw ClassCastException at that point.
        this.first = manager;
        this.second = apkFile;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HudMediaCallback callback = (HudMediaCallback) first;
                MediaInfo mediaInfo = (MediaInfo) second;
                // Apply media info
                try {
                    // Any Throwable from onMediaInfo is logged and goes no further.
                    callback.hudManager.onMediaInfo(mediaInfo);
                } catch (Throwable t) {
                    AppLog.e("HudManager", "Error applying Flyme media info", t);
                }
                break;
            }
            case 1: {
                VoiceCommandManager voiceCommandManager = (VoiceCommandManager) first;
                IBinder binder = (IBinder) second;
                // Initialize VoiceCommandManager
                try {
                    // The steps depend on each other in order: the service interface, a probe, the
                    // VR binder, then command registration, the wake-up listener and the hot
                    // words. A null interface or a null binder ends the setup early, and the
                    // fields already assigned stay set on the manager.
                    voiceCommandManager.serviceManager = IServiceManager.Stub.asInterface(binder);
                    if (voiceCommandManager.serviceManager == null) {
                        AppLog.d("VoiceCommandManager", "IServiceManager is null");
                        break;
                    }
                    // Any Throwable from this step onward is caught below and logged, so voice
                    // commands stay unregistered without failing the task.
                    VoiceCommandManager.probeService(voiceCommandManager);
                    // Look up the OneOS VR middleware binder
                    voiceCommandManager.serviceBinder = VoiceCommandManager.findVrMiddlewareBinder(voiceCommandManager);
                    if (voiceCommandManager.serviceBinder == null) {
                        AppLog.d("VoiceCommandManager", "OneOS middleware binder unavailable, voice commands will not work");
                        break;
                    }
                    voiceCommandManager.registerDefaultCommands();
                    VoiceCommandManager.registerWakeUpListener(voiceCommandManager);
                    VoiceCommandManager.pushHotWords(voiceCommandManager);
                    AppLog.h("VoiceCommandManager", "Voice commands registered to OneOS VR middleware");
                } catch (Throwable t) {
                    AppLog.e("VoiceCommandManager", "Failed to initialize OneOS voice middleware", t);
                }
                break;
            }
            case 2: {
                Context context = (Context) first;
                AppLaunchManager.AppListCallback callback = (AppLaunchManager.AppListCallback) second;
                // Enumerate apps in background thread
                List<AppLaunchManager.AppInfo> apps = AppLaunchManager.getInstalledApps(context);
                // Post to main thread for callback
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The list is passed on as is; kind 4 makes the copy the callback receives. A new
                // Handler is created on each run and bound to the main looper.
                mainHandler.post(new UiActionTask(callback, 4, apps));
                break;
            }
            case 3: {
                Context context = (Context) first;
                AppLaunchManager.AppConfig config = (AppLaunchManager.AppConfig) second;
                // Launch app in background thread
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher entry, which leads to the else branch.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(config.packageName);
                    if (launchIntent != null) {
                        // NEW_TASK is needed because context need not be an Activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT: If the Activity already exists, bring it to the foreground
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        AppLog.h("AppLaunchManager", "[EXECUTE] Launching app: " + config.packageName);
                        context.startActivity(launchIntent);
                        // Show Toast for app launch
                        AppLog.k(context, String.format(context.getString(R.string.app_launch_success), config.packageName));
                        AppLog.c("AppLaunchManager", "App launched successfully: " + config.packageName);
                    } else {
                        AppLog.d("AppLaunchManager", "Could not find launch intent for " + config.packageName);
                    }
                } catch (Exception e) {
                    // Failures from startActivity, such as a missing activity, end up here and are
                    // logged.
                    AppLog.e("AppLaunchManager", "Error launching " + config.packageName, e);
                }
                break;
            }
            case 4: {
                AppLaunchManager.AppListCallback callback = (AppLaunchManager.AppListCallback) first;
                @SuppressWarnings("unchecked")
                List<AppLaunchManager.AppInfo> apps = (List<AppLaunchManager.AppInfo>) second;
                // Deliver callback on main thread
                callback.onAppListLoaded(new ArrayList<>(apps));
                break;
            }
            case 5: {
                FloatingTrafficLightController controller = (FloatingTrafficLightController) first;
                @SuppressWarnings("unchecked")
                List<TrafficLightInfo> presentLights = (List<TrafficLightInfo>) second;
                // UI update on main thread
                if (!controller.initViews()) return;
                // The single-light view is hidden first, so only the matrix view can be visible
                // after this branch.
                if (controller.trafficLightView != null) controller.trafficLightView.setVisibility(View.GONE);
                boolean hasVisibleLight = false;
                if (presentLights != null) {
                    for (TrafficLightInfo info : presentLights) {
                        // A null entry counts as HIDE. The loop stops at the first entry that is
                        // not HIDE.
                        TrafficLightStatus status = info == null ? TrafficLightStatus.HIDE : info.trafficStatus;
                        if (status != TrafficLightStatus.HIDE) {
                            hasVisibleLight = true;
                            break;
                        }
                    }
                }
                // A null list, an empty list, or one where every entry is null or HIDE hides the
                // lights and the controller. For example, [null, HIDE] is hidden.
                if (presentLights == null || presentLights.isEmpty() || !hasVisibleLight) {
                    controller.hideLights();
                    controller.updateVisibility(false);
                    return;
                }
                controller.updateVisibility(true);
                if (controller.matrixTrafficLightView != null) {
                    controller.matrixTrafficLightView.setVisibility(View.VISIBLE);
                    java.util.ArrayList<MatrixTrafficLightView.LightState> matrixStates = new java.util.ArrayList<>();
                    // One LightState is built per entry, hidden and null ones included, so list
                    // positions are kept. A null entry becomes HIDE with a countdown of 0 and a
                    // direction of 0.
                    for (TrafficLightInfo lightInfo : presentLights) {
                        matrixStates.add(
                            new MatrixTrafficLightView.LightState(
                                lightInfo == null ? TrafficLightStatus.HIDE : lightInfo.trafficStatus,
                                lightInfo == null ? 0 : lightInfo.redCountdown,
                                lightInfo == null ? 0 : lightInfo.direction
                            )
                        );
                    }
                    controller.matrixTrafficLightView.updateLights(matrixStates);
                }
                break;
            }
            case 6: {
                FloatingTrafficLightController controller = (FloatingTrafficLightController) first;
                TrafficLightInfo light = (TrafficLightInfo) second;
                // UI update on main thread
                if (!controller.initViews()) return;
                // Mirrors kind 5: the matrix view is hidden so only the single-light view can be
                // visible.
                if (controller.matrixTrafficLightView != null) controller.matrixTrafficLightView.setVisibility(View.GONE);

                TrafficLightStatus status = light == null ? TrafficLightStatus.HIDE : light.trafficStatus;
                // A null light or a HIDE status hides the lights and the controller and returns
                // before anything else is touched.
                if (light == null || (status == TrafficLightStatus.HIDE)) {
                    controller.hideLights();
                    controller.updateVisibility(false);
                    return;
                }

                controller.updateVisibility(true);
                // Clear the card background.
                if (controller.rootView != null) controller.rootView.setBackgroundResource(0);

                if (controller.trafficLightView != null) {
                    controller.trafficLightView.setVisibility(View.VISIBLE);
                    // light is known to be non-null here, because null was handled above.
                    controller.trafficLightView.updateState(status, light.redCountdown, light.direction);
                }
                break;
            }
            case 7: {
                HudManager hudManager = (HudManager) first;
                @SuppressWarnings("unchecked")
                java.util.List<HudComponentData> comps = (java.util.List<HudComponentData>) second;
                // Sync all data changes to listener
                if (hudManager.mListener != null) {
                    for (HudComponentData item : comps) {
                        hudManager.mListener.onHudDataChanged(item.type, item.text, item.image);
                    }
                }
                break;
            }
            case 8: {
                HudManager hudManager = (HudManager) first;
                String currentGear = (String) second;
                // Handle device gear change
                if (hudManager.presentationManager != null) {
                    // This sets the same gear text and visibility pair that HudShowListener
                    // applies. Nothing is stored when there is no presentation.
                    hudManager.presentationManager.updateGear(currentGear);
                    hudManager.presentationManager.setGearVisible(hudManager.shouldShowGearComponent());
                }
                break;
            }
            case 9: {
                UpdateManager manager = (UpdateManager) first;
                String message = (String) second;
                Activity activity = manager.activity;
                // No toast is shown once the activity is finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                break;
            }
            case 10: {
                UpdateManager manager = (UpdateManager) first;
                File apkFile = (File) second;
                // The skip_update_version key is cleared before either branch below, whether or
                // not the install proceeds.
                manager.context.getSharedPreferences("velmetra_prefs", Context.MODE_PRIVATE).edit().remove("skip_update_version").apply();
                Context ctx = manager.activity;
                // If the activity is null or the app may not request package installs, the
                // unknown-sources settings are opened instead, and apkFile is not used on that
                // path.
                if (ctx == null || !ctx.getPackageManager().canRequestPackageInstalls()) {
                    manager.openUnknownSourcesSettings();
                } else {
                    manager.installApk(apkFile);
                }
                break;
            }
            case 11: {
                UpdateManager manager = (UpdateManager) first;
                AlertDialog progressView = (AlertDialog) second;
                // The progress dialog is dismissed before the failure dialog is shown on the
                // manager's activity. The dialog's single button has a null listener, so pressing
                // it simply closes the dialog.
                progressView.dismiss();
                new AlertDialog.Builder(manager.activity)
                        .setTitle("下载失败")
                        .setMessage("文件校验失败，请重试")
                        .setPositiveButton("确定", null)
                        .show();
                break;
            }
            default: {
                Runnable sensitiveAction = (Runnable) first;
                String utterance = (String) second;
                // Execute sensitive action task safely
                try {
                    // Any Throwable from the action is logged together with the utterance that
                    // triggered it and does not leave run.
                    sensitiveAction.run();
                } catch (Throwable t) {
                    AppLog.e("VoiceCommandManager", "Voice action execution failed: " + utterance, t);
                }
                break;
            }
        }
    }
}
