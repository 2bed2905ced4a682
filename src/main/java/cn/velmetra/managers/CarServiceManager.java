package cn.velmetra.managers;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;

import com.ecarx.xui.adaptapi.car.Car;
import com.ecarx.xui.adaptapi.car.ICar;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.hev.ICharging;
import com.ecarx.xui.adaptapi.car.hev.IHev;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

import java.util.concurrent.CopyOnWriteArrayList;

import app.lorbeto.AppLog;
import cn.velmetra.managers.hud.HudDisplayModeController;
import cn.velmetra.managers.scene.SceneAutomationManager;
import ecarx.car.IECarXCar;

/**
 * Connects to the car through the ECARX adapt API (Car.create) and the ECARX car service
 * ("ecarx.car"), gathers the car managers in CarServiceConnectTask and hands them to the parts
 * that wait for the car: HudDisplayModeController, VehicleHevManager and the registered
 * listeners. A failed attempt is retried up to MAX_RETRIES times, RETRY_DELAY_MS apart.
 */
public class CarServiceManager {
    private static final String TAG = "CarServiceManager";
    public static final int MAX_RETRIES = 5;
    public static final long RETRY_DELAY_MS = 2000;

    public interface ICarServiceListener {
        void onCarServiceReady();

        default void onCarServiceReady(String details) {
        }
    }

    /**
     * Milliseconds spent in each step of onConnected; toString is the details text the listeners
     * get.
     */
    public static final class CarServiceTiming {
        public long functionMs;
        public long sensorCastMs;
        public long sensorManagerMs;
        public long hevManagerMs;
        public long notifyMs;
        public long totalMs;

        @Override
        public String toString() {
            return "function=" + functionMs + "ms, sensorCast=" + sensorCastMs
                    + "ms, sensorManager=" + sensorManagerMs + "ms, hevManager=" + hevManagerMs
                    + "ms, total=" + totalMs + "ms";
        }
    }

    public static volatile CarServiceManager instance;

    public final Context appContext;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<ICarServiceListener> listeners = new CopyOnWriteArrayList<>();

    public volatile ICar car;
    public volatile ICarFunction carFunction;
    public volatile ISensor sensor;
    public volatile IHev hevManager;
    public volatile IECarXCar ecarxService;
    public volatile boolean connected = false;
    public volatile boolean connecting = false;
    public int retryCount = 0;

    public final IBinder.DeathRecipient serviceDeath = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            handler.post(() -> onCarServiceDisconnected());
        }
    };

    public CarServiceManager(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static CarServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CarServiceManager.class) {
                if (instance == null) {
                    instance = new CarServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Creates the car and posts onConnected (CarServiceConnectTask kind 1). Does nothing while
     * connected or while a created car waits for onConnected.
     */
    public synchronized void init() {
        if (connected) {
            AppLog.debug(TAG, "init skipped, already connected");
            return;
        }
        if (connecting && car != null) {
            AppLog.debug(TAG, "init skipped, connection on its way");
            return;
        }
        connecting = true;
        AppLog.info(TAG, "Car service init, attempt " + (retryCount + 1));
        ICar created = null;
        try {
            created = Car.create(appContext);
        } catch (Throwable t) {
            AppLog.error(TAG, "Car.create failed: " + t.getMessage());
        }
        if (created == null) {
            AppLog.warn(TAG, "Car.create returned no car");
            scheduleRetry();
            return;
        }
        car = created;
        ecarxService = connectECarXService();
        handler.post(new CarServiceConnectTask(this, 1));
    }

    /**
     * The ECARX car service binder, or null when the head unit has none. Only the HUD display mode
     * needs it, so a missing service does not fail the connection.
     */
    public IECarXCar connectECarXService() {
        try {
            IBinder binder = ServiceManager.getService(IECarXCar.SERVICE_NAME);
            if (binder == null) {
                AppLog.warn(TAG, "ecarx.car service not found");
                return null;
            }
            try {
                binder.linkToDeath(serviceDeath, 0);
            } catch (Throwable t) {
                AppLog.warn(TAG, "linkToDeath failed: " + t.getMessage());
            }
            return IECarXCar.Stub.asInterface(binder);
        } catch (Throwable t) {
            AppLog.warn(TAG, "ecarx.car service lookup failed: " + t.getMessage());
            return null;
        }
    }

    public void scheduleRetry() {
        // The failed car is dropped, so the retry's init creates a new one.
        car = null;
        if (retryCount < MAX_RETRIES) {
            handler.postDelayed(new CarServiceConnectTask(this, 0), RETRY_DELAY_MS);
        } else {
            connecting = false;
            AppLog.error(TAG, "Car service init failed after " + MAX_RETRIES + " retries, giving up");
        }
    }

    /**
     * Hands the car to the parts that wait for it, then tells the listeners. The HUD display mode
     * controller goes first, so listeners find it ready.
     */
    public void notifyListeners(String details) {
        retryCount = 0;
        try {
            if (ecarxService != null) {
                HudDisplayModeController.getInstance(appContext).onCarServiceConnected(ecarxService);
            }
        } catch (Throwable t) {
            AppLog.exception(TAG, "HudDisplayModeController connect failed", t);
        }
        try {
            IHev hev = hevManager;
            ICharging charging = hev instanceof ICharging ? (ICharging) hev : null;
            if (hev != null && carFunction != null) {
                VehicleHevManager.getInstance(appContext).init(hev, charging, carFunction);
            }
        } catch (Throwable t) {
            AppLog.exception(TAG, "VehicleHevManager init failed", t);
        }
        for (ICarServiceListener listener : listeners) {
            notifyListener(listener, details);
        }
    }

    public void notifyListener(ICarServiceListener listener, String details) {
        try {
            listener.onCarServiceReady();
            listener.onCarServiceReady(details);
        } catch (Throwable t) {
            AppLog.exception(TAG, "Car service listener failed", t);
        }
    }

    /**
     * The car service went away: the managers are dropped, the waiting parts told, and the
     * connection is tried again.
     */
    public void onCarServiceDisconnected() {
        AppLog.warn(TAG, "Car service disconnected");
        connected = false;
        connecting = false;
        car = null;
        carFunction = null;
        sensor = null;
        hevManager = null;
        ecarxService = null;
        try {
            HudDisplayModeController.getInstance(appContext).onCarServiceDisconnected();
            SceneAutomationManager.getInstance(appContext).onCarPropertyServiceDisconnected();
            VehicleHevManager.getInstance(appContext).release();
        } catch (Throwable t) {
            AppLog.exception(TAG, "Disconnect hand-off failed", t);
        }
        retryCount = 0;
        scheduleRetry();
    }

    /**
     * A listener added after the connection is told at once.
     */
    public void registerListener(ICarServiceListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (connected) {
            notifyListener(listener, "already connected");
        }
    }

    public void unregisterListener(ICarServiceListener listener) {
        listeners.remove(listener);
    }

    public boolean isInitialized() {
        return connected;
    }

    public ICar getCar() {
        return car;
    }

    public ICarFunction getCarFunction() {
        return carFunction;
    }

    public ISensor getSensor() {
        return sensor;
    }

    public IHev getHevManager() {
        return hevManager;
    }

    public IECarXCar getECarXService() {
        return ecarxService;
    }
}
