/*
 * Caches the charging state of an electrified vehicle and relays changes to registered listeners.
 * One shared instance comes from getInstance. init stores the three vehicle interfaces, checks
 * which charging functions are supported, registers itself as a watcher for five function IDs and
 * reads starting values for plug state, state of charge and charging switch. Value callbacks are
 * posted to the main thread as tasks, while support-status changes go straight to listeners.
 * release unregisters the watcher and clears listeners so init can run again.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ecarx.xui.adaptapi.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.hev.ICharging;
import com.ecarx.xui.adaptapi.car.hev.IHev;

import java.util.ArrayList;

import app.lorbeto.AppLog;

public class VehicleHevManager implements ICarFunction.IFunctionValueWatcher {

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so other
     * threads never see a half-built instance.
     */
    public static volatile VehicleHevManager instance;

    /**
     * Bound to the main looper, so every task posted from the value callbacks runs on the UI
     * thread, whichever thread the vehicle layer calls from.
     */
    public final Handler handler;

    /**
     * These stay null until init succeeds; every support check returns false or notavailable while
     * carFunction is null.
     */
    public IHev hevManager;
    public ICharging chargingManager;
    public ICarFunction carFunction;

    public volatile boolean initialized = false;

    /**
     * Guarded by synchronizing on the list itself in add, remove, release and the support-status
     * fan-out.
     */
    public final ArrayList<IChargingStateListener> listeners = new ArrayList<>();

    /**
     * Holds the raw plug-state value. Its starting value matches none of the values tested by
     * isCharging, isChargingCompleted and isPlugConnected, so all three report false before the
     * first read.
     */
    public int chargingPlugState = 255;

    public float chargingSoc = 0.0f;

    public int chargingSwitch = 0;

    public float chargingCurrent = 0.0f;

    public float chargingEstimatedTime = 0.0f;

    /**
     * A negative value means no target is set. setTargetSocThreshold replaces it and clears
     * targetSocReached, so a new target starts out unreached.
     */
    public float targetSocThreshold = -1.0f;
    public boolean targetSocReached = false;

    public VehicleHevManager(Context context) {
        context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance; only the first caller's context is used and later ones are ignored.
     */
    public static VehicleHevManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VehicleHevManager.class) {
                if (instance == null) {
                    instance = new VehicleHevManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Duplicates are ignored, so a listener added twice is still held once.
     */
    public void addChargingStateListener(IChargingStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                AppLog.debug("VehicleHevManager", "Listener added, total: " + listeners.size());
            }
        }
    }

    public float getChargingCurrent() {
        return chargingCurrent;
    }

    public float getChargingEstimatedTime() {
        return chargingEstimatedTime;
    }

    public ICharging getChargingManager() {
        return chargingManager;
    }

    public int getChargingPlugState() {
        return chargingPlugState;
    }

    public float getChargingSoc() {
        return chargingSoc;
    }

    public int getChargingSwitch() {
        return chargingSwitch;
    }

    /**
     * Returns notavailable both before init and when the query throws, so a caller can't tell an
     * unsupported function from a failed check.
     */
    public FunctionStatus getFunctionSupportStatus(int functionId) {
        if (carFunction == null) {
            return FunctionStatus.notavailable;
        }
        try {
            return carFunction.isFunctionSupported(functionId);
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to get function support status", e);
            return FunctionStatus.notavailable;
        }
    }

    public IHev getHevManager() {
        return hevManager;
    }

    /**
     * Only the first call with three non-null arguments takes effect. A call with any null
     * argument returns before setting anything and leaves the manager uninitialized, so a later
     * call can retry.
     */
    public void init(IHev hevM, ICharging chargingM, ICarFunction carFunc) {
        AppLog.info("VehicleHevManager", "init called");
        if (initialized) {
            AppLog.debug("VehicleHevManager", "Already initialized");
            return;
        }
        if (hevM == null || chargingM == null || carFunc == null) {
            AppLog.error("VehicleHevManager",
                "Init failed: null parameter (hev=" + hevM + ", charging=" + chargingM + ", carFunction=" + carFunc + ")");
            return;
        }

        this.hevManager = hevM;
        this.chargingManager = chargingM;
        this.carFunction = carFunc;

        // These checks must run after the fields are assigned, because each returns false while
        // carFunction is null.
        boolean chargingSupported = isChargingSupported();
        boolean plugStateSupported = isChargingPlugStateSupported();
        boolean socSupported = isChargingSocSupported();
        AppLog.info("VehicleHevManager",
            "Charging support status: charging=" + chargingSupported +
            ", plugState=" + plugStateSupported + ", soc=" + socSupported);

        // Only logged; watchers are still registered and initial values still read.
        if (!chargingSupported && !plugStateSupported) {
            AppLog.warn("VehicleHevManager", "Vehicle does not support charging functions (may be non-PHEV vehicle)");
        }

        AppLog.debug("VehicleHevManager", "Registering function watchers");
        try {
            // Charging-related adapt-API function IDs
            int[] functionIds = {
                605225472,
                605028864,
                605028608,
                605029888,
                605291264
            };
            // One call registers all five IDs. If it throws, the failure is logged and init still
            // reads values and marks itself initialized.
            carFunction.registerFunctionValueWatcher(functionIds, this);
            AppLog.info("VehicleHevManager", "Function watchers registered");
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to register function watchers", e);
        }

        AppLog.debug("VehicleHevManager", "Fetching initial values");
        // All three reads share one try. If the plug-state read throws, SOC and switch keep their
        // defaults; if the SOC read throws, plug state has already been updated.
        try {
            chargingPlugState = carFunction.getFunctionValue(605225472);
            AppLog.info("VehicleHevManager", "Initial charging plug state: " + chargingPlugState);

            // SOC is read with the float getter, while plug state and switch use the integer
            // getter.
            chargingSoc = carFunction.getCustomizeFunctionValue(605028864);
            AppLog.info("VehicleHevManager", "Initial charging SOC: " + chargingSoc);

            chargingSwitch = carFunction.getFunctionValue(605028608);
            AppLog.info("VehicleHevManager", "Initial charging switch: " + chargingSwitch);
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to fetch initial values", e);
        }

        // Set only at the end, after every field has been assigned, whether or not the watcher
        // registration or reads failed.
        initialized = true;
        AppLog.info("VehicleHevManager", "init completed successfully");
    }

    /**
     * Two plug-state values count as charging. Both are also in the connected set of
     * isPlugConnected, so charging implies connected.
     */
    public boolean isCharging() {
        return chargingPlugState == 605225474 ||
               chargingPlugState == 605225489;
    }

    /**
     * This value is also one of the five in the connected set of isPlugConnected.
     */
    public boolean isChargingCompleted() {
        return chargingPlugState == 605225475;
    }

    public boolean isChargingPlugStateSupported() {
        if (carFunction == null) {
            return false;
        }
        try {
            return carFunction.isFunctionSupported(605225472) == FunctionStatus.active;
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to check plug state support", e);
            return false;
        }
    }

    public boolean isChargingSocSupported() {
        if (carFunction == null) {
            return false;
        }
        try {
            return carFunction.isFunctionSupported(605028864) == FunctionStatus.active;
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to check SOC support", e);
            return false;
        }
    }

    public boolean isChargingSupported() {
        if (carFunction == null) {
            return false;
        }
        try {
            return carFunction.isFunctionSupported(605028608) == FunctionStatus.active;
        } catch (Exception e) {
            AppLog.exception("VehicleHevManager", "Failed to check charging support", e);
            return false;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Five values count as connected: the two charging values, the completed value and two more.
     */
    public boolean isPlugConnected() {
        return chargingPlugState == 605225481 ||
               chargingPlugState == 605225474 ||
               chargingPlugState == 605225475 ||
               chargingPlugState == 605225480 ||
               chargingPlugState == 605225489;
    }

    /**
     * The value is handed to a task posted on the main-thread handler rather than processed on the
     * calling thread.
     */
    @Override
    public void onCustomizeFunctionValueChanged(int functionId, int zone, float value) {
        handler.post(new ChargingStateDispatcher(this, functionId, zone, value));
    }

    @Override
    public void onFunctionChanged(int functionId) {
        AppLog.debug("VehicleHevManager", "onFunctionChanged: " + functionId);
    }

    /**
     * Integer values take the same route as float values, through a different task type posted to
     * the main-thread handler.
     */
    @Override
    public void onFunctionValueChanged(int functionId, int zone, int value) {
        handler.post(new VehicleHevEventTask(this, functionId, zone, value));
    }

    @Override
    public void onSupportedFunctionStatusChanged(int functionId, int zone, FunctionStatus status) {
        AppLog.debug("VehicleHevManager", "onSupportedFunctionStatusChanged: function=" + functionId + ", status=" + status);

        // Listeners are called on the callback's own thread while the list lock is held; an
        // exception from one listener is logged and the rest are still notified.
        synchronized (listeners) {
            for (IChargingStateListener listener : listeners) {
                try {
                    listener.onFunctionSupportedStatusChanged(functionId, status);
                } catch (Exception e) {
                    AppLog.exception("VehicleHevManager", "Error notifying listener", e);
                }
            }
        }
    }

    @Override
    public void onSupportedFunctionValueChanged(int functionId, int[] value) {
        AppLog.debug("VehicleHevManager", "onSupportedFunctionValueChanged: " + functionId);
    }

    /**
     * Can run before init; unregistering is skipped while carFunction is null. The interface
     * references are kept, but initialized goes false, so a later init replaces them.
     */
    public void release() {
        AppLog.info("VehicleHevManager", "release called");

        if (carFunction != null) {
            try {
                carFunction.unregisterFunctionValueWatcher(this);
                AppLog.debug("VehicleHevManager", "Function watchers unregistered");
            } catch (Exception e) {
                AppLog.exception("VehicleHevManager", "Error unregistering watchers", e);
            }
        }

        synchronized (listeners) {
            listeners.clear();
        }

        initialized = false;
        AppLog.info("VehicleHevManager", "release completed");
    }

    public void removeChargingStateListener(IChargingStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            AppLog.debug("VehicleHevManager", "Listener removed, remaining: " + listeners.size());
        }
    }

    /**
     * Clearing the reached flag lets the new threshold be reached afresh, even if an earlier one
     * already was.
     */
    public void setTargetSocThreshold(float threshold) {
        this.targetSocThreshold = threshold;
        this.targetSocReached = false;
        AppLog.info("VehicleHevManager", "Target SOC threshold set to: " + threshold);
    }

    /**
     * Every method has an empty default, so an implementation overrides only the events it needs.
     */
    public interface IChargingStateListener {
        default void onChargingPlugStateChanged(int state) {}
        default void onChargingSocChanged(float soc) {}
        default void onChargingStarted() {}
        default void onChargingStopped(int reason) {}
        default void onChargingEstimatedTimeChanged(float minutes) {}
        default void onChargingCurrentChanged(float current) {}
        default void onFunctionSupportedStatusChanged(int functionId, FunctionStatus status) {}
        default void onTargetSocReached(float targetSoc) {}
    }
}
