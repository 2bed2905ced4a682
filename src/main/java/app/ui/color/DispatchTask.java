/*
 * Lets one Runnable class stand for several unrelated deferred actions, chosen by kind and applied
 * to a target cast to the type that kind expects. The single int argument means something
 * different for each kind. Kind 1 restores music playback state from the log buffer under the
 * target's lock. Kind 3 starts or stops driving work on ignition changes, and kind 4 pushes a
 * simulated red light to the displays. Kinds 0 and 2 forward the argument to a method on the
 * target, and any other kind settles a side sheet.
 */
package app.ui.color;

import android.os.Handler;
import android.view.View;

import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.LogcatEventCatcherManager;
import cn.velmetra.managers.PresentationManager;
import cn.velmetra.managers.UpdateManager;
import cn.velmetra.managers.scene.SceneAutomationManager;
import cn.velmetra.model.TrafficLightInfo;
import cn.velmetra.service.VehicleCoreService;

import com.google.android.material.sidesheet.SideSheetBehavior;

import app.lorbeto.AppLog;

import geely.map.GeelyMapService;
import geely.map.TrafficLightStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public final class DispatchTask implements Runnable {
    /**
     * kind picks the branch in run and fixes the type that target must have; a mismatch fails with
     * ClassCastException when run is called.
     */
    public final int kind;
    public final Object target;
    public final int argument;

    /**
     * Parameters come in the order argument, kind, target, which differs from the field order.
     */
    public DispatchTask(int argument, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind value outside 0 to 4 lands in the default branch.
        switch (this.kind) {
            case 0 -> ((com.google.android.material.datepicker.e_2) this.target).g0(this.argument);
            case 1 -> {
                LogcatEventCatcherManager manager = (LogcatEventCatcherManager) this.target;
                int attempt = this.argument;
                // Clearing the retry flag first lets a new retry be scheduled from this point; the
                // skip and success paths clear it again.
                manager.retryScheduled.set(false);
                // The whole bootstrap, including both log dumps, runs under stateLock, so other
                // users of that lock wait until it finishes.
                synchronized (manager.stateLock) {
                    // When the fallback flag is off, nothing is read from the log.
                    if (!manager.qqFallbackEnabled.get()) {
                        manager.retryScheduled.set(false);
                        AppLog.debug("LogcatEventCatcher", "Bootstrap skipped: QQ Music fallback disabled");
                    } else {
                        // Reset before waiting, so a retry is scheduled only if bootstrapSkipped
                        // is set during this wait. That retry uses attempt + 1 after 1000 ms; a
                        // false flag only logs and stops.
                        manager.bootstrapSkipped = false;
                        if (!manager.waitForMusicSource()) {
                            if (manager.bootstrapSkipped) {
                                manager.scheduleBootstrapRetry(attempt + 1, 1000L, "OneOS MediaCenter not ready");
                            } else {
                                AppLog.debug(
                                        "LogcatEventCatcher",
                                        "Bootstrap skipped: current OneOS source is not Flyme");
                            }
                        } else {
                            manager.retryScheduled.set(false);
                            try {
                                // -d dumps the current buffer and exits instead of following it,
                                // and the filter keeps info-level lines of one tag while silencing
                                // all others. Errors are merged into the same stream.
                                ProcessBuilder builder = new ProcessBuilder("/system/bin/logcat",
                                        "-d", "-v", "brief", "AutoMusic--1:I", "*:S");
                                builder.redirectErrorStream(true);
                                Process process = builder.start();
                                String songLine = null;
                                int playState = -1;
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                                    String line;
                                    // Each line is checked for both a song change and a play
                                    // state, and later matches overwrite earlier ones, so the
                                    // newest of each wins. -1 means no state was seen.
                                    while ((line = reader.readLine()) != null) {
                                        if (LogcatEventCatcherManager.SONG_CHANGED_PATTERN.matcher(line).find()) {
                                            songLine = line;
                                        }
                                        int state = LogcatEventCatcherManager.extractState(line);
                                        if (state >= 0) {
                                            playState = state;
                                        }
                                    }
                                }
                                // Waiting only after the stream has been read to its end keeps the
                                // child from blocking on a full output pipe.
                                process.waitFor();
                                // A song line with no state at info level triggers a second dump
                                // at debug level. That dump is limited to the last 300 lines and
                                // is read only for the play state.
                                if (songLine != null && playState < 0) {
                                    AppLog.debug(
                                            "LogcatEventCatcher",
                                            "Bootstrap: no PLAY_STATE_CHANGED at I-level, fallback to D-level for observePlayState");
                                    ProcessBuilder debugBuilder = new ProcessBuilder("/system/bin/logcat",
                                            "-d", "-t", "300", "-v", "brief", "AutoMusic--1:D", "*:S");
                                    debugBuilder.redirectErrorStream(true);
                                    Process debugProcess = debugBuilder.start();
                                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(debugProcess.getInputStream()))) {
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            int state = LogcatEventCatcherManager.extractState(line);
                                            if (state >= 0) {
                                                playState = state;
                                            }
                                        }
                                    }
                                    debugProcess.waitFor();
                                }
                                // With no song line there is nothing to restore. A state other
                                // than 4, including -1 when neither dump had one, only stores the
                                // song for later. State 4 dispatches the song now and notifies
                                // every listener, catching each listener's failure so the rest
                                // still run.
                                if (songLine == null) {
                                    AppLog.debug(
                                            "LogcatEventCatcher",
                                            "Bootstrap: no QQ Music song history in logcat buffer");
                                } else if (playState != 4) {
                                    manager.deferredSong = songLine;
                                    AppLog.info(
                                            "LogcatEventCatcher",
                                            "Bootstrap: QQ paused (state=" + playState + "), caching song for later");
                                } else {
                                    AppLog.info(
                                            "LogcatEventCatcher",
                                            "Bootstrap: restoring QQ song (state=4) -> " + songLine);
                                    manager.dispatchSongChanged(songLine);
                                    for (LogcatEventCatcherManager.EventListener listener : manager.listeners) {
                                        try {
                                            listener.onQQMusicStateChanged(true);
                                        } catch (Throwable listenerError) {
                                            AppLog.error(
                                                    "LogcatEventCatcher",
                                                    "Listener onQQMusicStateChanged failed", listenerError);
                                        }
                                    }
                                }
                            } catch (IOException | InterruptedException e) {
                                // I/O or interrupt failures while starting, reading or waiting on
                                // logcat are logged as warnings, and anything else is logged as an
                                // error, so no exception escapes run.
                                AppLog.warn("LogcatEventCatcher", "Bootstrap logcat dump failed", e);
                            } catch (Throwable t) {
                                AppLog.error("LogcatEventCatcher", "Bootstrap unexpected error", t);
                            }
                        }
                    }
                }
            }
            // Kind 2 passes one less than the stored argument to retryUpdateCheck.
            case 2 -> ((UpdateManager) this.target).retryUpdateCheck(this.argument - 1);
            case 3 -> {
                final VehicleCoreService service = (VehicleCoreService) this.target;
                // pendingTask is read once here, so the same object is both removed and posted.
                final androidx.activity.d_2 task = service.pendingTask;
                final Handler handler = service.handler;
                final int signal = this.argument;
                // Only the DRIVING state starts work. The three signals below stop it, and any
                // other signal does nothing.
                if (signal == ISensor.IGNITION_STATE_DRIVING) {
                    AppLog.info("VehicleCoreService", "Ignition State change to DRIVING, calling handleIgnitionDriving");
                    // serviceRunning keeps a second DRIVING signal from scheduling the start
                    // again.
                    if (service.serviceRunning) {
                        AppLog.warn(
                                "VehicleCoreService",
                                "Driving already handled. Skipping duplicate trigger.");
                    } else {
                        AppLog.info(
                                "VehicleCoreService",
                                "[TRIGGER] Ignition DRIVING detected! Scheduling start tasks...");
                        service.serviceRunning = true;
                        // Removing any pending copy before posting keeps at most one start queued,
                        // and that start runs 500 ms later.
                        handler.removeCallbacks(task);
                        AppLog.info(
                                "VehicleCoreService",
                                "[TRIGGER] HudManager.startPresentationPipeline @ +500ms");
                        handler.postDelayed(task, 500);
                    }
                } else if (signal == ISensor.IGNITION_STATE_ACC
                        || signal == ISensor.IGNITION_STATE_ON
                        || signal == ISensor.IGNITION_STATE_OFF) {
                    // Clearing the flag lets the next DRIVING signal start again. Removing the
                    // callback also drops a start still waiting out its 500 ms, so DRIVING
                    // followed quickly by OFF never runs it.
                    service.serviceRunning = false;
                    handler.removeCallbacks(task);
                    SceneAutomationManager.getInstance(service).resetGearState();
                    HudManager.getInstance(service).enterStandbyMode();
                }
            }
            case 4 -> {
                GeelyMapService service = (GeelyMapService) this.target;
                int countdown = this.argument;
                // Runs only while the simulation is on, the service is not destroyed and it is
                // active; otherwise this tick is dropped.
                if (service.simRunning && !service.destroyed && service.active) {
                    service.setDisplayMode(1);
                    // The red countdown is the task argument and the green countdown is 0; the raw
                    // status and direction are fixed values.
                    TrafficLightInfo simInfo = new TrafficLightInfo();
                    simInfo.rawStatus = 2;
                    simInfo.trafficStatus = TrafficLightStatus.RED;
                    simInfo.redCountdown = countdown;
                    simInfo.greenCountdown = 0;
                    simInfo.direction = 1;
                    service.lastNaviLightTime = System.currentTimeMillis();
                    // Both displays get the same info object, and each one is skipped when its
                    // getter returns null.
                    PresentationManager pm = service.getPres();
                    if (pm != null) {
                        pm.updateNaviTrafficLight(simInfo);
                    }
                    FloatingTrafficLightController ft = service.getTrafficLightController();
                    if (ft != null) {
                        ft.updateNaviTrafficLight(simInfo);
                    }
                }
            }
            default -> {
                // Any other kind treats the target as a SideSheetBehavior and settles its view,
                // passing the argument as the state. Nothing happens if the referenced view has
                // been cleared.
                SideSheetBehavior sheet = (SideSheetBehavior) this.target;
                View sheetChild = sheet.viewRef.get();
                if (sheetChild != null) {
                    sheet.startSettling(sheetChild, this.argument, false);
                }
            }
        }
    }
}
