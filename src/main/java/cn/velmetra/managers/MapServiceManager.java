/*
 * Keeps a list of map services, which init fills with the GeelyMapService singleton after wiring
 * its context, main-thread handler, HUD manager and traffic-light controller, then starts and
 * activates it. switchMapSource sets the active flag of every listed service from a package name;
 * getActiveService and getCachedGuideInfo read from the first active one; calculateEta turns
 * remaining seconds into a clock time. destroy tears down each service, drops pending handler
 * messages and clears the singleton, after which getInstance(Context) builds and initialises a
 * fresh manager.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.velmetra.model.GuideInfo;

import app.lorbeto.AppLog;
import geely.map.GeelyMapService;
import geely.map.MapService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MapServiceManager {

    /**
     * Both static fields are volatile so the unlocked checks in getInstance see the writes made by
     * destroy.
     */
    public static volatile MapServiceManager instance;
    public static volatile boolean instanceDestroyed;

    public Context appContext;
    public final ArrayList<MapService> services;
    public Handler mainHandler;
    public boolean destroyed = false;

    /**
     * Creates and initialises a manager when none exists or the previous one was destroyed; the
     * check is repeated under the class lock so two racing callers build only one.
     */
    public static MapServiceManager getInstance(Context context) {
        if (instance == null || instanceDestroyed) {
            synchronized (MapServiceManager.class) {
                if (instance == null || instanceDestroyed) {
                    instanceDestroyed = false;
                    instance = new MapServiceManager(context);
                    instance.init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Never creates a manager; after destroy it returns null, so callers must handle that.
     */
    public static MapServiceManager getInstance() {
        if (instance != null && instanceDestroyed) {
            AppLog.warn("MapServiceManager", "getInstance: Manager has been destroyed");
        }
        return instance;
    }

    public MapServiceManager(Context context) {
        AppLog.debug("MapServiceManager", "Constructor called");
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.services = new ArrayList<>();
    }

    /**
     * Adds the service singleton to the list and fills only service fields that are still null, so
     * a handler, HUD manager or controller set earlier is kept, while the service context is
     * always replaced.
     */
    public void init(Context context) {
        this.appContext = context.getApplicationContext();
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        GeelyMapService geelyService = GeelyMapService.getInstance();
        services.add(geelyService);
        AppLog.info("MapServiceManager", "MapServiceManager initialized with " + services.size() + " service(s)");

        GeelyMapService mapService = GeelyMapService.getInstance();
        mapService.context = appContext.getApplicationContext();
        if (mapService.handler == null) {
            mapService.handler = new Handler(Looper.getMainLooper());
        }
        if (mapService.hudManager == null) {
            mapService.hudManager = HudManager.getInstance(mapService.context);
            AppLog.info("GeelyMapService", "HudManager initialized with ApplicationContext");
        }
        if (mapService.trafficLightController == null) {
            mapService.trafficLightController = FloatingTrafficLightController.getInstance(mapService.context);
        }
        mapService.start();
        AppLog.important("GeelyMapService", "GeelyMapService Started");
        GeelyMapService.getInstance().setActive(true);
        AppLog.important("MapServiceManager", "MapServiceManager Started (Geely AIDL + Hook Mode) - Service activated");
    }

    /**
     * Rejected after destroy and for null or empty names. Only the exact package "com.jallaza.map"
     * activates services; any other name deactivates every listed service and ends in the warning,
     * as does an empty list.
     */
    public void switchMapSource(String packageName) {
        if (destroyed) {
            AppLog.warn("MapServiceManager", "switchMapSource: Manager already destroyed");
            return;
        }
        if (packageName == null || packageName.isEmpty()) {
            AppLog.warn("MapServiceManager", "Invalid package name for switchMapSource");
            return;
        }
        AppLog.important("MapServiceManager", "Switching map source to: " + packageName);
        if (services != null) {
            boolean switched = false;
            for (MapService service : services) {
                if (service == null) {
                    continue;
                }
                if (packageName.equals("com.jallaza.map")) {
                    ((GeelyMapService) service).setActive(true);
                    switched = true;
                    AppLog.info("MapServiceManager", "Activated service: com.jallaza.map");
                }
                else {
                    ((GeelyMapService) service).setActive(false);
                    AppLog.info("MapServiceManager", "Deactivated service: com.jallaza.map");
                }
            }
            if (switched) {
                return;
            }
        }
        AppLog.warn("MapServiceManager", "No service found for package: " + packageName);
    }

    /**
     * Adds the remaining time, computed in long to avoid int overflow, to the current time and
     * formats it as 24-hour HH:mm in the default locale; e.g. 5400 s at 09:20 gives "10:50". Zero
     * or negative input gives an empty string.
     */
    public static String calculateEta(int remainingTimeSeconds) {
        if (remainingTimeSeconds <= 0) {
            return "";
        }

        long arrivalTimeMillis = System.currentTimeMillis() + (remainingTimeSeconds * 1000L);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(arrivalTimeMillis));
    }

    /**
     * Uses the no-argument getInstance, so it never creates a manager; with no manager or no
     * active service it still returns the singleton service, active or not.
     */
    public static MapService getActiveService() {
        MapServiceManager manager = getInstance();
        if (manager != null && manager.services != null) {
            for (MapService service : manager.services) {
                if (service != null && ((GeelyMapService) service).active) {
                    return service;
                }
            }
        }
        return GeelyMapService.getInstance();
    }

    /**
     * Returns the active service's stored guideInfo, which may be null.
     */
    public GuideInfo getCachedGuideInfo() {
        MapService activeService = getActiveService();
        return activeService != null ? ((GeelyMapService) activeService).guideInfo : null;
    }

    /**
     * Puts every listed service into display mode 2.
     */
    public void reset() {
        for (MapService service : services) {
            if (service != null) {
                ((GeelyMapService) service).setDisplayMode(2);
            }
        }
    }

    /**
     * Sets destroyed first so switchMapSource refuses further work; each service's destroy is
     * caught so one failure does not stop the rest.
     */
    public void destroy() {
        AppLog.important("MapServiceManager", "Destroying MapServiceManager and all registered services");
        destroyed = true;
        if (services != null) {
            for (MapService service : services) {
                if (service != null) {
                    try {
                        ((GeelyMapService) service).destroy();
                        AppLog.info("MapServiceManager", "Service destroyed: " + service.getClass().getSimpleName());
                    } catch (Exception e) {
                        AppLog.error("MapServiceManager", "Error destroying service: " + service.getClass().getSimpleName(), e);
                    }
                }
            }
            services.clear();
        }
        // The handler is moved to a local and the field nulled before
        // removeCallbacksAndMessages(null), which drops every pending callback and message on it.
        Handler handlerToDestroy = mainHandler;
        mainHandler = null;
        if (handlerToDestroy != null) {
            handlerToDestroy.removeCallbacksAndMessages(null);
        }
        appContext = null;
        // Cleared under the same class lock that getInstance(Context) uses, so a concurrent caller
        // either sees the old instance or builds a new one.
        synchronized (MapServiceManager.class) {
            instanceDestroyed = true;
            instance = null;
        }
        AppLog.important("MapServiceManager", "MapServiceManager destroyed");
    }
}
