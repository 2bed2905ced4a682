// Stand-in for the online-music (OLS) service (com.jallaza.online.service, not served here): a
// remote binder that answers IMusicManager transaction 1 (setSource) and keeps the last source.
// The start or a test binds it under COMPONENT; the OLS media broadcasts are plain intents.
package com.jallaza.online.service;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import music.MusicManager;

public final class OnlineMusicHost extends Binder {
    public static final ComponentName COMPONENT =
            new ComponentName("com.jallaza.online.service", "com.jallaza.online.service.OnlineMusicService");

    public volatile String source;

    public OnlineMusicHost() {
        attachInterface(null, MusicManager.DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == MusicManager.TRANSACTION_setSource) {
            data.enforceInterface(MusicManager.DESCRIPTOR);
            source = data.readString();
            reply.writeNoException();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
