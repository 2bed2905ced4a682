/*
 * Car service listener. Its no-argument readiness callback does nothing, and its string variant
 * only logs the connection details under the VehicleCoreService tag.
 */
package app.media;

import app.lorbeto.AppLog;

import cn.velmetra.managers.CarServiceManager;
import cn.velmetra.service.VehicleCoreService;

public final class VehicleServiceListener implements CarServiceManager.ICarServiceListener {
    public final VehicleCoreService service;

    @Override
    public final void onCarServiceReady() {
    }

    @Override
    public final void onCarServiceReady(String details) {
        VehicleCoreService instance = VehicleCoreService.instance;
        this.service.getClass();
        AppLog.info("VehicleCoreService", "[TIMING] CarServiceManager.onConnected details: " + details);
    }

    public VehicleServiceListener(VehicleCoreService service) {
        this.service = service;
    }
}
