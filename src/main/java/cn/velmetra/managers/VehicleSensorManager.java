package cn.velmetra.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.d_2;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import com.google.android.material.datepicker.e_2;

import java.util.concurrent.CopyOnWriteArrayList;

import app.lorbeto.AppLog;
import cn.velmetra.managers.hud.HudDisplayModeController;
import cn.velmetra.managers.scene.SceneAutomationManager;

/**
 * Reads the car's sensors and functions once the car service is connected, keeps the latest value
 * of each, and reports changes to its listeners (HudManager, VehicleCoreService, the HUD editor).
 * Callbacks run on the thread the car reports on. A value the car has not reported yet keeps its
 * "unavailable" start value (-1, or -999 for the gear).
 */
public class VehicleSensorManager {
    private static final String TAG = "VehicleSensorManager";

    // Sensor codes of the adapt API
    public static final int SENSOR_SPEED = ISensor.SENSOR_TYPE_CAR_SPEED;
    public static final int SENSOR_RPM = ISensor.SENSOR_TYPE_RPM;
    public static final int SENSOR_FUEL_LEVEL = ISensor.SENSOR_TYPE_FUEL_LEVEL;
    public static final int SENSOR_FUEL_PERCENT = ISensor.SENSOR_TYPE_FUEL_LEVEL_PERCENT;
    public static final int SENSOR_RANGE = ISensor.SENSOR_TYPE_ENDURANCE_MILEAGE;
    public static final int SENSOR_TEMP_INDOOR = ISensor.SENSOR_TYPE_TEMPERATURE_INDOOR;
    public static final int SENSOR_TEMP_OUTDOOR = ISensor.SENSOR_TYPE_TEMPERATURE_AMBIENT;
    public static final int SENSOR_ODOMETER = ISensor.SENSOR_TYPE_ODOMETER;
    public static final int SENSOR_INSTANT_FUEL = ISensor.SENSOR_TYPE_INSTANT_FUEL_CONSUMPTION;
    public static final int SENSOR_AVG_FUEL = ISensor.SENSOR_TYPE_AVERAGE_FUEL_CONSUMPTION;
    public static final int SENSOR_TRIP_FUEL = ISensor.SENSOR_TYPE_TRIP_FUEL_CONSUMPTION;
    public static final int SENSOR_LIGHT = ISensor.SENSOR_TYPE_LIGHT_INTENSITY;
    public static final int SENSOR_EV_RANGE = ISensor.SENSOR_TYPE_EV_ENDURANCE_MILEAGE;
    public static final int SENSOR_EV_BATTERY = ISensor.SENSOR_TYPE_EV_BATTERY_LEVEL;
    public static final int SENSOR_TYRE_PRESSURE = ISensor.SENSOR_TYPE_TYRE_PRESSURE;
    public static final int SENSOR_TYRE_TEMP = ISensor.SENSOR_TYPE_TYRE_TEMPERATURE;
    public static final int SENSOR_GEAR = ISensor.SENSOR_TYPE_GEAR;
    public static final int SENSOR_IGNITION = ISensor.SENSOR_TYPE_IGNITION_STATE;
    public static final int SENSOR_SEAT_OCCUPIED = ISensor.SENSOR_TYPE_SEAT_OCCUPATION_PASSENGER;
    public static final int SENSOR_PT_GEAR = ISensor.SENSOR_TYPE_PT_GEAR_ACTUAL;

    // Car functions (ICarFunction)
    public static final int FUNC_HUD_DISPLAY_MODE = 251660288;
    public static final int FUNC_DAY_NIGHT = 538247424;
    public static final int FUNC_TURN_SIGNAL_LEFT = 0x21050100;  // 1 = on
    public static final int FUNC_TURN_SIGNAL_RIGHT = 0x21050200; // 1 = on
    public static final int FUNC_HIGH_BEAM = 0x21060100;         // 1 = on
    public static final int FUNC_AUTO_HOLD = 0x21070100;         // 1 = active
    public static final int FUNC_DOOR = 0x21080100;              // per door zone, 1 = open
    public static final int FUNC_DRIVE_MODE = 0x22000100;        // drive mode signal, see e_2.E0
    public static final int FUNC_HUD_SNOW_MODE = 654442752;
    public static final int FUNC_SEAT_MEMORY = 759169536;

    public static final int[] VALUE_SENSORS = {
            SENSOR_SPEED, SENSOR_RPM, SENSOR_FUEL_LEVEL, SENSOR_FUEL_PERCENT, SENSOR_RANGE,
            SENSOR_TEMP_INDOOR, SENSOR_TEMP_OUTDOOR, SENSOR_ODOMETER, SENSOR_INSTANT_FUEL,
            SENSOR_AVG_FUEL, SENSOR_TRIP_FUEL, SENSOR_LIGHT, SENSOR_EV_RANGE, SENSOR_EV_BATTERY,
            SENSOR_TYRE_PRESSURE, SENSOR_TYRE_PRESSURE + 1, SENSOR_TYRE_PRESSURE + 2, SENSOR_TYRE_PRESSURE + 3,
            SENSOR_TYRE_TEMP, SENSOR_TYRE_TEMP + 1, SENSOR_TYRE_TEMP + 2, SENSOR_TYRE_TEMP + 3
    };
    public static final int[] EVENT_SENSORS = {
            SENSOR_GEAR, SENSOR_IGNITION, SENSOR_SEAT_OCCUPIED, SENSOR_PT_GEAR
    };
    public static final int[] FUNCTIONS = {
            FUNC_HUD_DISPLAY_MODE, FUNC_DAY_NIGHT, FUNC_TURN_SIGNAL_LEFT, FUNC_TURN_SIGNAL_RIGHT,
            FUNC_HIGH_BEAM, FUNC_AUTO_HOLD, FUNC_DOOR, FUNC_DRIVE_MODE, FUNC_HUD_SNOW_MODE,
            FUNC_SEAT_MEMORY
    };

    /**
     * Every callback has an empty default, so a listener implements only what it uses.
     */
    public interface Listener {
        default void onGearChanged(int gear) {}
        default void onPtGearActChanged(int gear) {}
        default void onIgnitionChanged(int ignition) {}
        /** state 1 = open; areaId is the door's zone. */
        default void onDoorChanged(int state, int areaId) {}
        default void onSeatOccupiedChanged(boolean occupied) {}
        default void onLightChanged(float intensity) {}
        default void onDayNightChanged(int mode) {}
        default void onHudDisplayModeChanged(int mode, String modeDesc) {}
        default void onTurnSignalChanged(boolean isLeft, boolean isOn) {}
        /** Any watched int function value. */
        default void onFunctionChanged(int functionId, int zone, int value) {}
        /** Any watched float function value. */
        default void onCustomizeFunctionChanged(int functionId, int zone, float value) {}
        default void onRpmChanged(float rpm) {}
        default void onSpeedChanged(float speedKmh) {}
        default void onFuelChanged(float fuel, float levelPct) {}
        default void onFuelConsumptionChanged(float avgConsumL100, float staticConsumL100) {}
        default void onInstantFuelChanged(float consumL100) {}
        default void onTemperatureChanged(float indoorC, float outdoorC) {}
        default void onOdometerChanged(float odo) {}
        default void onRangeChanged(float rangeKm) {}
        default void onEvRangeChanged(int rangeKm) {}
        default void onEvBatteryPercentChanged(int currentLevelPct) {}
        default void onHighBeamChanged(boolean isOn) {}
        default void onAutoHoldChanged(boolean isOn) {}
        default void onDriveModeChanged(int mode, String modeName) {}
        default void onTireDataChanged(int wheel, float pressure, float temp) {}
    }

    public static volatile VehicleSensorManager instance;

    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Guards refreshScheduled, so several refresh requests collapse into one (d_2 kind 11). */
    public final Object refreshLock = new Object();
    public boolean refreshScheduled = false;
    public long lastRefreshTime = 0;

    public boolean initialized = false;
    public volatile ISensor sensor;
    public volatile ICarFunction carFunction;

    public volatile float speed = 0f;
    public volatile float rpm = -1f;
    public volatile float fuel = 0f;
    public volatile float fuelPercent = -1f;
    public volatile float range = 0f;
    public volatile float tempIndoor = 0f;
    public volatile float tempOutdoor = 0f;
    public volatile float odometer = 0f;
    public volatile float instantFuel = -1f;
    public volatile float avgFuel = -1f;
    public volatile float tripFuel = -1f;
    public volatile float light = -1f;
    public volatile int evRange = -1;
    public volatile int evBattery = -1;
    public final float[] tyrePressure = {-1f, -1f, -1f, -1f};
    public final float[] tyreTemp = {-1f, -1f, -1f, -1f};
    public volatile int gear = -999;
    public volatile int ptGear = -1;
    public volatile int ignition = -1;
    public volatile boolean seatOccupied = false;
    public volatile int dayNight = Integer.MIN_VALUE;
    public volatile boolean turnLeft = false;
    public volatile boolean turnRight = false;
    public volatile boolean highBeam = false;
    public volatile boolean autoHold = false;
    public volatile int driveMode = -1;
    public volatile int hudDisplayMode = -1;

    public final ISensor.ISensorListener sensorListener = new ISensor.ISensorListener() {
        @Override
        public void onSensorEventChanged(int sensorType, int event) {
            applySensorEvent(sensorType, event, false);
        }

        @Override
        public void onSensorValueChanged(int sensorType, float value) {
            applySensorValue(sensorType, value, false);
        }

        @Override
        public void onSensorSupportChanged(int sensorType, FunctionStatus status) {
            AppLog.debug(TAG, "Sensor support changed: " + sensorType + " -> " + status);
            // A sensor that just became usable is read by the next refresh.
            if (status == FunctionStatus.active) {
                scheduleRefresh();
            }
        }
    };

    public final ICarFunction.IFunctionValueWatcher functionWatcher = new ICarFunction.IFunctionValueWatcher() {
        @Override
        public void onCustomizeFunctionValueChanged(int functionId, int zone, float value) {
            for (Listener listener : listeners) {
                try {
                    listener.onCustomizeFunctionChanged(functionId, zone, value);
                } catch (Throwable t) {
                    AppLog.exception(TAG, "Listener failed", t);
                }
            }
        }

        @Override
        public void onFunctionChanged(int functionId) {
        }

        @Override
        public void onFunctionValueChanged(int functionId, int zone, int value) {
            applyFunctionValue(functionId, zone, value, false);
        }

        @Override
        public void onSupportedFunctionStatusChanged(int functionId, int zone, FunctionStatus status) {
            AppLog.debug(TAG, "Function support changed: " + functionId + " -> " + status);
            if (status == FunctionStatus.active) {
                scheduleRefresh();
            }
        }

        @Override
        public void onSupportedFunctionValueChanged(int functionId, int[] values) {
        }
    };

    public final CarServiceManager.ICarServiceListener carServiceListener = new CarServiceManager.ICarServiceListener() {
        @Override
        public void onCarServiceReady() {
            attach();
        }
    };

    public VehicleSensorManager(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static VehicleSensorManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VehicleSensorManager.class) {
                if (instance == null) {
                    instance = new VehicleSensorManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Waits for the car service; when it is already connected the sensors are attached at once.
     */
    public synchronized void init() {
        if (initialized) {
            AppLog.debug(TAG, "Already initialized");
            return;
        }
        initialized = true;
        HudDisplayModeController.getInstance(appContext).setObservedModeListener(this::onObservedHudDisplayMode);
        CarServiceManager.getInstance(appContext).registerListener(carServiceListener);
        AppLog.info(TAG, "init: waiting for car service");
    }

    /**
     * Registers for every sensor and function, reads the current values, and tells the HUD mode
     * controller and the scene automation that the car is there.
     */
    public void attach() {
        CarServiceManager carService = CarServiceManager.getInstance(appContext);
        ISensor newSensor = carService.getSensor();
        ICarFunction newFunction = carService.getCarFunction();
        detach();
        sensor = newSensor;
        carFunction = newFunction;
        if (newSensor != null) {
            for (int type : VALUE_SENSORS) {
                newSensor.registerListener(sensorListener, type);
            }
            for (int type : EVENT_SENSORS) {
                newSensor.registerListener(sensorListener, type);
            }
        }
        if (newFunction != null) {
            try {
                newFunction.registerFunctionValueWatcher(FUNCTIONS, functionWatcher);
            } catch (Throwable t) {
                AppLog.exception(TAG, "registerFunctionValueWatcher failed", t);
            }
        }
        AppLog.info(TAG, "Attached to car, sensor=" + (newSensor != null) + ", function=" + (newFunction != null));
        performRefresh(SystemClock.elapsedRealtime());
        HudDisplayModeController controller = HudDisplayModeController.getInstance(appContext);
        controller.onInitRequested();
        controller.refreshObservedMode("vsm-attach");
        SceneAutomationManager.getInstance(appContext).onCarPropertyServiceConnected(gear);
    }

    public void detach() {
        ISensor oldSensor = sensor;
        ICarFunction oldFunction = carFunction;
        if (oldSensor != null) {
            try {
                oldSensor.unregisterListener(sensorListener);
            } catch (Throwable t) {
                AppLog.warn(TAG, "unregister sensor listener failed: " + t.getMessage());
            }
        }
        if (oldFunction != null) {
            try {
                oldFunction.unregisterFunctionValueWatcher(functionWatcher);
            } catch (Throwable t) {
                AppLog.warn(TAG, "unregister function watcher failed: " + t.getMessage());
            }
        }
        sensor = null;
        carFunction = null;
    }

    public void registerListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads every value from the car now and reports the ones that changed.
     */
    public void refreshAllValues() {
        performRefresh(SystemClock.elapsedRealtime());
    }

    /**
     * Posts one refresh to the main thread; requests made before it runs share it.
     */
    public void scheduleRefresh() {
        synchronized (refreshLock) {
            if (refreshScheduled) {
                return;
            }
            refreshScheduled = true;
        }
        handler.post(new d_2(11, this));
    }

    public void performRefresh(long now) {
        lastRefreshTime = now;
        ISensor s = sensor;
        ICarFunction f = carFunction;
        if (s != null) {
            for (int type : VALUE_SENSORS) {
                try {
                    if (s.isSensorSupported(type) == FunctionStatus.active) {
                        applySensorValue(type, s.getSensorLatestValue(type), false);
                    }
                } catch (Throwable t) {
                    AppLog.warn(TAG, "read sensor " + type + " failed: " + t.getMessage());
                }
            }
            for (int type : EVENT_SENSORS) {
                try {
                    if (s.isSensorSupported(type) == FunctionStatus.active) {
                        applySensorEvent(type, s.getSensorEvent(type), false);
                    }
                } catch (Throwable t) {
                    AppLog.warn(TAG, "read sensor event " + type + " failed: " + t.getMessage());
                }
            }
        }
        if (f != null) {
            for (int id : FUNCTIONS) {
                // Door and seat memory are per zone; they are reported by their watchers only.
                if (id == FUNC_DOOR || id == FUNC_SEAT_MEMORY || id == FUNC_HUD_DISPLAY_MODE) continue;
                try {
                    if (f.isFunctionSupported(id) == FunctionStatus.active) {
                        applyFunctionValue(id, ICarFunction.ZONE_ALL, f.getFunctionValue(id), true);
                    }
                } catch (Throwable t) {
                    AppLog.warn(TAG, "read function " + id + " failed: " + t.getMessage());
                }
            }
        }
    }

    public void applySensorValue(int type, float value, boolean force) {
        if (type >= SENSOR_TYRE_PRESSURE && type < SENSOR_TYRE_PRESSURE + 4) {
            int wheel = type - SENSOR_TYRE_PRESSURE;
            if (!force && tyrePressure[wheel] == value) return;
            tyrePressure[wheel] = value;
            for (Listener l : listeners) safe(() -> l.onTireDataChanged(wheel, value, tyreTemp[wheel]));
            return;
        }
        if (type >= SENSOR_TYRE_TEMP && type < SENSOR_TYRE_TEMP + 4) {
            int wheel = type - SENSOR_TYRE_TEMP;
            if (!force && tyreTemp[wheel] == value) return;
            tyreTemp[wheel] = value;
            for (Listener l : listeners) safe(() -> l.onTireDataChanged(wheel, tyrePressure[wheel], value));
            return;
        }
        switch (type) {
            case SENSOR_SPEED:
                if (!force && speed == value) return;
                speed = value;
                for (Listener l : listeners) safe(() -> l.onSpeedChanged(value));
                return;
            case SENSOR_RPM:
                if (!force && rpm == value) return;
                rpm = value;
                for (Listener l : listeners) safe(() -> l.onRpmChanged(value));
                return;
            case SENSOR_FUEL_LEVEL:
                if (!force && fuel == value) return;
                fuel = value;
                for (Listener l : listeners) safe(() -> l.onFuelChanged(value, fuelPercent));
                return;
            case SENSOR_FUEL_PERCENT:
                if (!force && fuelPercent == value) return;
                fuelPercent = value;
                for (Listener l : listeners) safe(() -> l.onFuelChanged(fuel, value));
                return;
            case SENSOR_RANGE:
                if (!force && range == value) return;
                range = value;
                for (Listener l : listeners) safe(() -> l.onRangeChanged(value));
                return;
            case SENSOR_TEMP_INDOOR:
                if (!force && tempIndoor == value) return;
                tempIndoor = value;
                for (Listener l : listeners) safe(() -> l.onTemperatureChanged(value, tempOutdoor));
                return;
            case SENSOR_TEMP_OUTDOOR:
                if (!force && tempOutdoor == value) return;
                tempOutdoor = value;
                for (Listener l : listeners) safe(() -> l.onTemperatureChanged(tempIndoor, value));
                return;
            case SENSOR_ODOMETER:
                if (!force && odometer == value) return;
                odometer = value;
                for (Listener l : listeners) safe(() -> l.onOdometerChanged(value));
                return;
            case SENSOR_INSTANT_FUEL:
                if (!force && instantFuel == value) return;
                instantFuel = value;
                for (Listener l : listeners) safe(() -> l.onInstantFuelChanged(value));
                return;
            case SENSOR_AVG_FUEL:
                if (!force && avgFuel == value) return;
                avgFuel = value;
                for (Listener l : listeners) safe(() -> l.onFuelConsumptionChanged(value, tripFuel));
                return;
            case SENSOR_TRIP_FUEL:
                if (!force && tripFuel == value) return;
                tripFuel = value;
                for (Listener l : listeners) safe(() -> l.onFuelConsumptionChanged(avgFuel, value));
                return;
            case SENSOR_LIGHT:
                if (!force && light == value) return;
                light = value;
                for (Listener l : listeners) safe(() -> l.onLightChanged(value));
                return;
            case SENSOR_EV_RANGE: {
                int km = Math.round(value);
                if (!force && evRange == km) return;
                evRange = km;
                for (Listener l : listeners) safe(() -> l.onEvRangeChanged(km));
                return;
            }
            case SENSOR_EV_BATTERY: {
                int pct = Math.round(value);
                if (!force && evBattery == pct) return;
                evBattery = pct;
                for (Listener l : listeners) safe(() -> l.onEvBatteryPercentChanged(pct));
                return;
            }
            default:
                // Some cars report event sensors through the value callback.
                applySensorEvent(type, Math.round(value), force);
        }
    }

    public void applySensorEvent(int type, int event, boolean force) {
        switch (type) {
            case SENSOR_GEAR:
                if (!force && gear == event) return;
                gear = event;
                for (Listener l : listeners) safe(() -> l.onGearChanged(event));
                return;
            case SENSOR_PT_GEAR:
                if (!force && ptGear == event) return;
                ptGear = event;
                for (Listener l : listeners) safe(() -> l.onPtGearActChanged(event));
                return;
            case SENSOR_IGNITION:
                if (!force && ignition == event) return;
                ignition = event;
                for (Listener l : listeners) safe(() -> l.onIgnitionChanged(event));
                return;
            case SENSOR_SEAT_OCCUPIED: {
                boolean occupied = event == 1;
                if (!force && seatOccupied == occupied) return;
                seatOccupied = occupied;
                for (Listener l : listeners) safe(() -> l.onSeatOccupiedChanged(occupied));
                return;
            }
            default:
                AppLog.debug(TAG, "Unhandled sensor event " + type + " = " + event);
        }
    }

    /**
     * Every value goes to onFunctionChanged; the known functions also get their own callback when
     * the value changed.
     */
    public void applyFunctionValue(int functionId, int zone, int value, boolean fromRefresh) {
        boolean changed = true;
        switch (functionId) {
            case FUNC_TURN_SIGNAL_LEFT: {
                boolean on = value == 1;
                changed = turnLeft != on;
                turnLeft = on;
                if (changed) for (Listener l : listeners) safe(() -> l.onTurnSignalChanged(true, on));
                break;
            }
            case FUNC_TURN_SIGNAL_RIGHT: {
                boolean on = value == 1;
                changed = turnRight != on;
                turnRight = on;
                if (changed) for (Listener l : listeners) safe(() -> l.onTurnSignalChanged(false, on));
                break;
            }
            case FUNC_HIGH_BEAM: {
                boolean on = value == 1;
                changed = highBeam != on;
                highBeam = on;
                if (changed) for (Listener l : listeners) safe(() -> l.onHighBeamChanged(on));
                break;
            }
            case FUNC_AUTO_HOLD: {
                boolean on = value == 1;
                changed = autoHold != on;
                autoHold = on;
                if (changed) for (Listener l : listeners) safe(() -> l.onAutoHoldChanged(on));
                break;
            }
            case FUNC_DRIVE_MODE:
                changed = driveMode != value;
                driveMode = value;
                if (changed && e_2.isKnownDriveMode(value)) {
                    String name = e_2.driveModeName(value);
                    for (Listener l : listeners) safe(() -> l.onDriveModeChanged(value, name));
                }
                break;
            case FUNC_DAY_NIGHT:
                changed = dayNight != value;
                dayNight = value;
                if (changed) for (Listener l : listeners) safe(() -> l.onDayNightChanged(value));
                break;
            case FUNC_DOOR:
                for (Listener l : listeners) safe(() -> l.onDoorChanged(value, zone));
                break;
            case FUNC_HUD_DISPLAY_MODE:
                // The controller records the mode and reports it back through
                // onObservedHudDisplayMode.
                HudDisplayModeController.getInstance(appContext).handleObservedModeSignal(value);
                break;
            default:
                break;
        }
        if (fromRefresh && !changed) {
            return;
        }
        for (Listener l : listeners) safe(() -> l.onFunctionChanged(functionId, zone, value));
    }

    public void onObservedHudDisplayMode(int mode, String label) {
        hudDisplayMode = mode;
        for (Listener l : listeners) safe(() -> l.onHudDisplayModeChanged(mode, label));
    }

    public static void safe(Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            AppLog.exception(TAG, "Listener failed", t);
        }
    }

    public void setFunctionValue(int functionId, int zone, int value) {
        setFunctionValueWithResult(functionId, zone, value);
    }

    /**
     * False when the car is not connected, refuses the value, or the call throws.
     */
    public boolean setFunctionValueWithResult(int functionId, int zone, int value) {
        ICarFunction f = carFunction != null ? carFunction : CarServiceManager.getInstance(appContext).getCarFunction();
        if (f == null) {
            AppLog.warn(TAG, "setFunctionValue skipped, car not connected: id=" + functionId);
            return false;
        }
        try {
            boolean result = f.setFunctionValue(functionId, zone, value);
            AppLog.info(TAG, "setFunctionValue id=" + functionId + ", zone=" + zone + ", value=" + value + ", result=" + result);
            return result;
        } catch (Throwable t) {
            AppLog.exception(TAG, "setFunctionValue failed: id=" + functionId, t);
            return false;
        }
    }

    public float getSpeed() {
        return speed;
    }

    /** -1 until the car reports it. */
    public float getRpm() {
        return rpm;
    }

    public float getFuel() {
        return fuel;
    }

    public float getFuelPercent() {
        return fuelPercent;
    }

    public float getRange() {
        return range;
    }

    public float getTempIndoor() {
        return tempIndoor;
    }

    public float getTempOutdoor() {
        return tempOutdoor;
    }

    public float getOdometer() {
        return odometer;
    }

    /** L/100km; -1 until the car reports it. */
    public float getInstantFuelCarSignal() {
        return instantFuel;
    }

    /** -1 until the car reports it. */
    public int getEvRangeValue() {
        return evRange;
    }

    /** -1 until the car reports it. */
    public int getEvBatteryPercent() {
        return evBattery;
    }

    /** -999 until the car reports it. */
    public int getGear() {
        return gear;
    }

    public int getIgnition() {
        return ignition;
    }

    public boolean isHighBeamOn() {
        return highBeam;
    }

    public boolean isAutoHoldOn() {
        return autoHold;
    }

    public int getDriveModeCarSignalValue() {
        return driveMode;
    }

    public String getDriveModeCarSignalLabel() {
        return e_2.driveModeName(driveMode);
    }

    public int getHudDisplayMode() {
        return hudDisplayMode;
    }

    public int getDayNightMode() {
        return dayNight;
    }
}
