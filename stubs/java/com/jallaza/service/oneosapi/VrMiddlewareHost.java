// Stand-in for OneOS's voice middleware (IVrMiddlewareService, not served here): keeps the hot
// words (transaction 19) and the wake-up listener (21, removed by 22) per package; trigger() plays
// a recognised phrase to the listener and returns its ControlResponse.
package com.jallaza.service.oneosapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.jallaza.lib.oneosapi.vr.ControlResponse;

import java.util.HashMap;
import java.util.Map;

public final class VrMiddlewareHost extends Binder {
    public static final String DESCRIPTOR = "com.jallaza.lib.oneosapi.vr.IVrMiddlewareService";
    public static final String LISTENER_DESCRIPTOR = "com.jallaza.lib.oneosapi.vr.IOnWakeUpTriggeredListener";

    public final Map<String, String> hotWords = new HashMap<>();
    public final Map<String, IBinder> wakeUpListeners = new HashMap<>();

    public VrMiddlewareHost() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 19:
                data.enforceInterface(DESCRIPTOR);
                String pkg = data.readString();
                String payload = data.readString();
                synchronized (this) {
                    hotWords.put(pkg, payload);
                }
                reply.writeNoException();
                return true;
            case 21:
                data.enforceInterface(DESCRIPTOR);
                String owner = data.readString();
                IBinder listener = data.readStrongBinder();
                synchronized (this) {
                    wakeUpListeners.put(owner, listener);
                }
                reply.writeNoException();
                return true;
            case 22:
                data.enforceInterface(DESCRIPTOR);
                String gone = data.readString();
                synchronized (this) {
                    wakeUpListeners.remove(gone);
                }
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /** Sends a wake-up for action to packageName's listener; null when none is registered. */
    public Boolean trigger(String packageName, String action, String payload) throws RemoteException {
        IBinder listener;
        synchronized (this) {
            listener = wakeUpListeners.get(packageName);
        }
        if (listener == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER_DESCRIPTOR);
            data.writeString(action);
            data.writeString(payload);
            listener.transact(1, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 && ControlResponse.CREATOR.createFromParcel(reply).success;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
