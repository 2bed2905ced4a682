/*
 * Receives bind results for the connector's service binding. On connect it stores the binder,
 * marks the connector connected, links the death recipient and issues the remote method calls
 * through registerCallbacks. It then registers the data callback with transaction 2 and posts a
 * delayed task after 500 ms. A disconnect only clears the binder and the connected flag.
 */
package app.flyme.music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

public final class ConnectorServiceConnection implements ServiceConnection {

    public final FlymeConnector connector;

    public ConnectorServiceConnection(FlymeConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onNullBinding(ComponentName name) {
        connector.log("null binding: " + name);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // With a null binder nothing is stored or registered, so the connector stays unconnected.
        if (binder == null) {
            connector.log("onServiceConnected binder=null");
            return;
        }

        connector.binder = binder;
        connector.setConnected(true);
        // A failed link is only logged and setup continues, but ConnectorDeathRecipient will then
        // not hear about this binder dying.
        try {
            binder.linkToDeath(connector.deathRecipient, 0);
        } catch (Throwable error) {
            connector.log("linkToDeath failed: " + error.getMessage());
        }
        connector.registerCallbacks(binder);

        // Transaction 2 registers the data callback with the music manager
        MusicCallbackStub dataCallback = connector.dataCallback;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.flyme.auto.music.opensdk.IMusicManager");
            data.writeString(connector.packageName);
            data.writeStrongBinder(dataCallback);
            boolean ok = binder.transact(2, data, reply, 0);
            // readException runs only when the remote handled the code; it rethrows a remote
            // failure, which the catch below logs.
            if (ok) {
                reply.readException();
            }
            connector.log("register data callback=" + ok);
        } catch (Throwable error) {
            connector.log("register data callback failed: " + error.getMessage());
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact throws.
            data.recycle();
            reply.recycle();
        }

        connector.handler.postDelayed(
                new androidx.activity.d_2(9, this),
                500L);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connector.binder = null;
        connector.setConnected(false);
        connector.log("service disconnected: " + name);
    }
}
