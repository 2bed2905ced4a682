/*
 * Applies one vehicle charging update to a VehicleHevManager and fans it out to its charging
 * listeners. Each instance holds a message type and a float value. When run, it stores the value
 * in the manager field that matches the type and calls the matching callback on every registered
 * listener. For the SOC type it also fires a one-time target event when a positive threshold is
 * first met, latched by the manager's targetSocReached flag. Types that match none of the branches
 * do nothing.
 */
package cn.velmetra.managers;

import app.lorbeto.AppLog;

import java.util.Iterator;

/**
 * The fields are final, but run reads and writes the manager's state as it stands when run
 * executes, not when the task was built.
 */
public final class ChargingStateDispatcher implements Runnable {
    public final VehicleHevManager manager;
    public final int messageType;
    public final float value;

    public ChargingStateDispatcher(VehicleHevManager manager, int messageType, int areaId, float value) {
        this.manager = manager;
        this.messageType = messageType;
        this.value = value;
    }

    @Override
    public void run() {
        // Vehicle property ids: charging SOC, charging current, estimated charging time
        if (this.messageType == 605028864) {
            // The previous SOC is read only so the debug line can show the old and new values
            // before the field is overwritten.
            float oldSoc = this.manager.chargingSoc;
            this.manager.chargingSoc = this.value;
            AppLog.debug("VehicleHevManager", "Charging SOC changed: " + oldSoc + " -> " + this.value);
            // Iterating while holding the list's own monitor stops any code that also synchronizes
            // on it from adding or removing listeners mid-loop.
            synchronized (this.manager.listeners) {
                Iterator iterator = this.manager.listeners.iterator();
                while (iterator.hasNext()) {
                    VehicleHevManager.IChargingStateListener listener = (VehicleHevManager.IChargingStateListener) iterator.next();
                    // Each callback has its own try, so one throwing listener is logged and the
                    // remaining listeners are still notified.
                    try {
                        listener.onChargingSocChanged(this.value);
                    } catch (Exception e) {
                        AppLog.error("VehicleHevManager", "Error notifying listener", e);
                    }
                }
            }
            // A threshold of zero or below disables the check. For example, with 80, a reading of
            // 79 does nothing, 80 fires the event and sets the flag, and a later 85 is ignored
            // because the flag is already true.
            float targetSocThreshold = this.manager.targetSocThreshold;
            if (targetSocThreshold > 0.0f && !this.manager.targetSocReached && this.value >= targetSocThreshold) {
                AppLog.info("VehicleHevManager", "Target SOC reached: " + this.value + " >= " + this.manager.targetSocThreshold);
                // The flag is set before the listeners are called, so the event fires once for as
                // long as the flag stays true.
                this.manager.targetSocReached = true;
                synchronized (this.manager.listeners) {
                    Iterator iterator2 = this.manager.listeners.iterator();
                    while (iterator2.hasNext()) {
                        VehicleHevManager.IChargingStateListener listener2 = (VehicleHevManager.IChargingStateListener) iterator2.next();
                        try {
                            listener2.onTargetSocReached(this.value);
                        } catch (Exception e2) {
                            AppLog.error("VehicleHevManager", "Error notifying listener", e2);
                        }
                    }
                }
            }
        } else if (this.messageType == 605029888) {
            this.manager.chargingCurrent = this.value;
            synchronized (this.manager.listeners) {
                Iterator iterator3 = this.manager.listeners.iterator();
                while (iterator3.hasNext()) {
                    VehicleHevManager.IChargingStateListener listener3 = (VehicleHevManager.IChargingStateListener) iterator3.next();
                    try {
                        listener3.onChargingCurrentChanged(this.value);
                    } catch (Exception e3) {
                        AppLog.error("VehicleHevManager", "Error notifying listener", e3);
                    }
                }
            }
        } else if (this.messageType == 605291264) {
            this.manager.chargingEstimatedTime = this.value;
            synchronized (this.manager.listeners) {
                Iterator iterator4 = this.manager.listeners.iterator();
                while (iterator4.hasNext()) {
                    VehicleHevManager.IChargingStateListener listener4 = (VehicleHevManager.IChargingStateListener) iterator4.next();
                    try {
                        listener4.onChargingEstimatedTimeChanged(this.value);
                    } catch (Exception e4) {
                        AppLog.error("VehicleHevManager", "Error notifying listener", e4);
                    }
                }
            }
        }
    }
}
