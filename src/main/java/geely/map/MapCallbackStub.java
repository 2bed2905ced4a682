/*
 * Receives JSON strings from the map service and hands them, parsed, to
 * GeelyMapService.processPacket on that service's handler thread.
 */
package geely.map;

import android.os.Handler;

import com.autonavi.amapauto.aidl.IJsonProtocolReceiveInterface;

import app.lorbeto.AppLog;

/**
 * AIDL callback stub for map service callbacks.
 */
public final class MapCallbackStub extends IJsonProtocolReceiveInterface.Stub {

    public final GeelyMapService service;

    public MapCallbackStub(GeelyMapService service) {
        this.service = service;
    }

    /**
     * Called on a binder thread; posting moves all parsing and state changes onto the handler.
     * With no handler, as after destroy, the packet is dropped.
     */
    @Override
    public void received(String json) {
        Handler handler = service.handler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    org.json.JSONObject packet = new org.json.JSONObject(json);
                    service.processPacket(packet);
                } catch (org.json.JSONException e) {
                    AppLog.error(GeelyMapService.TAG, "Failed to parse JSON: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * No synchronous reply is given.
     */
    @Override
    public String receivedSync(String json) {
        return null;
    }
}
