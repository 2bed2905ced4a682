package androidx.activity;

/**
 * The app's periodic checks, selected by kind; a run schedules the next on its owner's handler
 * while the check goes on.
 */
public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7: {
                // Stats poll of the home status panel: refresh, then again in two seconds until
                // the activity finishes or the task is removed.
                app.hud.settings.HomeStatusController controller = (app.hud.settings.HomeStatusController) this.target;
                if (controller.activity.isFinishing() || controller.activity.isDestroyed()) {
                    return;
                }
                controller.refreshSystemStats();
                controller.backgroundHandler.removeCallbacks(this);
                controller.backgroundHandler.postDelayed(this, 2000L);
                return;
            }
            case 8: {
                // Keep-alive: restarts the core service when it is not running, every 30 s while
                // the accessibility service lives.
                cn.velmetra.service.KeepAliveAccessibilityService service = (cn.velmetra.service.KeepAliveAccessibilityService) this.target;
                if (cn.velmetra.service.VehicleCoreService.instance == null) {
                    try {
                        app.lorbeto.AppLog.info("KeepAliveService", "VehicleCoreService not running, starting it");
                        service.startForegroundService(new android.content.Intent(service, cn.velmetra.service.VehicleCoreService.class));
                    } catch (Throwable t) {
                        app.lorbeto.AppLog.exception("KeepAliveService", "Failed to start VehicleCoreService", t);
                    }
                }
                service.handler.removeCallbacks(this);
                service.handler.postDelayed(this, 30000L);
                return;
            }
            case 9: {
                // Map watchdog: navigation data that stopped arriving is hidden, so a light,
                // ETA or lane row does not stay frozen on the HUD after the map app goes quiet.
                geely.map.GeelyMapService map = (geely.map.GeelyMapService) this.target;
                if (map.destroyed || !map.active || map.watchdog != this) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (map.lastNaviLightTime > 0 && now - map.lastNaviLightTime > 5000L) {
                    map.lastNaviLightTime = 0;
                    app.lorbeto.AppLog.debug("GeelyMapService", "Watchdog: navi traffic light stale, hiding");
                    map.hideNaviTrafficLights();
                }
                if (map.lastCruiseLightTime > 0 && now - map.lastCruiseLightTime > 5000L) {
                    map.lastCruiseLightTime = 0;
                    app.lorbeto.AppLog.debug("GeelyMapService", "Watchdog: cruise traffic lights stale, hiding lights and lanes");
                    map.hideCruiseTrafficLights();
                    cn.velmetra.managers.PresentationManager pres = map.getPres();
                    if (pres != null) {
                        pres.hideCruiseLaneInfo();
                    }
                }
                if (map.lastGuideTime > 0 && now - map.lastGuideTime > 10000L) {
                    map.lastGuideTime = 0;
                    map.guideInfo = null;
                    app.lorbeto.AppLog.debug("GeelyMapService", "Watchdog: guide info stale, hiding ETA and distance");
                    cn.velmetra.managers.PresentationManager pres = map.getPres();
                    if (pres != null) {
                        pres.hideNaviEtaDistance();
                    }
                }
                android.os.Handler handler = map.handler;
                if (handler != null) {
                    handler.postDelayed(this, 1000L);
                }
                return;
            }
            default:
                return;
        }
    }
}
