package cn.velmetra.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;

import app.lorbeto.AppLog;

/**
 * Manager for handling status query requests via broadcasts.
 * Listens for status request broadcasts and sends current states back.
 */
public class StatusQueryManager {
    private static final String TAG = "StatusQueryManager";

    public static StatusQueryManager instance;

    public Context appContext;
    public boolean initialized = false;

    // BroadcastReceiver for status requests
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two request actions from the filter registered in init arrive here, so any
            // other action is ignored.
            if ("cn.velmetra.ACTION_REQUEST_ONEOS_STATUS".equals(action)) {
                handleOneOSStatusRequest();
            } else if ("cn.velmetra.ACTION_REQUEST_DAY_NIGHT_STATUS".equals(action)) {
                handleDayNightStatusRequest();
            }
        }
    };

    /**
     * Get the singleton instance.
     */
    public static synchronized StatusQueryManager getInstance() {
        // Lazily creates one shared instance, so only one receiver is ever registered through it.
        if (instance == null) {
            instance = new StatusQueryManager();
        }
        return instance;
    }

    /**
     * Initialize the status query manager.
     * Registers BroadcastReceiver to listen for status requests.
     */
    public void init(Context context) {
        // Repeated calls are no-ops, which keeps the receiver from being registered twice.
        if (initialized) {
            AppLog.i(TAG, "StatusQueryManager already initialized");
            return;
        }

        // The application context outlives the caller, and destroy() must unregister on this same
        // context.
        this.appContext = context.getApplicationContext();

        try {
            // Register receiver for status requests
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.velmetra.ACTION_REQUEST_ONEOS_STATUS");
            filter.addAction("cn.velmetra.ACTION_REQUEST_DAY_NIGHT_STATUS");
            appContext.registerReceiver(statusReceiver, filter);

            // Set only after registration succeeds, so a failed init can be retried.
            initialized = true;
            AppLog.i(TAG, "StatusQueryManager initialized, receiver registered");

        } catch (Throwable e) {
            AppLog.e(TAG, "Failed to initialize StatusQueryManager", e);
        }
    }

    /**
     * Handle OneOS status request.
     * Queries current OneOS connection state and broadcasts it.
     */
    private void handleOneOSStatusRequest() {
        // Throwable is caught so a failing manager call never escapes onReceive.
        try {
            // Get OneOS connection state from KeyHandlerManager
            boolean isConnected = KeyHandlerManager.getInstance(appContext).isMediaKeyListenerActive();

            // Broadcast the connection status
            KeyHandlerManager.getInstance(appContext).broadcastOneOSStatus(isConnected);
            
            // Also broadcast the current audio source listener status
            GeelyOneOsAudioSourceManager.getInstance().broadcastSourceListenerStatus(appContext);

            AppLog.d(TAG, "Handled OneOS status request: connected=" + isConnected);
        } catch (Throwable e) {
            AppLog.e(TAG, "Failed to handle OneOS status request", e);
        }
    }

    /**
     * Handle day/night mode status request.
     * Queries current day/night mode from the car function and broadcasts it.
     */
    private void handleDayNightStatusRequest() {
        try {
            // Get day/night mode from the car function
            ICarFunction carFunction = CarServiceManager.getInstance(appContext).getCarFunction();

            if (carFunction != null) {
                // The read value goes into the "mode" extra unchanged.
                int nightMode = carFunction.getFunctionValue(
                        VehicleSensorManager.FUNC_DAY_NIGHT,
                        Integer.MIN_VALUE);

                // Broadcast the day/night mode status
                Intent dayNightIntent = new Intent("cn.velmetra.ACTION_DAY_NIGHT_STATUS");
                dayNightIntent.putExtra("mode", nightMode);
                appContext.sendBroadcast(dayNightIntent);

                AppLog.d(TAG, "Broadcasting day/night mode: " + nightMode);
            } else {
                // No reply broadcast is sent in this case, so requesters get no answer.
                AppLog.w(TAG, "CarFunction not available, cannot read day/night mode");
            }
        } catch (Throwable e) {
            AppLog.e(TAG, "Failed to handle day/night status request", e);
        }
    }

    /**
     * Destroy the manager and cleanup resources.
     */
    public void destroy() {
        if (!initialized) {
            return;
        }

        try {
            // Unregister receiver
            appContext.unregisterReceiver(statusReceiver);
            AppLog.i(TAG, "StatusQueryManager destroyed, receiver unregistered");
        } catch (Throwable e) {
            AppLog.e(TAG, "Failed to unregister receiver", e);
        }

        // The state is reset even when unregistering throws, so a later init() registers again.
        initialized = false;
        appContext = null;
    }

    /**
     * Check if the manager is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
