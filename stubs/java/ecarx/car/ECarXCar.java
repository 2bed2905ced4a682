package ecarx.car;

import android.content.Context;

import com.ecarx.xui.adaptapi.car.SimulatedCar;

/**
 * Stand-in for the ECARX car SDK's ecarx.car.ECarXCar (not served here), which the app reaches by
 * reflection only: createCar, getCarManager and the HUD display mode setters of the managers it
 * gives ("car_publicattribute" and "car_signal"). Each setter asks the simulated car for the mode.
 */
public class ECarXCar {
    public final IECarXCar service;

    public ECarXCar(IECarXCar service) {
        this.service = service;
    }

    public static ECarXCar createCar(Context context, IECarXCar service) {
        if (service == null) {
            throw new IllegalStateException("ecarx.car service is null");
        }
        return new ECarXCar(service);
    }

    /**
     * Gives null for a manager the car does not have.
     */
    public Object getCarManager(String name, IECarXCar service) {
        if ("car_publicattribute".equals(name)) {
            return new PublicAttributeManager();
        }
        if ("car_signal".equals(name)) {
            return new CarSignalManager();
        }
        return null;
    }

    public static class PublicAttributeManager {
        public ProfiletransferManager getECarXCarProfiletransferManager() {
            return new ProfiletransferManager();
        }

        public VfhudManager getECarXCarVfhudManager() {
            return new VfhudManager();
        }
    }

    public static class ProfiletransferManager {
        public boolean CB_HudDispModSetgReq(int mode) {
            return SimulatedCar.get().requestHudDisplayMode(mode);
        }
    }

    public static class VfhudManager {
        public boolean CB_HUD_DispModSet(int mode) {
            return SimulatedCar.get().requestHudDisplayMode(mode);
        }
    }

    public static class CarSignalManager {
        /**
         * 0 is success, as the car signal API answers.
         */
        public int setSIHudDispModSetgReq(int mode) {
            return SimulatedCar.get().requestHudDisplayMode(mode) ? 0 : -1;
        }
    }
}
