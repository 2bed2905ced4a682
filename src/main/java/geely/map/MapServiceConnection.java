/*
 * Receives bind results for the map protocol service. On connect it stores the interface and
 * registers the packet callback, and on disconnect it clears the interface and the bound flag and
 * schedules a rebind.
 */
package geely.map;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.autonavi.amapauto.aidl.IJsonProtocolInterface;

import app.lorbeto.AppLog;

public final class MapServiceConnection implements ServiceConnection {

    public final GeelyMapService service;

    public MapServiceConnection(GeelyMapService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        AppLog.notice(GeelyMapService.TAG, "[Geely] Service Connected");
        service.protocolInterface = IJsonProtocolInterface.Stub.asInterface(binder);
        try {
            // Registered under the same name that destroy uses to unregister.
            service.protocolInterface.registerReceive("VelmeTra", service.callback);
            AppLog.info(GeelyMapService.TAG, "[Geely] Callback Registered");
        } catch (Throwable t) {
            AppLog.error(GeelyMapService.TAG, "[Geely] Register failed", t);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AppLog.warn(GeelyMapService.TAG, "[Geely] Service Disconnected");
        service.protocolInterface = null;
        // Clearing bound lets bindService bind again.
        service.bound = false;
        // Rebind after a second unless the service was destroyed
        if (!service.destroyed && service.handler != null) {
            service.handler.postDelayed(() -> {
                // destroyed is checked again when the delayed task runs, since destroy may be
                // called during the wait.
                if (!service.destroyed) {
                    service.bindService();
                }
            }, 1000);
        }
    }
}
