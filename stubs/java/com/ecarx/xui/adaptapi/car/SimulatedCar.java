package com.ecarx.xui.adaptapi.car;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.hev.ICharging;
import com.ecarx.xui.adaptapi.car.hev.IHev;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import com.ecarx.xui.adaptapi.car.userprofile.IProfile;
import com.ecarx.xui.adaptapi.car.userprofile.IUserProfile;

import ecarx.car.IECarXCar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the car behind the ECARX adapt API (a device, not served here): a simulated car that
 * holds the function, sensor and profile values it is given by the start or a test (the put*
 * methods), reports every change to the watchers and listeners the app registers, and answers the
 * app's calls from those values. Function values are kept per function id and zone; a function or
 * sensor is supported once it holds a value. Callbacks run on the thread that changes the value.
 */
public final class SimulatedCar implements ICar, ICarFunction, ISensor, IHev, ICharging, IUserProfile {
    /** Profile function id of the HUD display mode (0..3). */
    public static final int HUD_DISPLAY_MODE_FUNCTION = 251660288;

    private static final SimulatedCar INSTANCE = new SimulatedCar();

    /** The car service binder, registered as "ecarx.car" by whoever sets the car going. */
    public final IECarXCar.Stub service = new IECarXCar.Stub();

    /** False stands for a head unit without the car service: Car.create then gives null. */
    public volatile boolean available = true;
    /** False makes the car refuse HUD display mode requests. */
    public volatile boolean hudDisplayModeAccepted = true;

    public volatile String vin = "LVSIMCAR000000001";
    public volatile int carType = 1;
    public volatile String vehicleType = "SIM";
    public volatile int carVehicleType = 1;

    private final Map<Long, Integer> functionValues = new HashMap<>();
    private final Map<Long, Float> customizeValues = new HashMap<>();
    private final Map<Integer, FunctionStatus> functionStatus = new HashMap<>();
    private final Map<ICarFunction.IFunctionValueWatcher, Set<Integer>> watchers = new LinkedHashMap<>();

    private final Map<Integer, Float> sensorValues = new HashMap<>();
    private final Map<Integer, Integer> sensorEvents = new HashMap<>();
    private final Map<ISensor.ISensorListener, Set<Integer>> sensorListeners = new LinkedHashMap<>();

    private int currentProfileId = 1;
    private final Map<Integer, Map<Integer, Integer>> profiles = new HashMap<>();

    private SimulatedCar() {
        profiles.put(currentProfileId, new HashMap<>());
    }

    public static SimulatedCar get() {
        return INSTANCE;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Forgets every value, watcher and listener and puts the car back to its first state.
     */
    public synchronized void reset() {
        available = true;
        hudDisplayModeAccepted = true;
        functionValues.clear();
        customizeValues.clear();
        functionStatus.clear();
        watchers.clear();
        sensorValues.clear();
        sensorEvents.clear();
        sensorListeners.clear();
        profiles.clear();
        currentProfileId = 1;
        profiles.put(currentProfileId, new HashMap<>());
    }

    private static long key(int functionId, int zone) {
        return ((long) functionId << 32) | (zone & 0xffffffffL);
    }

    // --- values given by the start or a test ---

    public void putFunctionValue(int functionId, int zone, int value) {
        Integer old;
        synchronized (this) {
            old = functionValues.put(key(functionId, zone), value);
        }
        if (old == null || old != value) {
            for (ICarFunction.IFunctionValueWatcher watcher : watchersOf(functionId)) {
                watcher.onFunctionValueChanged(functionId, zone, value);
            }
        }
    }

    public void putFunctionValue(int functionId, int value) {
        putFunctionValue(functionId, ZONE_ALL, value);
    }

    public void putCustomizeFunctionValue(int functionId, int zone, float value) {
        Float old;
        synchronized (this) {
            old = customizeValues.put(key(functionId, zone), value);
        }
        if (old == null || old != value) {
            for (ICarFunction.IFunctionValueWatcher watcher : watchersOf(functionId)) {
                watcher.onCustomizeFunctionValueChanged(functionId, zone, value);
            }
        }
    }

    public void putCustomizeFunctionValue(int functionId, float value) {
        putCustomizeFunctionValue(functionId, ZONE_ALL, value);
    }

    public void putFunctionStatus(int functionId, FunctionStatus status) {
        synchronized (this) {
            functionStatus.put(functionId, status);
        }
        for (ICarFunction.IFunctionValueWatcher watcher : watchersOf(functionId)) {
            watcher.onSupportedFunctionStatusChanged(functionId, ZONE_ALL, status);
        }
    }

    public void putSensorValue(int sensorType, float value) {
        Float old;
        synchronized (this) {
            old = sensorValues.put(sensorType, value);
        }
        if (old == null || old != value) {
            for (ISensor.ISensorListener listener : listenersOf(sensorType)) {
                listener.onSensorValueChanged(sensorType, value);
            }
        }
    }

    public void putSensorEvent(int sensorType, int event) {
        Integer old;
        synchronized (this) {
            old = sensorEvents.put(sensorType, event);
        }
        if (old == null || old != event) {
            for (ISensor.ISensorListener listener : listenersOf(sensorType)) {
                listener.onSensorEventChanged(sensorType, event);
            }
        }
    }

    public synchronized void putProfileValue(int profileId, int functionId, int value) {
        profiles.computeIfAbsent(profileId, id -> new HashMap<>()).put(functionId, value);
    }

    public synchronized void setCurrentProfileId(int profileId) {
        currentProfileId = profileId;
        profiles.computeIfAbsent(profileId, id -> new HashMap<>());
    }

    /**
     * What the car does with a HUD display mode request from the ECarXCar managers: stores the mode
     * in the current profile and reports it as the HUD display mode function.
     */
    public boolean requestHudDisplayMode(int mode) {
        if (!hudDisplayModeAccepted || mode < 0 || mode > 3) {
            return false;
        }
        synchronized (this) {
            profiles.computeIfAbsent(currentProfileId, id -> new HashMap<>()).put(HUD_DISPLAY_MODE_FUNCTION, mode);
        }
        putFunctionValue(HUD_DISPLAY_MODE_FUNCTION, ZONE_ALL, mode);
        return true;
    }

    private synchronized List<ICarFunction.IFunctionValueWatcher> watchersOf(int functionId) {
        List<ICarFunction.IFunctionValueWatcher> result = new ArrayList<>();
        for (Map.Entry<ICarFunction.IFunctionValueWatcher, Set<Integer>> entry : watchers.entrySet()) {
            if (entry.getValue().contains(functionId)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private synchronized List<ISensor.ISensorListener> listenersOf(int sensorType) {
        List<ISensor.ISensorListener> result = new ArrayList<>();
        for (Map.Entry<ISensor.ISensorListener, Set<Integer>> entry : sensorListeners.entrySet()) {
            if (entry.getValue().contains(sensorType)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // --- ICar ---

    @Override
    public ICarFunction getICarFunction() {
        return this;
    }

    @Override
    public ISensor getSensorManager() {
        return this;
    }

    @Override
    public IHev getHevManager() {
        return this;
    }

    @Override
    public IUserProfile getUserProfileManager() {
        return this;
    }

    // --- ICarFunction ---

    @Override
    public int getFunctionValue(int functionId) {
        return getFunctionValue(functionId, ZONE_ALL);
    }

    /**
     * Integer.MIN_VALUE when the car holds no value.
     */
    @Override
    public synchronized int getFunctionValue(int functionId, int zone) {
        Integer value = functionValues.get(key(functionId, zone));
        return value == null ? Integer.MIN_VALUE : value;
    }

    @Override
    public float getCustomizeFunctionValue(int functionId) {
        return getCustomizeFunctionValue(functionId, ZONE_ALL);
    }

    /**
     * 0 when the car holds no value.
     */
    @Override
    public synchronized float getCustomizeFunctionValue(int functionId, int zone) {
        Float value = customizeValues.get(key(functionId, zone));
        return value == null ? 0f : value;
    }

    /**
     * A function the car does not support refuses the value.
     */
    @Override
    public boolean setFunctionValue(int functionId, int zone, int value) {
        if (isFunctionSupported(functionId) != FunctionStatus.active) {
            return false;
        }
        putFunctionValue(functionId, zone, value);
        return true;
    }

    @Override
    public synchronized FunctionStatus isFunctionSupported(int functionId) {
        FunctionStatus status = functionStatus.get(functionId);
        if (status != null) {
            return status;
        }
        for (Long k : functionValues.keySet()) {
            if ((int) (k >> 32) == functionId) return FunctionStatus.active;
        }
        for (Long k : customizeValues.keySet()) {
            if ((int) (k >> 32) == functionId) return FunctionStatus.active;
        }
        return FunctionStatus.notavailable;
    }

    @Override
    public synchronized boolean registerFunctionValueWatcher(int[] functionIds, ICarFunction.IFunctionValueWatcher watcher) {
        if (functionIds == null || watcher == null) {
            return false;
        }
        Set<Integer> ids = watchers.computeIfAbsent(watcher, w -> new HashSet<>());
        for (int id : functionIds) {
            ids.add(id);
        }
        return true;
    }

    @Override
    public synchronized boolean unregisterFunctionValueWatcher(ICarFunction.IFunctionValueWatcher watcher) {
        return watchers.remove(watcher) != null;
    }

    // --- ISensor ---

    /**
     * -1 when the car holds no value.
     */
    @Override
    public synchronized float getSensorLatestValue(int sensorType) {
        Float value = sensorValues.get(sensorType);
        return value == null ? -1f : value;
    }

    /**
     * -1 when the car holds no event.
     */
    @Override
    public synchronized int getSensorEvent(int sensorType) {
        Integer event = sensorEvents.get(sensorType);
        return event == null ? -1 : event;
    }

    @Override
    public synchronized FunctionStatus isSensorSupported(int sensorType) {
        return sensorValues.containsKey(sensorType) || sensorEvents.containsKey(sensorType)
                ? FunctionStatus.active : FunctionStatus.notavailable;
    }

    @Override
    public synchronized boolean registerListener(ISensor.ISensorListener listener, int sensorType) {
        if (listener == null) {
            return false;
        }
        sensorListeners.computeIfAbsent(listener, l -> new HashSet<>()).add(sensorType);
        return true;
    }

    @Override
    public synchronized void unregisterListener(ISensor.ISensorListener listener) {
        sensorListeners.remove(listener);
    }

    // --- IUserProfile ---

    @Override
    public synchronized int getCurrentId() {
        return currentProfileId;
    }

    /**
     * null for a profile the car does not have.
     */
    @Override
    public synchronized IProfile getUserProfileData(int profileId) {
        Map<Integer, Integer> profile = profiles.get(profileId);
        if (profile == null) {
            return null;
        }
        Map<Integer, Integer> copy = new HashMap<>(profile);
        return (functionId, defaultValue) -> {
            Integer value = copy.get(functionId);
            return value == null ? defaultValue : value;
        };
    }
}
