/*
 * Runs one of many small deferred tasks, chosen by kind, on whatever thread or handler it is
 * posted to. The tasks include lifecycle dispatch, connecting to a music service, vehicle sensor
 * refresh, fetching notices and update info, a timed traffic-light simulation, and settling a side
 * sheet. Most cases only read or flip flags on their target, then call into it. Several cases
 * catch and log exceptions so that a failed task does not propagate out of run().
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.lorbeto.AppLog;
import app.lorbeto.LyricFetcher;
import app.lorbeto.NoticeFetcher;
import app.lorbeto.NoticeConstants;
import app.lorbeto.NoticeFetchTask;
import app.lorbeto.UpdateInfo;
import app.drag.DragHelper;
import textfield.ClearableController;
import textfield.SearchFieldController;
import app.flyme.music.ConnectorServiceConnection;
import app.flyme.music.FlymeConnector;
import app.hud.settings.SteeringSettingsController;
import app.logging.LogHelper;
import app.media.ActivationReceiver;
import app.media.FlymeMediaBridge;
import app.sheet.SettleTask;
import app.ui.ActivityHolder;
import app.ui.color.DispatchTask;
import geely.map.GeelyMapService;
import geely.map.MapServiceConnection;

import cn.velmetra.activity.ActivationActivity;
import cn.velmetra.managers.AppLaunchManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.KeyHandlerManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.managers.VoiceCommandManager;
import cn.velmetra.service.MediaNotificationListener;
import cn.velmetra.service.VehicleCoreService;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

/**
 * One Runnable for many unrelated tasks. kind selects the task and target is what it works on,
 * cast to the type that case expects; a mismatched pair throws ClassCastException.
 */
public final class d_2 implements Runnable {
    /**
     * Values 0 to 2, 5 to 21 and 23 to 25 have their own cases. Any other value, including 3, 4
     * and 22, reaches the default branch.
     */
    public final int kind;
    public final Object target;

    /**
     * The pair is stored without any check. A wrong target type shows up only when run() casts it.
     */
    public d_2(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ComponentActivity) this.target).invalidateOptionsMenu();
                return;
            case 1:
                // Runs the stored runnable at most once, then clears it. If it is null, nothing
                // happens. If it throws, the field is not cleared, because clearing comes after
                // the call.
                ReportFullyDrawnExecutorImpl runnableHolder = (ReportFullyDrawnExecutorImpl) this.target;
                Runnable runnable = runnableHolder.currentRunnable;
                if (runnable != null) {
                    runnable.run();
                    runnableHolder.currentRunnable = null;
                    return;
                }
                return;
            case 2:
                FullyDrawnReporter.fullyDrawnReported((FullyDrawnReporter) this.target);
                return;
            // The default branch sits between the cases but still catches every unlisted kind. Its
            // target must be a TextInputLayout.
            default:
                ((TextInputLayout) this.target).inputFrame.requestLayout();
                return;
            case 5:
                // Shows the soft keyboard for this view with flags 0. The manager comes from the
                // view's own context.
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
                return;
            case 6:
                // For example, resumed 0 and started 1 dispatch only ON_PAUSE, while resumed 0 and
                // started 0 dispatch ON_PAUSE and then ON_STOP. stopSent is set only after ON_STOP
                // is dispatched.
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) this.target;
                // ON_PAUSE is dispatched only when resumedCounter is zero. ON_STOP needs
                // startedCounter to be zero and pauseSent to be set, here or earlier.
                if (lifecycleOwner.resumedCounter == 0) {
                    lifecycleOwner.pauseSent = true;
                    lifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    lifecycleOwner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.stopSent = true;
                    return;
                }
                return;
            case 7:
                // Opens the activation screen from the controller's activity. Any Exception is
                // logged and swallowed.
                Activity activity = ((SteeringSettingsController) this.target).activity;
                try {
                    activity.startActivity(new Intent(activity, ActivationActivity.class));
                    return;
                } catch (Exception e) {
                    AppLog.error("SteeringSettingsController", "Failed to start ActivationActivity", e);
                    return;
                }
            case 8:
                // The retry flag is cleared before the bind attempt, which marks this scheduled
                // retry as used up.
                FlymeConnector flymeConnector = (FlymeConnector) this.target;
                flymeConnector.retryScheduled = false;
                flymeConnector.bindMusicService();
                return;
            case 9:
                // Callbacks are registered only while the connector is still bound and holds a
                // binder. Otherwise the task does nothing.
                FlymeConnector connector = ((ConnectorServiceConnection) this.target).connector;
                if (connector.bound) {
                    IBinder iBinder = connector.binder;
                    if (iBinder != null) {
                        connector.registerCallbacks(iBinder);
                        return;
                    }
                    return;
                }
                return;
            case 10:
                ((KeyHandlerManager) this.target).runPendingTask();
                return;
            case 11:
                // The flag is checked and cleared under refreshLock, so several queued runs for
                // one scheduling do a single refresh. The refresh itself runs outside the lock,
                // stamped with elapsedRealtime: monotonic milliseconds since boot.
                VehicleSensorManager vehicleSensorManager = (VehicleSensorManager) this.target;
                synchronized (vehicleSensorManager.refreshLock) {
                    if (!vehicleSensorManager.refreshScheduled) {
                        return;
                    }
                    vehicleSensorManager.refreshScheduled = false;
                }
                long now = SystemClock.elapsedRealtime();
                vehicleSensorManager.performRefresh(now);
                return;
            case 12:
                // Tries the primary music package first, then the backup package. Both attempts
                // catch Throwable, so a failed launch is only logged.
                Context context = ((VoiceCommandManager) this.target).context;
                try {
                    AppLaunchManager.launchApp(context, "com.luna.music.car");
                    AppLog.info("VoiceCommandManager", "Launch primary soda music package: com.luna.music.car");
                    return;
                } catch (Throwable th) {
                    LogHelper.warn(th, new StringBuilder("Primary launch failed, fallback to com.luna.music: "), "VoiceCommandManager");
                    try {
                        AppLaunchManager.launchApp(context, "com.luna.music");
                        AppLog.info("VoiceCommandManager", "Launch backup soda music package: com.luna.music");
                        return;
                    } catch (Throwable th2) {
                        AppLog.error("VoiceCommandManager", "Backup launch also failed", th2);
                        return;
                    }
                }
            case 13:
                ((FlymeMediaBridge) ((ActivityHolder) this.target).target).active = false;
                return;
            case 14:
                // Lyrics are refreshed only when a lyric manager exists and no HUD lyric layout is
                // present. Media is then re-extracted from the active controller, or session
                // monitoring starts when there is none.
                MediaNotificationListener notificationListener = ((ActivationReceiver) this.target).mListener;
                if (notificationListener.lyricManager != null && !notificationListener.hasLyricHudLayout()) {
                    notificationListener.lyricManager.refresh();
                }
                MediaController mediaController = notificationListener.activeController;
                if (mediaController != null) {
                    notificationListener.extractMediaSafely(mediaController, true, "RequestReceiver#ACTION_REQUEST_MEDIA_REBROADCAST");
                    return;
                } else {
                    notificationListener.startSessionMonitoring();
                    return;
                }
            case 15:
                // The service itself is the Context for both singletons. All sensor values are
                // refreshed before the HUD presentation pipeline starts.
                VehicleCoreService vehicleCoreService = (VehicleCoreService) this.target;
                VehicleCoreService vehicleCoreService2 = VehicleCoreService.instance;
                AppLog.info("VehicleCoreService", "[EXECUTE] mStartDrivingTask firing: refreshAllValues() + startPresentationPipeline()");
                VehicleSensorManager.getInstance(vehicleCoreService).refreshAllValues();
                HudManager.getInstance(vehicleCoreService).startPresentationPipeline();
                AppLog.info("VehicleCoreService", "[EXECUTE] HUD presentation pipeline started");
                return;
            case 16:
                // Blocks the calling thread. Each outer pass counts i from 10 down to 1, posting
                // DispatchTask(i, 4, service) and then sleeping one second. simRunning is checked
                // before every step, so clearing it stops the loop within about a second. A null
                // handler skips the post, but the sleep still happens.
                GeelyMapService geelyMapService = (GeelyMapService) this.target;
                AppLog.info("GeelyMapService", "Emulator traffic-light simulation started");
                simLoop:
                while (geelyMapService.simRunning) {
                    for (int i = 10; i >= 1 && geelyMapService.simRunning; i--) {
                        Handler handler = geelyMapService.handler;
                        if (handler != null) {
                            handler.post(new DispatchTask(i, 4, geelyMapService));
                        }
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException unused) {
                            Thread.currentThread().interrupt();
                            // An interrupt ends the simulation thread, even while the simulation is on
                            break simLoop;
                        }
                    }
                }
                AppLog.info("GeelyMapService", "Emulator traffic-light simulation stopped");
                return;
            case 17:
                ((MapServiceConnection) this.target).service.release();
                return;
            case 18:
                ((LyricFetcher) this.target).saveCache();
                return;
            case 19:
                // Parses update info from the fetched page. cachedValue changes only on a
                // successful parse. The success or error listeners are called after the lock is
                // released. A failure while logging is swallowed so that fetching is still reset.
                NoticeFetcher noticeFetcher = (NoticeFetcher) this.target;
                try {
                    UpdateInfo updateInfo = NoticeFetcher.parseUpdateInfo(noticeFetcher.getPageContent());
                    // fetching is cleared under the fetcher's lock on every outcome: parse
                    // failure, success and exception.
                    if (updateInfo == null) {
                        synchronized (noticeFetcher.lock) {
                            noticeFetcher.fetching = false;
                        }
                        noticeFetcher.notifyError("Failed to parse update info");
                        return;
                    }
                    synchronized (noticeFetcher.lock) {
                        noticeFetcher.cachedValue = updateInfo;
                        noticeFetcher.fetching = false;
                    }
                    noticeFetcher.notifySuccess(updateInfo);
                    return;
                } catch (Exception e3) {
                    try {
                        AppLog.error("NoticeFetcher", "Failed to fetch update info", e3);
                    } catch (Throwable unused3) {
                    }
                    synchronized (noticeFetcher.lock) {
                        noticeFetcher.fetching = false;
                    }
                    noticeFetcher.notifyError(e3.getMessage());
                    return;
                }
            case 20:
                // Downloads the notice page and extracts the notice field. The notice stays null
                // when the page is null, the html content is missing, the field is blank, or
                // parsing throws. A result is still posted to the main handler in each of those
                // cases.
                ActivityHolder activityHolder = (ActivityHolder) this.target;
                try {
                    NoticeFetcher.logDebug("Fetching notice from: https://notice.example/share");
                    String pageContent = NoticeConstants.fallback.getPageContent();
                    // A null page is logged as length 0.
                    NoticeFetcher.logDebug("Page downloaded, length=" + (pageContent != null ? pageContent.length() : 0));
                    String notice = null;
                    if (pageContent != null) {
                        try {
                            String htmlContent = NoticeFetcher.extractHtmlContent(pageContent);
                            if (htmlContent == null) {
                                try {
                                    AppLog.warn("NoticeFetcher", "parseNotice: html_content not found");
                                } catch (Throwable unused5) {
                                }
                            } else {
                                String noticeText = NoticeFetcher.extractField(htmlContent, "notice");
                                if (noticeText != null && !noticeText.trim().isEmpty()) {
                                    NoticeFetcher.logDebug("Final notice text: ".concat(noticeText));
                                    notice = noticeText;
                                } else {
                                    try {
                                        AppLog.warn("NoticeFetcher", "parseNotice: notice field is empty");
                                    } catch (Throwable unused6) {
                                    }
                                }
                            }
                        } catch (Exception e5) {
                            try {
                                AppLog.error("NoticeFetcher", "parseNotice error", e5);
                            } catch (Throwable unused7) {
                            }
                        }
                    }
                    NoticeFetcher.logDebug("Parsed notice: " + notice);
                    NoticeConstants.fallback.mainHandler.post(new NoticeFetchTask(notice, activityHolder));
                    return;
                } catch (Exception e4) {
                    try {
                        AppLog.error("NoticeFetcher", "Failed to fetch notice", e4);
                    } catch (Throwable unused4) {
                    }
                    // A null or whitespace-only message, such as "  ", is replaced with "Unknown
                    // error" before the error is posted.
                    String message = e4.getMessage() != null && !e4.getMessage().trim().isEmpty() ? e4.getMessage() : "Unknown error";
                    NoticeConstants.fallback.mainHandler.post(new NoticeFetchTask(activityHolder, message));
                    return;
                }
            case 21:
                ((CarouselLayoutManager) this.target).refreshKeylineState();
                return;
            case 23:
                // posted is cleared first, so the task no longer counts as pending once it runs or
                // reschedules itself.
                SettleTask settleTask = (SettleTask) this.target;
                settleTask.posted = false;
                SideSheetBehavior sideSheetBehavior = settleTask.behavior;
                DragHelper dragHelper = sideSheetBehavior.viewDragHelper;
                // While the drag helper is still settling, the task reschedules itself. Once
                // settling ends, targetState is applied only while settling.
                if (dragHelper == null || !dragHelper.continueSettling()) {
                    if (sideSheetBehavior.state == SideSheetBehavior.STATE_SETTLING) {
                        sideSheetBehavior.setStateInternal(settleTask.targetState);
                        return;
                    }
                    return;
                }
                settleTask.schedule(settleTask.targetState);
                return;
            case 24:
                ((SearchFieldController) this.target).showIcon(true);
                return;
            case 25:
                // The listener is told the new popup state before popupShowing is updated, so the
                // field still holds the previous state during that call.
                ClearableController clearableController = (ClearableController) this.target;
                boolean isPopupShowing = clearableController.textView.isPopupShowing();
                clearableController.onPopupStateChanged(isPopupShowing);
                clearableController.popupShowing = isPopupShowing;
                return;
        }
    }
}
