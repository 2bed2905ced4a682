/*
 * Local binder objects that the music app calls back into. The constructor records the role and
 * attaches a descriptor with a null owner, so queryLocalInterface returns null. onTransact answers
 * descriptor queries and routes transaction 1 payloads to the connector's JSON handlers.
 */
package app.flyme.music;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback binder; type 0 receives media info, 1 receives play state, others receive data updates.
 */
public final class MusicCallbackStub extends Binder {

    /**
     * Set once per instance by FlymeConnector; it selects both the attached descriptor and the
     * branch taken in onTransact.
     */
    public final int callbackType;
    public final FlymeConnector connector;

    public MusicCallbackStub(FlymeConnector connector, int callbackType) {
        this.callbackType = callbackType;
        // Only type 2 attaches the data-callback descriptor; types 0, 1 and any other value attach
        // the plain callback descriptor.
        switch (callbackType) {
            case 1:
                this.connector = connector;
                attachInterface(null, "com.flyme.auto.music.opensdk.callback.IMusicCallback");
                break;
            case 2:
                this.connector = connector;
                attachInterface(null, "com.flyme.auto.music.opensdk.callback.IMusicDataCallBack");
                break;
            default:
                this.connector = connector;
                attachInterface(null, "com.flyme.auto.music.opensdk.callback.IMusicCallback");
                break;
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (callbackType) {
            case 1:
                // INTERFACE_TRANSACTION is the framework's descriptor query, and answering it lets
                // the remote confirm which interface it reached.
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) {
                        reply.writeString("com.flyme.auto.music.opensdk.callback.IMusicCallback");
                    }
                    return true;
                }
                if (code == 1) {
                    // enforceInterface throws SecurityException when the caller's token differs,
                    // so a mismatched payload never reaches onStateJson.
                    data.enforceInterface("com.flyme.auto.music.opensdk.callback.IMusicCallback");
                    connector.onStateJson(data.readString());
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            // Reached by type 2 and by any type other than 0 and 1; switch matching ignores case
            // order, so case 0 below still handles type 0.
            default:
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) {
                        reply.writeString("com.flyme.auto.music.opensdk.callback.IMusicDataCallBack");
                    }
                    return true;
                }
                if (code == 1) {
                    data.enforceInterface("com.flyme.auto.music.opensdk.callback.IMusicDataCallBack");
                    String infoName = data.readString();
                    String infoValue = data.readString();
                    // The payload carries a name and a JSON value. Song info goes to onMediaJson,
                    // state and progress go to onStateJson, and other names or blank values are
                    // ignored but still acknowledged.
                    if (infoName != null && infoValue != null && !infoValue.trim().isEmpty()) {
                        if ("UPDATE_CURRENT_SONG_INFO".equals(infoName)) {
                            connector.onMediaJson(infoValue);
                        } else if ("UPDATE_CURRENT_SONG_STATE".equals(infoName) || "UPDATE_CURRENT_SONG_PROGRESS".equals(infoName)) {
                            connector.onStateJson(infoValue);
                        }
                    }
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            case 0:
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) {
                        reply.writeString("com.flyme.auto.music.opensdk.callback.IMusicCallback");
                    }
                    return true;
                }
                if (code == 1) {
                    data.enforceInterface("com.flyme.auto.music.opensdk.callback.IMusicCallback");
                    // The getCurrentMedia reply is a single JSON string that is parsed as song
                    // info.
                    connector.onMediaJson(data.readString());
                    if (reply != null) {
                        reply.writeNoException();
                    }
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
        }
    }
}
