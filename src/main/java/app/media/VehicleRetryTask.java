/*
 * Runnable for one retry of vehicle service initialization. It logs the attempt and calls
 * initialize again with the stored context and a tag extended by the attempt number.
 */
package app.media;

import android.content.Context;

import app.lorbeto.AppLog;

import cn.velmetra.service.VehicleCoreService;

public final class VehicleRetryTask implements Runnable {
    public final VehicleCoreService service;
    public final String tag;
    public final int attempt;
    public final Context context;

    public VehicleRetryTask(VehicleCoreService service, String tag, int attempt, Context context) {
        this.service = service;
        this.tag = tag;
        this.attempt = attempt;
        this.context = context;
    }

    @Override
    public final void run() {
        VehicleCoreService instance = VehicleCoreService.instance;
        VehicleCoreService service = this.service;
        service.getClass();
        String tag = this.tag;
        int attempt = this.attempt;
        AppLog.warn("VehicleCoreService", "[INIT][" + tag + "] Retry " + attempt + "/3 after 2000ms");
        // For example, tag boot with attempt 2 gives boot.retry2, so each retry's log lines can be
        // told apart.
        String retryTag = tag + ".retry" + attempt;
        service.initialize(this.context, retryTag);
    }
}
