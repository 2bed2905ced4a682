/*
 * Runnable that asks the boot receiver to launch the map app with the context and handler captured
 * at construction. Both switch branches make the same call, so the mode does not change the
 * result.
 */
package app.media;

import android.content.Context;
import android.os.Handler;

import cn.velmetra.service.BootReceiver;

public final class BootReceiverTask implements Runnable {
    public final int mode;
    public final BootReceiver receiver;
    public final Context context;
    public final Handler handler;

    public BootReceiverTask(BootReceiver receiver,Context context,Handler handler, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean scheduled = BootReceiver.mapLaunchScheduled;
                this.receiver.launchGeelyMap(this.context, this.handler);
                break;
            default:
                boolean launchScheduled = BootReceiver.mapLaunchScheduled;
                this.receiver.launchGeelyMap(this.context, this.handler);
                break;
        }
    }
}
