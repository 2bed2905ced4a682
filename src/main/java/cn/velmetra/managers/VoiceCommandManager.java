/*
 * Registers voice hotwords with an in-vehicle voice service and runs a mapped action when one is
 * spoken. init fills the action table and binds to the service; on connection a worker thread is
 * started with the returned binder. The static helpers take the manager, use its serviceManager
 * and serviceBinder, and talk to the middleware interface through hand-built Parcel transactions
 * with codes 19, 21 and 22. When the service calls back through the wake-up Binder with an action
 * string, the matching Runnable from the table is posted to the main thread. destroy unregisters,
 * unbinds and resets every field so init can run again.
 */
package cn.velmetra.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.jallaza.lib.oneosapi.IServiceManager;

import java.util.LinkedHashMap;

import app.logging.LogHelper;
import app.lorbeto.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceCommandManager {

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance.
     */
    public static volatile VoiceCommandManager instance;

    public final Context context;
    public final Handler handler;

    /**
     * Maps action strings received from the service to the work to run. Insertion order is kept,
     * so the logged key set lists actions in the order they were registered.
     */
    public final LinkedHashMap<String, Runnable> commands = new LinkedHashMap<>();

    /**
     * Both are cleared on disconnect and on destroy. The static helpers dereference serviceManager
     * without a null check, so they must run only while it is set.
     */
    public IServiceManager serviceManager;
    public IBinder serviceBinder;

    /**
     * Set at the start of init, before the bind result is known, so a failed bind still blocks a
     * second init until destroy resets it.
     */
    public boolean initialized = false;
    public boolean serviceBound = false;

    private static final String TAG = "VoiceCommandManager";

    /**
     * A hand-written stub that answers the descriptor query and transaction 1 itself; any other
     * code goes to the default Binder handling.
     */
    public final Binder wakeUpListener = new Binder() {
        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.jallaza.lib.oneosapi.vr.IOnWakeUpTriggeredListener");
                return true;
            } else if (code == 1) {
                // enforceInterface throws if the caller's interface token doesn't match, before
                // any argument is read.
                data.enforceInterface("com.jallaza.lib.oneosapi.vr.IOnWakeUpTriggeredListener");
                String action = data.readString();
                String payload = data.readString();
                AppLog.info(TAG, "onTransact wakeup triggered, action=" + action + ", payload=" + payload);
                AppLog.info(TAG, "Voice triggered action=" + action + ", payload=" + payload);

                boolean result = false;
                // An empty or unknown action leaves result false, and that false is what the
                // caller gets back as the response value.
                if (!TextUtils.isEmpty(action)) {
                    Runnable cmd = commands.get(action);
                    if (cmd != null) {
                        // The command runs on the main thread through a posted task, not on the
                        // binder thread that delivered the call.
                        handler.post(new UiActionTask(cmd, 12, action));
                        result = true;
                    }
                }

                // Reply layout: the no-exception header, then either 1 followed by the parcelled
                // response object or 0 for a null response.
                reply.writeNoException();
                try {
                    // The response class and its methods are looked up by reflection, so if any of
                    // them is missing the reply falls back to the null marker.
                    Class<?> cls = Class.forName("com.jallaza.lib.oneosapi.vr.ControlResponse");
                    Object obj = cls.getMethod("response", boolean.class).invoke(null, result);
                    reply.writeInt(1); // Return non-null
                    cls.getMethod("writeToParcel", Parcel.class, int.class).invoke(obj, reply, 1);
                } catch (Throwable e) {
                    reply.writeInt(0); // Return null on failure
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.info(TAG, "OneOSApiService connected");
            // Setup runs on its own named thread with the connected binder, so it stays off the
            // main thread that delivers this callback.
            new Thread(new UiActionTask(VoiceCommandManager.this, 1, service), "VoiceCmd-Init").start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.warn(TAG, "OneOSApiService disconnected");
            // Only the references are dropped; serviceBound stays true, so destroy will still
            // unbind.
            serviceManager = null;
            serviceBinder = null;
        }
    };

    /**
     * attachInterface makes queryLocalInterface on the wake-up Binder return the
     * VoiceCommandBinder, so in-process callers skip onTransact.
     */
    public VoiceCommandManager(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        wakeUpListener.attachInterface(new VoiceCommandBinder(this), "com.jallaza.lib.oneosapi.vr.IOnWakeUpTriggeredListener");
    }

    public static VoiceCommandManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceCommandManager.class) {
                if (instance == null) {
                    instance = new VoiceCommandManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each step stands alone. Transaction 22 with the package name runs only while a binder is
     * held, and unbind only after a successful bind. Failures are logged without stopping the
     * reset that follows.
     */
    public void destroy() {
        AppLog.info(TAG, "Destroying VoiceCommandManager..., initialized=" + initialized + ", serviceBound=" + serviceBound);
        if (serviceBinder != null) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.jallaza.lib.oneosapi.vr.IVrMiddlewareService");
                data.writeString(context.getPackageName());
                serviceBinder.transact(22, data, reply, 0);
                // readException rethrows an error reported by the remote side, so remote failures
                // reach the same warning as transport failures.
                reply.readException();
            } catch (Throwable e) {
                AppLog.warn(TAG, "Failed to unregister wakeup listener: " + e.getMessage());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
        if (serviceBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Throwable t) {
                LogHelper.logThrowable(t, new StringBuilder("unbind OneOSApiService failed: "), TAG);
            }
        }
        serviceBound = false;
        serviceManager = null;
        serviceBinder = null;
        // Clearing the table means a later init must repopulate it through
        // registerDefaultCommands.
        commands.clear();
        initialized = false;
        AppLog.info(TAG, "VoiceCommandManager destroyed");
    }

    public void init() {
        if (initialized) {
            AppLog.debug(TAG, "Already initialized");
            return;
        }

        // Marked before binding, so a re-entrant or repeated call during a bind attempt returns
        // early.
        initialized = true;
        AppLog.info(TAG, "Initializing OneOS VoiceCommandManager...");
        registerDefaultCommands();

        try {
            Intent intent = new Intent();
            intent.setClassName("com.jallaza.service.oneosapi", "com.jallaza.service.oneosapi.OneOSApiService");
            // BIND_AUTO_CREATE starts the service if needed; a false result means no connection
            // callback will come.
            serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!serviceBound) {
                AppLog.error(TAG, "bind OneOSApiService failed");
            }
        } catch (Throwable t) {
            AppLog.exception(TAG, "bind OneOSApiService exception", t);
        }
    }

    /**
     * Diagnostic only: logs whether service type 2 exists and its descriptor, and logs every error
     * rather than throwing.
     */
    public static void probeService(VoiceCommandManager manager) {
        try {
            IBinder binder = manager.serviceManager.getService(2);
            if (binder == null) {
                AppLog.info(TAG, "probe getService(2) => null");
                return;
            }
            String descriptor;
            try {
                descriptor = binder.getInterfaceDescriptor();
            } catch (Throwable t) {
                descriptor = "unknown(" + t.getClass().getSimpleName() + ")";
            }
            AppLog.info(TAG, "probe getService(2) => binder, descriptor=" + descriptor);
        } catch (Throwable t) {
            AppLog.exception(TAG, "probe getService(2) failed", t);
        }
    }

    /**
     * Clears first, so running this again leaves exactly one entry.
     */
    public final void registerDefaultCommands() {
        commands.clear();
        commands.put("OPEN_SODA_MUSIC", new androidx.activity.d_2(12, this));
        AppLog.info(TAG, "Default commands registered, count=" + commands.size() + ", actions=" + commands.keySet());
    }

    /**
     * Tries type 2 first and accepts it only if its descriptor names the middleware interface.
     * Otherwise it scans types 0 to 30 in order and returns the first match, or null. Type 2 is
     * queried again during the scan.
     */
    public static IBinder findVrMiddlewareBinder(VoiceCommandManager manager) {
        try {
            IBinder preferred = manager.serviceManager.getService(2);
            if (preferred != null) {
                String descriptor;
                try {
                    descriptor = preferred.getInterfaceDescriptor();
                } catch (Throwable t) {
                    descriptor = null;
                }
                if ("com.jallaza.lib.oneosapi.vr.IVrMiddlewareService".equals(descriptor)) {
                    AppLog.info(TAG, "Using VR middleware over service type=2");
                    return preferred;
                }
                if ("com.jallaza.lib.oneosapi.vr.IVrService".equals(descriptor)) {
                    AppLog.warn(TAG, "Service type=2 is IVrService (dialogue API), not IVrMiddlewareService (hotword injection API)");
                } else {
                    AppLog.warn(TAG, "Service type=2 descriptor unsupported for hotword injection: " + descriptor);
                }
            }
        } catch (Throwable e) {
            AppLog.exception(TAG, "find binder getService(2) failed", e);
        }

        AppLog.info(TAG, "Scanning service types 0-30 for VR middleware...");
        for (int i = 0; i <= 30; i++) {
            try {
                IBinder binder = manager.serviceManager.getService(i);
                if (binder != null) {
                    String descriptor;
                    try {
                        descriptor = binder.getInterfaceDescriptor();
                    } catch (Throwable t) {
                        // Services whose descriptor can't be read are skipped silently
                        continue;
                    }
                    AppLog.info(TAG, "Service type=" + i + " descriptor=" + descriptor);
                    if ("com.jallaza.lib.oneosapi.vr.IVrMiddlewareService".equals(descriptor)) {
                        AppLog.info(TAG, "Found VR middleware at service type=" + i);
                        return binder;
                    }
                }
            } catch (Throwable e) {
                // A failure at one index is logged at debug level and the scan moves to the next
                // index.
                AppLog.debug(TAG, "getService(" + i + ") failed: " + e.getMessage());
            }
        }
        AppLog.warn(TAG, "VR middleware not found in service types 0-30");
        return null;
    }

    /**
     * The caller must catch RemoteException from transact or readException; both parcels are
     * recycled either way. serviceBinder is used without a null check.
     */
    public static void registerWakeUpListener(VoiceCommandManager manager) throws RemoteException {
        Context context = manager.context;
        AppLog.info(TAG, "Registering wakeup listener, pkg=" + context.getPackageName());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.jallaza.lib.oneosapi.vr.IVrMiddlewareService");
            data.writeString(context.getPackageName());
            data.writeStrongBinder(manager.wakeUpListener);
            // A false transact result is only logged; success is judged by readException not
            // throwing.
            boolean transactRet = manager.serviceBinder.transact(21, data, reply, 0);
            reply.readException();
            AppLog.info(TAG, "Wakeup listener registered, transactResult=" + transactRet);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Builds three hotword phrases, each mapped to the one action registerDefaultCommands adds,
     * under an "app" category, then adds a "scene" key set to the package name.
     */
    public static void pushHotWords(VoiceCommandManager manager) throws JSONException {
        AppLog.info(TAG, "Pushing hotwords start...");
        JSONObject hotWords = new JSONObject();
        JSONArray wordsList = new JSONArray();
        JSONObject category = new JSONObject();
        JSONArray segmentWords = new JSONArray();

        segmentWords.put(new JSONObject()
            .put("action", "OPEN_SODA_MUSIC")
            .put("origin", "打开汽水音乐")
            .put("segment", new JSONArray().put("打开汽水音乐")));

        segmentWords.put(new JSONObject()
            .put("action", "OPEN_SODA_MUSIC")
            .put("origin", "启动汽水音乐")
            .put("segment", new JSONArray().put("启动汽水音乐")));

        segmentWords.put(new JSONObject()
            .put("action", "OPEN_SODA_MUSIC")
            .put("origin", "汽水音乐")
            .put("segment", new JSONArray().put("汽水音乐")));

        category.put("app", segmentWords);
        wordsList.put(category);
        hotWords.put("hotWords", wordsList);

        // Parsing the serialized text yields a separate object, and the scene key is added to that
        // copy.
        JSONObject payload = new JSONObject(hotWords.toString());
        Context context = manager.context;
        String scopedPayload = payload.put("scene", context.getPackageName()).toString();

        // The payload is built even without a binder; this check only skips the transaction.
        if (manager.serviceBinder == null) {
            AppLog.error(TAG, "updateHotWords skipped, vr binder null, strategy=packageNameScene");
            return;
        }

        AppLog.info(TAG, "updateHotWords start, strategy=packageNameScene, payload=" + scopedPayload);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.jallaza.lib.oneosapi.vr.IVrMiddlewareService");
            data.writeString(context.getPackageName());
            data.writeString(scopedPayload);
            // Logged before readException, so the transact result shows up even when the remote
            // side reports an error.
            boolean updateRet = manager.serviceBinder.transact(19, data, reply, 0);
            AppLog.info(TAG, "updateHotWords transact result, strategy=packageNameScene, result=" + updateRet);
            reply.readException();
            AppLog.info(TAG, "updateHotWords success, strategy=packageNameScene");
        } catch (Throwable e) {
            AppLog.exception(TAG, "updateHotWords failed, strategy=packageNameScene", e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
