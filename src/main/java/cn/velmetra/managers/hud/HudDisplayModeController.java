/*
 * Keeps the HUD display layout mode in line with a target mode. A process-wide singleton holds the
 * target, which starts from the stored hud_current_mode config, and the last observed mode, which
 * comes from the active user profile or a pushed car signal; it also caches vendor car managers
 * that it resolves by reflection when first needed. When a valid observed mode differs from a
 * valid target, applyObservedMode runs a restore ModeSwitchTask on the main-looper handler, and
 * that task calls setModeInternal. setModeInternal tries four setter routes in a fixed order, and
 * after a success it posts a verify task 50 ms later that rereads the profile and retries once.
 * While the target is eligible, a watchdog rereads the profile every 3000 ms.
 * onCarServiceConnected must run before any set can succeed, and a disconnect drops the cached
 * managers and stops the watchdog.
 */
package cn.velmetra.managers.hud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.velmetra.managers.CarServiceManager;
import cn.velmetra.managers.ConfigManager;

import com.ecarx.xui.adaptapi.car.ICar;
import com.ecarx.xui.adaptapi.car.userprofile.IProfile;
import com.ecarx.xui.adaptapi.car.userprofile.IUserProfile;

import ecarx.car.IECarXCar;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;

import java.lang.reflect.Method;
import cn.velmetra.managers.VehicleSensorManager;

public final class HudDisplayModeController {
    private static final String TAG = "HudDisplayModeController";
    /**
     * Delay between watchdog runs; startWatchdog also waits this long before the first run.
     */
    private static final int WATCHDOG_INTERVAL_MS = 3000;

    /**
     * Called synchronously from updateObservedMode, on whichever thread applied the value, and
     * only when the observed mode actually changes.
     */
    public interface ObservedModeListener {
        void onObservedModeChanged(int observedMode, String observedModeLabel);
    }

    /**
     * Filled by getInstance and cleared by destroy, so a getInstance call after destroy builds a
     * fresh controller.
     */
    public static HudDisplayModeController instance;

    public final Context appContext;
    /**
     * Bound to the main looper, so the watchdog, restore tasks posted from other threads and the
     * post-set verify tasks all run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public IECarXCar carService;
    /**
     * -1 means no target; apart from the pinned value 1 on unsupported cars, only values that pass
     * HudLayouts.isValidLayoutIndex are stored here.
     */
    public int targetMode = -1;
    /**
     * Stays -1 until the first accepted value and is written only through updateObservedMode.
     */
    public int observedMode = -1;
    public ObservedModeListener observedModeListener;

    /**
     * Reflective objects cached after their first successful lookup and wiped by
     * clearCachedManagers on service connect, disconnect and destroy, so managers built from an
     * earlier carService are dropped through those calls.
     */
    public Object rawCar;
    public Object publicAttributeManager;
    public Object profiletransferManager;
    public Object vfhudManager;
    public Object carSignalManager;

    /**
     * Incremented for each set that asks for verification; a verify task acts only while its token
     * still equals this value, so when sets come within 50 ms of each other, only the newest is
     * verified.
     */
    public int requestToken = 0;
    /**
     * Stops watchdogTask from being queued twice; startWatchdog and stopWatchdog flip it, and the
     * task stops rescheduling once it is false.
     */
    public boolean watchdogRunning = false;

    /**
     * Reschedules itself every interval. If the target is no longer eligible it calls
     * stopWatchdog, but the postDelayed at the end still queues one more run, and that run returns
     * at the flag check without posting again.
     */
    public final Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            // This early return is the only path that ends the self-rescheduling loop.
            if (!watchdogRunning) return;
            if (!isWatchdogEligible(targetMode)) {
                stopWatchdog();
            } else {
                int desired = targetMode;
                if (HudLayouts.isValidLayoutIndex(desired)) {
                    // Reads the profile directly instead of trusting observedMode, so a change
                    // that the car signal missed is still caught; applyObservedMode then compares
                    // the value with the target and may schedule a restore.
                    int observedFromProfile = readObservedModeFromProfile("hud-display-mode-watchdog");
                    if (!HudLayouts.isValidLayoutIndex(observedFromProfile)) {
                        logDiag("[HudDisplayMode] watchdog skipped, observedInvalid=" + observedFromProfile + ", desired=" + desired);
                    } else {
                        applyObservedMode(observedFromProfile, "hud-display-mode-watchdog");
                    }
                }
            }
            handler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    /**
     * Keeps the application context so the singleton holds no Activity. On a supported car, the
     * stored hud_current_mode (default -1) goes through HudLayouts.rotateLayoutIndex and becomes
     * the target only if the result is a valid layout index; otherwise targetMode stays -1 until
     * setTargetMode is called.
     */
    public HudDisplayModeController(Context context) {
        appContext = context.getApplicationContext();
        if (HudLayouts.isSupportedCar(appContext)) {
            int configured = HudLayouts.rotateLayoutIndex(
                    ConfigManager.getInstance().getInt("hud_current_mode", -1));
            if (HudLayouts.isValidLayoutIndex(configured)) {
                targetMode = configured;
                logDiag("[HudDisplayMode] initial target loaded from HUD_CURRENT_MODE, value="
                        + configured + ", label=" + HudLayouts.layoutModeName(configured));
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create one controller; the context from the
     * first call is used, and later contexts are ignored.
     */
    public static synchronized HudDisplayModeController getInstance(Context context) {
        if (instance == null) {
            instance = new HudDisplayModeController(context);
        }
        return instance;
    }

    /**
     * Each line carries the [SignalDiag] prefix and the calling thread's name, which shows whether
     * a path ran on the main handler or on another thread.
     */
    public static void logDiag(String message) {
        AppLog.info(TAG, "[SignalDiag] " + message + " | thread=" + Thread.currentThread().getName());
    }

    /**
     * Synchronized like the lazy getters, so a reset cannot interleave with a lookup that is half
     * done.
     */
    public synchronized void clearCachedManagers() {
        rawCar = null;
        publicAttributeManager = null;
        profiletransferManager = null;
        vfhudManager = null;
        carSignalManager = null;
    }

    /**
     * Builds the ECarXCar wrapper by reflectively calling its static createCar(Context,
     * IECarXCar). A failure, or a null result, leaves rawCar null and is not cached, so the next
     * call tries again.
     */
    public synchronized Object getRawECarXCar() {
        if (rawCar != null) return rawCar;
        if (carService == null) {
            logDiag("getRawECarXCar skipped, ecarxServiceNull=true");
            return null;
        }
        try {
            Class<?> carClass = Class.forName("ecarx.car.ECarXCar");
            Object car = carClass
                    .getMethod("createCar", Context.class, IECarXCar.class)
                    .invoke(null, appContext, carService);
            rawCar = car;
            logDiag("getRawECarXCar success, carNull=" + (car == null));
            return car;
        } catch (Throwable error) {
            logDiag("getRawECarXCar failed, error=" + describeError(error));
            return null;
        }
    }

    /**
     * A null manager from getRawCarManager is stored as null, so later calls look it up again.
     */
    public synchronized Object getPublicAttributeManager() {
        if (publicAttributeManager != null) return publicAttributeManager;
        Object car = getRawECarXCar();
        if (car == null) return null;
        publicAttributeManager = getRawCarManager(car, "car_publicattribute");
        return publicAttributeManager;
    }

    /**
     * Tries getCarManager(String, IECarXCar) first and falls back to getCarManager(String) only
     * when the two-argument signature does not exist; any other failure, including an exception
     * thrown inside the two-argument call, is logged and returns null.
     */
    public Object getRawCarManager(Object car, String serviceName) {
        try {
            return car.getClass()
                    .getMethod("getCarManager", String.class, IECarXCar.class)
                    .invoke(car, serviceName, carService);
        } catch (NoSuchMethodException ignored) {
            try {
                return car.getClass()
                        .getMethod("getCarManager", String.class)
                        .invoke(car, serviceName);
            } catch (Throwable error) {
                logDiag("getRawCarManager failed, service=" + serviceName + ", error=" + describeError(error));
                return null;
            }
        } catch (Throwable error) {
            logDiag("getRawCarManager failed, service=" + serviceName + ", error=" + describeError(error));
            return null;
        }
    }

    /**
     * Returns null for a null owner or for any lookup or invocation failure, so chained calls such
     * as invokeNoArg(getPublicAttributeManager(), ...) never throw.
     */
    public static Object invokeNoArg(Object owner, String methodName) {
        if (owner == null) return null;
        try {
            Class<?> clazz = owner.getClass();
            Method method = clazz.getMethod(methodName);
            return method.invoke(owner);
        } catch (Throwable error) {
            logDiag("invokeNoArg failed, method=" + methodName + ", error=" + describeError(error));
            return null;
        }
    }

    /**
     * Unwraps one level of cause, which turns a reflective InvocationTargetException into the
     * exception the target method threw; a method that threw IllegalStateException("x") is
     * reported as IllegalStateException: x.
     */
    public static String describeError(Throwable error) {
        Throwable target = error.getCause() != null ? error.getCause() : error;
        String message = target.getMessage();
        return target.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Clears the cached managers because they belong to the previous service; the watchdog can
     * start only now, because isWatchdogEligible requires a non-null carService.
     */
    public void onCarServiceConnected(IECarXCar service) {
        carService = service;
        clearCachedManagers();
        if (isWatchdogEligible(targetMode)) {
            startWatchdog();
        }
    }

    /**
     * Stops the watchdog because no set can succeed without a service, and drops the managers tied
     * to the old one.
     */
    public void onCarServiceDisconnected() {
        carService = null;
        clearCachedManagers();
        stopWatchdog();
    }

    /**
     * Does nothing while the service is not connected, because eligibility needs carService;
     * onCarServiceConnected starts the watchdog later in that case.
     */
    public void onInitRequested() {
        if (isWatchdogEligible(targetMode)) {
            startWatchdog();
        }
    }

    /**
     * Mode values pushed by the car signal go through the same validation and restore path as
     * profile reads.
     */
    public void handleObservedModeSignal(int value) {
        applyObservedMode(value, "car_signal");
    }

    /**
     * On an unsupported car, observedMode is forced to 1 and nothing is restored. Otherwise a
     * valid value is recorded, and if a valid target differs, a restore for the target is run. For
     * example, with target 2 and signal value 0, both valid, updateObservedMode(0) notifies the
     * listener and then setModeInternal(2, "autoRestore", true) follows.
     */
    public void applyObservedMode(int value, String source) {
        if (!HudLayouts.isSupportedCar(appContext)) {
            updateObservedMode(1, "unsupported");
            logDiag("[HudDisplayMode] observed ignored, mode switch unsupported by carCode, raw=" + value);
            return;
        }
        if (!HudLayouts.isValidLayoutIndex(value)) {
            logDiag("[HudDisplayMode] ignored invalid value=" + value + ", source=" + source);
            return;
        }
        updateObservedMode(value, source);

        // targetMode is read once, so the checks and the scheduled task all use the same desired
        // value even if setTargetMode changes the field in the meantime.
        int desired = targetMode;
        if (HudLayouts.isValidLayoutIndex(desired) && value != desired) {
            logDiag("[HudDisplayMode] observed mismatch, switching immediately"
                    + ", observed=" + value
                    + ", observedLabel=" + HudLayouts.layoutModeName(value)
                    + ", desired=" + desired
                    + ", desiredLabel=" + HudLayouts.layoutModeName(desired));
            if (!HudLayouts.isSupportedCar(appContext)) {
                logDiag("[HudDisplayMode] restore skipped, mode switch unsupported by carCode"
                        + ", reason=autoRestore"
                        + ", observed=" + value
                        + ", desired=" + desired);
                return;
            }
            if (targetMode != desired) {
                logDiag("[HudDisplayMode] restore skipped stale desired"
                        + ", scheduled=" + desired
                        + ", current=" + targetMode
                        + ", reason=autoRestore");
                return;
            }
            logDiag("[HudDisplayMode] restore requested"
                    + ", reason=autoRestore"
                    + ", observed=" + value
                    + ", desired=" + desired);
            // The task checks targetMode against desired again when it runs, so a posted restore
            // that setTargetMode has overtaken is skipped.
            Runnable task = new ModeSwitchTask(this, desired, value);
            // Runs inline when already on the main looper and posts otherwise, so a restore always
            // calls setModeInternal on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                handler.post(task);
            }
        }
    }

    public int getObservedMode() {
        return observedMode;
    }

    public String getObservedModeLabel() {
        return HudLayouts.layoutModeName(observedMode);
    }

    public int getTargetMode() {
        return targetMode;
    }

    /**
     * Checks only that a service binder has been delivered; the managers can still fail to resolve
     * afterwards.
     */
    public boolean isCarServiceReadyForHudDisplayMode() {
        return carService != null;
    }

    public void setObservedModeListener(ObservedModeListener listener) {
        observedModeListener = listener;
    }

    /**
     * A repeated value returns early, so the log line and the listener fire only on a real change;
     * the listener is copied into a local so that a concurrent setObservedModeListener(null)
     * cannot clear it between the null check and the call.
     */
    public void updateObservedMode(int value, String source) {
        if (observedMode == value) return;
        observedMode = value;
        String label = HudLayouts.layoutModeName(value);
        logDiag("[HudDisplayMode] observed updated, value=" + value + ", label=" + label
                + ", source=" + source);
        ObservedModeListener listener = observedModeListener;
        if (listener != null) {
            listener.onObservedModeChanged(value, label);
        }
    }

    /**
     * Changes only the in-memory target and sends nothing to the car; a later mismatch check is
     * what restores it. Unsupported cars pin the target to 1, -1 clears it, and any other invalid
     * value is ignored and the old target is kept. A valid target starts the watchdog if eligible;
     * target 1, for example, stops it.
     */
    public void setTargetMode(int mode) {
        if (!HudLayouts.isSupportedCar(appContext)) {
            targetMode = 1;
            stopWatchdog();
            logDiag("[HudDisplayMode] target ignored, mode switch unsupported by carCode");
            return;
        }
        if (mode == -1) {
            targetMode = -1;
            stopWatchdog();
            logDiag("[HudDisplayMode] target cleared");
            return;
        }
        if (!HudLayouts.isValidLayoutIndex(mode)) {
            return;
        }
        targetMode = mode;
        if (isWatchdogEligible(mode)) {
            startWatchdog();
        } else {
            stopWatchdog();
        }
        logDiag("[HudDisplayMode] target updated in memory, value=" + mode
                + ", label=" + HudLayouts.layoutModeName(mode));
    }

    /**
     * On unsupported cars it reports success only for mode 1 and never contacts the car. It leaves
     * targetMode unchanged, so if a different valid target is set, a later mismatch check puts
     * that target back.
     */
    public boolean setHudDisplayMode(int mode) {
        if (!HudLayouts.isSupportedCar(appContext)) {
            logDiag("[HudDisplayMode] set skipped, mode switch unsupported by carCode, requested=" + mode);
            return mode == 1;
        }
        return setModeInternal(mode, "user", true);
    }

    /**
     * Follows CarServiceManager's ICar, not the carService field, to the current user profile. It
     * returns -1 if any step is null or throws; otherwise it returns the FUNC_HUD_DISPLAY_MODE
     * value from getProfileFuncValue, with Integer.MIN_VALUE as the default. Callers must check
     * the result with isValidLayoutIndex.
     */
    public int readObservedModeFromProfile(String source) {
        int hudDispMod = -1;
        try {
            CarServiceManager carServiceManager = CarServiceManager.getInstance(appContext);
            // This local ICar hides the carService field, which holds a different IECarXCar
            // object.
            ICar carService = carServiceManager.getCar();
            if (carService == null) {
                logDiag("[HudDisplayMode] userProfile read skipped, source=" + source + ", carNull=true");
            } else {
                IUserProfile userProfileManager = carService.getUserProfileManager();
                if (userProfileManager == null) {
                    logDiag("[HudDisplayMode] userProfile read skipped, source=" + source + ", userProfileNull=true");
                } else {
                    int currentId = userProfileManager.getCurrentId();
                    IProfile profileData = userProfileManager.getUserProfileData(currentId);
                    if (profileData == null) {
                        logDiag("[HudDisplayMode] userProfile read skipped, source=" + source
                                + ", profileDataNull=true, currentProfileId=" + currentId);
                    } else {
                        hudDispMod = profileData.getProfileFuncValue(
                                VehicleSensorManager.FUNC_HUD_DISPLAY_MODE, Integer.MIN_VALUE);
                        if (HudLayouts.isValidLayoutIndex(hudDispMod)) {
                            logDiag("[HudDisplayMode] observed from userProfile"
                                    + ", source=" + source
                                    + ", profileId=" + currentId
                                    + ", value=" + hudDispMod
                                    + ", label=" + HudLayouts.layoutModeName(hudDispMod));
                        } else {
                            logDiag("[HudDisplayMode] userProfile value invalid"
                                    + ", source=" + source
                                    + ", profileId=" + currentId
                                    + ", value=" + hudDispMod);
                        }
                    }
                }
            }
        } catch (Throwable error) {
            logDiag("[HudDisplayMode] userProfile read exception"
                    + ", source=" + source
                    + ", error=" + describeError(error));
        }

        // The observed mode is read from the user profile only.
        if (!HudLayouts.isValidLayoutIndex(hudDispMod)) {
            logDiag("[HudDisplayMode] observed read invalid (profile-only active read)"
                    + ", source=" + source
                    + ", value=" + hudDispMod);
        }
        return hudDispMod;
    }
    /**
     * Tries four routes in order and stops at the first success: profiletransfer
     * CB_HudDispModSetgReq, vfhud CB_HUD_DispModSet, car_signal setSIHudDispModSetgReq(int), and
     * finally setHudDispModSetgReq with a proto request built by reflection. An unsupported car,
     * an invalid mode or a missing service returns before any route is tried.
     */
    public boolean setModeInternal(int mode, String reason, boolean verifyAfterSet) {
        if (!HudLayouts.isSupportedCar(appContext)) {
            logDiag("[HudDisplayMode] internal set skipped, mode switch unsupported by carCode"
                    + ", requested=" + mode
                    + ", reason=" + reason);
            return mode == 1;
        }
        if (!HudLayouts.isValidLayoutIndex(mode)) {
            AppLog.warn(TAG, "Invalid HUD display mode: " + mode);
            return false;
        }
        if (!isCarServiceReadyForHudDisplayMode()) {
            logDiag("setHudDisplayMode deferred, car service not ready, mode=" + mode
                    + ", label=" + HudLayouts.layoutModeName(mode)
                    + ", reason=" + reason);
            return false;
        }
        // Each getter caches its manager in the controller's field while holding the controller
        // lock, so concurrent sets share one lookup; a null result is not cached and is tried
        // again on the next set.
        HudDisplayModeSetter.ManagerProvider managerProvider = new HudDisplayModeSetter.ManagerProvider() {
            @Override
            public Object getProfiletransferManager() {
                synchronized (HudDisplayModeController.this) {
                    if (profiletransferManager == null) {
                        profiletransferManager = invokeNoArg(
                                getPublicAttributeManager(),
                                "getECarXCarProfiletransferManager");
                    }
                    return profiletransferManager;
                }
            }

            @Override
            public Object getVfhudManager() {
                synchronized (HudDisplayModeController.this) {
                    if (vfhudManager == null) {
                        vfhudManager = invokeNoArg(
                                getPublicAttributeManager(),
                                "getECarXCarVfhudManager");
                    }
                    return vfhudManager;
                }
            }

            @Override
            public Object getCarSignalManager() {
                synchronized (HudDisplayModeController.this) {
                    if (carSignalManager == null) {
                        Object car = getRawECarXCar();
                        if (car == null) return null;
                        carSignalManager = getRawCarManager(car, "car_signal");
                    }
                    return carSignalManager;
                }
            }
        };
        HudDisplayModeSetter.AttemptLogger attemptLogger = new ControllerAttemptLogger(this);
        // Collects a "method: detail" entry for each failed route, and the joined text becomes the
        // detail of the final failure Result.
        StringBuilder failures = new StringBuilder();
        HudDisplayModeSetter.Result result;

        attemptLogger.log("try ECarXCarProfiletransferManager.CB_HudDispModSetgReq, mode=" + mode);
        HudDisplayModeSetter.InvocationResult profileResult = HudDisplayModeSetter.invokeSetter(
                mode,
                managerProvider.getProfiletransferManager(),
                "CB_HudDispModSetgReq"
        );
        attemptLogger.log("result ECarXCarProfiletransferManager.CB_HudDispModSetgReq"
                + ", success=" + profileResult.success
                + ", detail=" + profileResult.detail);
        if (profileResult.success) {
            result = new HudDisplayModeSetter.Result("profiletransfer", profileResult.detail, true);
        } else {
            HudDisplayModeSetter.appendDetail(failures, "profiletransfer", profileResult.detail);

            attemptLogger.log("try ECarXCarVfhudManager.CB_HUD_DispModSet, mode=" + mode);
            HudDisplayModeSetter.InvocationResult vfhudResult = HudDisplayModeSetter.invokeSetter(
                    mode,
                    managerProvider.getVfhudManager(),
                    "CB_HUD_DispModSet"
            );
            attemptLogger.log("result ECarXCarVfhudManager.CB_HUD_DispModSet"
                    + ", success=" + vfhudResult.success
                    + ", detail=" + vfhudResult.detail);
            if (vfhudResult.success) {
                result = new HudDisplayModeSetter.Result("vfhud", vfhudResult.detail, true);
            } else {
                HudDisplayModeSetter.appendDetail(failures, "vfhud", vfhudResult.detail);

                // Fetched once and shared by both car_signal routes, so a null manager fails both
                // of them with "manager null" without a second lookup.
                Object carSignalManager = managerProvider.getCarSignalManager();
                attemptLogger.log("try CarSignalManager.setSIHudDispModSetgReq, mode=" + mode);
                HudDisplayModeSetter.InvocationResult carSignalSimpleResult = HudDisplayModeSetter.invokeSetter(
                        mode,
                        carSignalManager,
                        "setSIHudDispModSetgReq"
                );
                attemptLogger.log("result CarSignalManager.setSIHudDispModSetgReq"
                        + ", success=" + carSignalSimpleResult.success
                        + ", detail=" + carSignalSimpleResult.detail);
                if (carSignalSimpleResult.success) {
                    result = new HudDisplayModeSetter.Result("carSignalInt", carSignalSimpleResult.detail, true);
                } else {
                    HudDisplayModeSetter.appendDetail(failures, "carSignalInt", carSignalSimpleResult.detail);

                    attemptLogger.log("try CarSignalManager.setHudDispModSetgReq, mode=" + mode);
                    HudDisplayModeSetter.InvocationResult carSignalProtoResult;
                    if (carSignalManager == null) {
                        carSignalProtoResult = HudDisplayModeSetter.InvocationResult.failure("manager null");
                    } else {
                        try {
                            // Loading the request class by name avoids a compile-time dependency
                            // on it; the mode field gets the requested mode and
                            // hudDispModSetgReqIdPen gets 0 before the call.
                            Class<?> protoClass = Class.forName(
                                    "vendor.ecarx.xma.pa.nano.VendorVehicleHalPAProto$ProtoHudDispModSetgReq");
                            Object request = protoClass.getConstructor().newInstance();
                            request.getClass().getField("hudDispModSetgReqHudDispModSetgReq").setInt(request, mode);
                            request.getClass().getField("hudDispModSetgReqIdPen").setInt(request, 0);
                            Method method = carSignalManager.getClass().getMethod("setHudDispModSetgReq", protoClass);
                            Object setResult = method.invoke(carSignalManager, request);
                            // Uses the same success rules as invokeSetter, so the proto route and
                            // the int routes judge return values alike.
                            if (HudDisplayModeSetter.isSuccessResult(setResult)) {
                                carSignalProtoResult = new HudDisplayModeSetter.InvocationResult(
                                        String.valueOf(setResult), true);
                            } else {
                                carSignalProtoResult = HudDisplayModeSetter.InvocationResult.failure(
                                        "returned " + setResult);
                            }
                        } catch (Throwable error) {
                            carSignalProtoResult = HudDisplayModeSetter.InvocationResult.failure(
                                    HudDisplayModeSetter.describeError(error));
                        }
                    }
                    attemptLogger.log("result CarSignalManager.setHudDispModSetgReq"
                            + ", success=" + carSignalProtoResult.success
                            + ", detail=" + carSignalProtoResult.detail);
                    if (carSignalProtoResult.success) {
                        result = new HudDisplayModeSetter.Result("carSignalProto", carSignalProtoResult.detail, true);
                    } else {
                        HudDisplayModeSetter.appendDetail(failures, "carSignalProto", carSignalProtoResult.detail);
                        result = new HudDisplayModeSetter.Result("none", failures.toString(), false);
                    }
                }
            }
        }
        String detail = result.detail;
        if (result.success) {
            logDiag("setHudDisplayMode request sent, mode=" + mode
                    + ", label=" + HudLayouts.layoutModeName(mode)
                    + ", reason=" + reason
                    + ", method=" + result.method
                    + ", detail=" + detail);
            if (verifyAfterSet && HudLayouts.isSupportedCar(appContext)) {
                // Each verified set takes a new token. For example, two sets 10 ms apart get
                // tokens 4 and 5; when the task holding 4 runs, it sees requestToken 5 and only
                // logs a skip.
                int token = ++requestToken;
                Runnable verifyTask = new ModeSwitchTask(this, token, mode, reason);
                handler.postDelayed(verifyTask, 50);
            }
            return true;
        }
        // Reached only after all four routes fail; detail then reads like "profiletransfer:
        // manager null; vfhud: method missing; ...".
        AppLog.warn(TAG, "Failed to set HUD display mode: " + mode + ", detail=" + detail);
        logDiag("setHudDisplayMode failed, mode=" + mode + ", detail=" + detail);
        return false;
    }

    /**
     * True only when not on an emulator, on a supported car, with a connected service and a valid
     * target other than 1; target 1 is never watched.
     */
    public boolean isWatchdogEligible(int targetMode) {
        return !HudLayouts.isEmulator()
                && HudLayouts.isSupportedCar(appContext)
                && isCarServiceReadyForHudDisplayMode()
                && HudLayouts.isValidLayoutIndex(targetMode)
                && targetMode != 1;
    }

    /**
     * Checks eligibility again so callers can call it without checking first; a running watchdog
     * is left alone, and callbacks are removed before posting so this path queues at most one
     * watchdogTask.
     */
    public void startWatchdog() {
        if (!isWatchdogEligible(targetMode)) {
            stopWatchdog();
            return;
        }
        if (watchdogRunning) return;
        watchdogRunning = true;
        handler.removeCallbacks(watchdogTask);
        handler.postDelayed(watchdogTask, WATCHDOG_INTERVAL_MS);
        logDiag("[HudDisplayMode] watchdog started, intervalMs=" + WATCHDOG_INTERVAL_MS);
    }

    /**
     * Does nothing if the watchdog is not running; otherwise clears the flag and removes any
     * queued run.
     */
    public void stopWatchdog() {
        if (!watchdogRunning) return;
        watchdogRunning = false;
        handler.removeCallbacks(watchdogTask);
        logDiag("[HudDisplayMode] watchdog stopped");
    }

    /**
     * Only a valid read reaches applyObservedMode, so an invalid read leaves observedMode
     * unchanged.
     */
    public void refreshObservedMode(String source) {
        int observed = readObservedModeFromProfile(source);
        if (HudLayouts.isValidLayoutIndex(observed)) {
            applyObservedMode(observed, source);
        }
    }

    /**
     * The second removeCallbacks is needed because stopWatchdog returns early when the flag is
     * already false, which would leave a queued run in place; clearing instance lets getInstance
     * build a new controller.
     */
    public void destroy() {
        stopWatchdog();
        handler.removeCallbacks(watchdogTask);
        observedModeListener = null;
        carService = null;
        clearCachedManagers();
        instance = null;
    }

}
