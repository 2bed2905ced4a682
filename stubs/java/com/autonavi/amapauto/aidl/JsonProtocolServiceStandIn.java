package com.autonavi.amapauto.aidl;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map app's JSON-protocol service (package com.jallaza.map, action
 * "com.autonavi.amapauto.aidl.json_protocol_service"; not served here). It is the binder that
 * bindService returns: it keeps the registered receivers and sends them the packets it is given.
 * The start and the tests hand it to the binding and call send.
 */
public class JsonProtocolServiceStandIn extends IJsonProtocolInterface.Stub {
    public static final String ACTION = "com.autonavi.amapauto.aidl.json_protocol_service";
    public static final String PACKAGE = "com.jallaza.map";

    private final Map<String, IJsonProtocolReceiveInterface> receivers = new LinkedHashMap<>();
    /** Every request received, in order. */
    public final List<String> requests = new ArrayList<>();

    @Override
    public String request(String json) {
        synchronized (requests) {
            requests.add(json);
        }
        return null;
    }

    @Override
    public void registerReceive(String clientName, IJsonProtocolReceiveInterface receiver) {
        synchronized (receivers) {
            if (receiver == null) receivers.remove(clientName);
            else receivers.put(clientName, receiver);
        }
    }

    @Override
    public void unregisterCallback(String clientName, IJsonProtocolReceiveInterface receiver) {
        synchronized (receivers) {
            receivers.remove(clientName);
        }
    }

    public List<String> getReceiverNames() {
        synchronized (receivers) {
            return new ArrayList<>(receivers.keySet());
        }
    }

    /** Sends one packet to every registered receiver; returns how many got it. */
    public int send(String json) {
        List<IJsonProtocolReceiveInterface> targets;
        synchronized (receivers) {
            targets = new ArrayList<>(receivers.values());
        }
        int sent = 0;
        for (IJsonProtocolReceiveInterface receiver : targets) {
            try {
                receiver.received(json);
                sent++;
            } catch (RemoteException ignored) {
            }
        }
        return sent;
    }

    /** Sends a packet of the given protocol id with the given "data" object text. */
    public int sendPacket(int protocolId, String dataJson) {
        return send("{\"protocolId\":" + protocolId + ",\"data\":" + dataJson + "}");
    }
}
