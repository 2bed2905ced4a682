/*
 * Applies one vehicle event to VehicleHevManager's shared fields and notifies its charging
 * listeners. For the plug-state event it stores the new state and reports it to every listener. It
 * then compares the old and new states against two values treated as charging, to emit a start or
 * a stop. For the charging-switch event it only stores the value; other event codes do nothing.
 */
package cn.velmetra.managers;

import app.lorbeto.AppLog;

import java.util.ArrayList;

public final class VehicleHevEventTask
        implements Runnable {
    public final VehicleHevManager hevManager;
    public final int eventCode;
    public final int value;

    public VehicleHevEventTask(VehicleHevManager hevManager, int eventCode, int zone, int value) {
        this.hevManager = hevManager;
        this.eventCode = eventCode;
        this.value = value;
    }

    @Override
    public final void run() {

        int eventCode = this.eventCode;
        int value = this.value;
        int oldState;
        if (eventCode == 0x24130200) {

            // The old state is read before the overwrite so transitions can be detected below.
            oldState = this.hevManager.chargingPlugState;
            this.hevManager.chargingPlugState = value;

            AppLog.info("VehicleHevManager", "Charging plug state changed: " + oldState + " -> " + value);

            ArrayList<VehicleHevManager.IChargingStateListener> list = hevManager.listeners;
            // Iterates under the list's own lock; each listener's exception is logged so the
            // remaining listeners are still called.
            synchronized (list) {
                for (VehicleHevManager.IChargingStateListener listener : list) {
                    try {
                        listener.onChargingPlugStateChanged(value);
                    } catch (Exception e) {
                        AppLog.exception("VehicleHevManager", "Error notifying listener", e);
                    }
                }
            }

            boolean wasCharging2;
            boolean isCharging;
            int reason;
            // Despite its name, true when the old state is not one of the two charging values.
            wasCharging2 = (oldState != 605225474 && oldState != 605225489);
            reason = value;
            isCharging = (reason == 605225474 || reason == 605225489);
            // Fires only on a move from a non-charging state to a charging one; a repeated
            // charging value fires nothing here but still reaches onChargingPlugStateChanged
            // above.
            if (wasCharging2 && isCharging) {
                AppLog.info("VehicleHevManager", "Charging started");
                // Cleared at each new charging start.
                this.hevManager.targetSocReached = false;
                ArrayList<VehicleHevManager.IChargingStateListener> list2 = hevManager.listeners;
                synchronized (list2) {
                    for (VehicleHevManager.IChargingStateListener listener : list2) {
                        try {
                            listener.onChargingStarted();
                        } catch (Exception e) {
                            AppLog.exception("VehicleHevManager", "Error notifying listener", e);
                        }
                    }
                }
            }

            boolean wasCharging;
            wasCharging = (oldState == 605225474 || oldState == 605225489);
            boolean nowCharging;
            nowCharging = (value == 605225474 || value == 605225489);

            // Charging to non-charging; the new plug state is passed on as the stop reason.
            if (wasCharging && !nowCharging) {
                AppLog.info("VehicleHevManager", "Charging stopped, reason: " + value);

                ArrayList<VehicleHevManager.IChargingStateListener> list3 = hevManager.listeners;
                synchronized (list3) {
                    for (VehicleHevManager.IChargingStateListener listener : list3) {
                        try {
                            listener.onChargingStopped(value);
                        } catch (Exception e) {
                            AppLog.exception("VehicleHevManager", "Error notifying listener", e);
                        }
                    }
                }
            }

            return;
        }
        if (eventCode == 0x24100100) {
            this.hevManager.chargingSwitch = value;
            AppLog.debug("VehicleHevManager", "Charging switch changed: " + value);
        }
    }
}
