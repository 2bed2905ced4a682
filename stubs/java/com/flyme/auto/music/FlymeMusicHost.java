// Stand-in for the Flyme music app's open SDK service (com.flyme.auto.music, not served here).
// Transaction 2 registers a data callback, transaction 4 calls a named method with a callback
// (getCurrentMedia / getCurrentPlayState / getCurrentProgress answer at once). setSong and
// setState update the track and push it to the data callbacks, as the app does on a change.
package com.flyme.auto.music;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlymeMusicHost extends Binder {
    public static final String DESCRIPTOR = "com.flyme.auto.music.opensdk.IMusicManager";
    public static final String CALLBACK = "com.flyme.auto.music.opensdk.callback.IMusicCallback";
    public static final String DATA_CALLBACK = "com.flyme.auto.music.opensdk.callback.IMusicDataCallBack";
    public static final ComponentName COMPONENT = new ComponentName("com.flyme.auto.music",
            "com.flyme.auto.music.bussinesscenter.service.OpenManagerService");

    public final CopyOnWriteArrayList<IBinder> dataCallbacks = new CopyOnWriteArrayList<>();
    public volatile String songJson = "";
    public volatile boolean playing;
    public volatile long positionMs;

    public FlymeMusicHost() {
        attachInterface(null, DESCRIPTOR);
    }

    public String stateJson() {
        try {
            return new JSONObject().put("state", playing ? 4 : 5).put("currentTime", positionMs).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** songJson as the app sends it, e.g. {"songId":1,"songName":"T","singerName":"A","duration":215}. */
    public void setSong(String songJson) {
        this.songJson = songJson;
        pushData("UPDATE_CURRENT_SONG_INFO", songJson);
    }

    public void setState(boolean playing, long positionMs) {
        this.playing = playing;
        this.positionMs = positionMs;
        pushData("UPDATE_CURRENT_SONG_STATE", stateJson());
    }

    public void pushData(String name, String value) {
        for (IBinder callback : dataCallbacks) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DATA_CALLBACK);
                data.writeString(name);
                data.writeString(value);
                callback.transact(1, data, reply, 0);
                reply.readException();
            } catch (RemoteException | RuntimeException e) {
                dataCallbacks.remove(callback);
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    public static void answer(IBinder callback, String json) {
        if (callback == null || json == null || json.isEmpty()) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeString(json);
            callback.transact(1, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                IBinder callback = data.readStrongBinder();
                if (callback != null && !dataCallbacks.contains(callback)) {
                    dataCallbacks.add(callback);
                }
                reply.writeNoException();
                return true;
            }
            case 4: {
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                String method = data.readString();
                data.readString();
                IBinder callback = data.readStrongBinder();
                reply.writeNoException();
                if ("getCurrentMedia".equals(method)) {
                    answer(callback, songJson);
                } else if ("getCurrentPlayState".equals(method) || "getCurrentProgress".equals(method)) {
                    answer(callback, stateJson());
                }
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
