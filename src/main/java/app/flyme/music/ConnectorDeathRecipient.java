/*
 * Handles death of the remote music-manager process: it clears the connector's binder, marks the
 * connector disconnected, then posts a delayed task on the connector's main-thread handler.
 */
package app.flyme.music;

import android.os.IBinder;

public final class ConnectorDeathRecipient implements IBinder.DeathRecipient {

    public final FlymeConnector connector;

    public ConnectorDeathRecipient(FlymeConnector connector) {
        this.connector = connector;
    }

    @Override
    public void binderDied() {
        connector.log("binder died, retry later");
        connector.binder = null;
        connector.setConnected(false);
        // The shared flag, also set by bindMusicService, stops repeated deaths or failed binds
        // from queuing a second task while it stays true.
        if (!connector.retryScheduled) {
            connector.retryScheduled = true;
            connector.handler.postDelayed(
                    new androidx.activity.d_2(8, connector),
                    3000L);
        }
    }
}
