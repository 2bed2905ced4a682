/*
 * Wraps a VoiceCommandManager as an IInterface whose binder is the manager's wakeUpListener.
 */
package cn.velmetra.managers;

import android.os.IBinder;
import android.os.IInterface;

public final class VoiceCommandBinder
        implements IInterface {
    public final VoiceCommandManager manager;

    public VoiceCommandBinder(VoiceCommandManager manager) {
        this.manager = manager;
    }

    @Override
    public final IBinder asBinder() {
        return this.manager.wakeUpListener;
    }
}
