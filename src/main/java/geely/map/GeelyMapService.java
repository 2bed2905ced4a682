/*
 * Connects to the map app's JSON protocol service over AIDL and turns its packets into updates and
 * hides on the HUD presentation and the floating traffic light window. start binds the service,
 * the connection registers the callback stub, and the stub parses each JSON string on the handler
 * thread before passing it to processPacket. Packets are ignored until the service is active;
 * setActive or the foreground status packet activates it and starts the watchdog. processPacket
 * dispatches by protocol id and moves displayMode between navigation, cruise and end, and each
 * change hides the other mode's components.
 */
package geely.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.activity.PeriodicTask;

import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.MapServiceManager;
import cn.velmetra.managers.PresentationManager;
import cn.velmetra.model.GuideInfo;
import cn.velmetra.model.LaneInfo;
import cn.velmetra.model.TrafficLightInfo;

import com.autonavi.amapauto.aidl.IJsonProtocolInterface;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import androidx.activity.d_2;

import app.lorbeto.AppLog;

/**
 * Shared fields are public because the connection and callback classes read and write them
 * directly.
 */
public final class GeelyMapService implements MapService {

    static final String TAG = "GeelyMapService";
    public static final String AMAP_PACKAGE_NAME = "com.jallaza.map";

    /**
     * Protocol id of status packets, whose autoStatus field carries one of the status and state
     * codes below.
     */
    static final int AUTO_STATUS_KEY = 30200;

    /**
     * Values of the guide packet's type field: 0 and 1 put the display in navigation mode, and 2
     * puts it in cruise mode.
     */
    private static final int TYPE_FORWARD = 0;
    private static final int TYPE_LEFT = 1;
    private static final int TYPE_RIGHT = 2;

    /**
     * autoStatus values of protocol 30200 packets: START switches to navigation, CONTINUE_NAV to
     * cruise, and STOP and END to end mode.
     */
    private static final int AUTO_STATE_START = 16;
    private static final int AUTO_STATE_STOP = 17;
    private static final int AUTO_STATE_CONTINUE_NAV = 28;
    private static final int AUTO_STATE_END = 29;
    /**
     * The one autoStatus value handled while the service is inactive; it activates the service.
     */
    private static final int AUTO_STATUS_APP_FOREGROUND = 10;

    /**
     * Values of displayMode; setDisplayMode acts only when the value changes.
     */
    private static final int DISPLAY_MODE_NAVIGATION = 0x01;
    private static final int DISPLAY_MODE_CRUISE = 0x02;
    private static final int DISPLAY_MODE_END = 0x03;

    /**
     * Delay before the watchdog task is first run after activation.
     */
    private static final long WATCHDOG_INTERVAL_MS = 1_000;


    /**
     * Current singleton, which getInstance replaces once its destroyed flag is set.
     */
    public static GeelyMapService instance;


    public IJsonProtocolInterface protocolInterface;
    /**
     * Set by destroy; after that start, setActive and release refuse to act, and getInstance hands
     * out a new instance.
     */
    public boolean destroyed = false;
    /**
     * Thread on which packets are processed and delayed tasks run; while it is null, incoming
     * packets are dropped by the callback stub.
     */
    public Handler handler;
    public android.content.Context context;
    public HudManager hudManager;
    public FloatingTrafficLightController trafficLightController;


    /**
     * Gates processPacket: while false, only the foreground status packet is handled.
     */
    public boolean active = false;
    /**
     * Non-null once the watchdog has been created; setActive checks it so a second watchdog is not
     * started.
     */
    public PeriodicTask watchdog;

    /**
     * Starts in cruise mode, so lane info is shown without a prior mode packet, and a first switch
     * to cruise hides nothing.
     */
    public int displayMode = DISPLAY_MODE_CRUISE;
    /**
     * Wall-clock times of the last navigation light, cruise light and guide packets.
     */
    public long lastNaviLightTime = 0;
    public long lastCruiseLightTime = 0;
    /**
     * Last guide info of type 0 or 1; destroy clears it.
     */
    public GuideInfo guideInfo;
    public long lastGuideTime = 0;


    /**
     * True after a bindService call reports success; it is cleared by a successful unbind or a
     * disconnect, and bindService does nothing while it is set.
     */
    public boolean bound = false;
    public Thread simThread;
    /**
     * Emulator-only simulation flag, volatile so that writes are visible to other threads without
     * locking.
     */
    public volatile boolean simRunning = false;


    /**
     * Static, so the first packet is logged once per process rather than once per instance.
     */
    public static boolean firstPacketLogged = false;


    /**
     * Both hold a back-reference to this instance; destroy unbinds and unregisters these same
     * objects.
     */
    public final MapServiceConnection connection = new MapServiceConnection(this);
    public final MapCallbackStub callback = new MapCallbackStub(this);


    /**
     * Creates the singleton with double-checked locking. If the current instance was destroyed, it
     * is swapped for a new one whose context, handler and managers stay unset until they are
     * assigned again.
     */
    public static GeelyMapService getInstance() {
        if (instance == null) {
            synchronized (GeelyMapService.class) {
                if (instance == null) {
                    instance = new GeelyMapService();
                }
            }
        }
        if (instance.destroyed) {
            AppLog.warn(TAG, "getInstance: Previous instance destroyed, creating new one");
            synchronized (GeelyMapService.class) {
                instance = new GeelyMapService();
            }
        }
        return instance;
    }


    /**
     * Tears down in dependency order. The watchdog is removed while handler is still set, and the
     * callback is unregistered before unbinding. Components are hidden before context and
     * hudManager are cleared, because getPres and getTrafficLightController need them.
     */
    @Override
    public void destroy() {
        AppLog.notice(TAG, "Destroying GeelyMapService");
        this.destroyed = true;
        this.active = false;

        if (handler != null && watchdog != null) {
            handler.removeCallbacks(watchdog);
            watchdog = null;
            AppLog.info(TAG, "Watchdog stopped");
        }

        simRunning = false;
        if (simThread != null) {
            simThread.interrupt();
            simThread = null;
        }

        if (protocolInterface != null) {
            try {
                // Same name under which the connection registered the receiver.
                protocolInterface.unregisterCallback("VelmeTra", callback);
                AppLog.info(TAG, "AIDL callback unregistered");
            } catch (Throwable t) {
                AppLog.error(TAG, "Failed to unregister AIDL callback", t);
            }
            protocolInterface = null;
        }

        // If unbinding throws, bound stays true.
        if (context != null && bound) {
            try {
                context.unbindService(connection);
                bound = false;
                AppLog.info(TAG, "AIDL service unbound");
            } catch (Throwable t) {
                AppLog.error(TAG, "Failed to unbind AIDL service", t);
            }
        }

        guideInfo = null;
        hideAllComponents();

        // handler is nulled before its queue is cleared, so a packet that arrives from a binder
        // thread in between finds no handler and is dropped instead of being posted.
        Handler localHandler = handler;
        handler = null;
        if (localHandler != null) {
            localHandler.removeCallbacksAndMessages(null);
        }

        context = null;
        hudManager = null;
        trafficLightController = null;

        AppLog.notice(TAG, "GeelyMapService destroyed");
    }

    /**
     * Binds the map app's JSON protocol service; MapServiceManager calls this once the context,
     * handler and managers are set. The connection registers the packet callback.
     */
    @Override
    public void start() {
        if (destroyed) {
            AppLog.warn(TAG, "start: Service already destroyed");
            return;
        }
        AppLog.info(TAG, "Starting GeelyMapService, binding " + AMAP_PACKAGE_NAME);
        bindService();
    }

    /**
     * The delayed step after a lost connection: binds again unless the service was destroyed
     * during the wait.
     */
    public void release() {
        if (!destroyed) {
            bindService();
        }
    }

    /**
     * Deactivating stops the watchdog and the simulation and hides everything. Activating
     * schedules the watchdog and, on an emulator, starts the simulation thread. Passing the
     * current value returns early.
     */
    @Override
    public void setActive(boolean active) {
        if (destroyed) {
            AppLog.warn(TAG, "setActive: Service already destroyed");
            return;
        }

        if (this.active == active) {
            AppLog.debug(TAG, "setActive: Service already active=" + active);
            return;
        }

        if (!active) {

            if (handler != null && watchdog != null) {
                handler.removeCallbacks(watchdog);
                watchdog = null;
                AppLog.info(TAG, "Watchdog stopped");
            }


            simRunning = false;
            if (simThread != null) {
                simThread.interrupt();
                simThread = null;
            }

            hideAllComponents();
        } else {

            if (watchdog != null) {
                AppLog.debug(TAG, "Watchdog already running");
            } else {
                // The task is posted once, after WATCHDOG_INTERVAL_MS, and only when a handler
                // exists.
                watchdog = new PeriodicTask(9, this);
                if (handler != null) {
                    handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS);
                    AppLog.info(TAG, "Watchdog started");
                }
            }

            // simRunning keeps a second simulation thread from being started.
            if (app.lorbeto.HudLayouts.isEmulator() && !simRunning) {
                simRunning = true;
                simThread = new Thread(new d_2(16, this), "GeelyMap-EmulatorTrafficSim");
                simThread.start();
            }
        }

        // Assigned last, so an early return for a destroyed service or an unchanged value never
        // changes it.
        this.active = active;
    }


    /**
     * Returns null until both context and hudManager are set, which is why every caller
     * null-checks the result.
     */
    public PresentationManager getPres() {
        if (context == null || hudManager == null) {
            AppLog.warn(TAG, "getPresentationManager: Service not initialized (mContext=" + (context != null) + ", hudManager=" + (hudManager != null) + ")");
            return null;
        }
        return hudManager.getPresentationManager();
    }

    /**
     * Fetches the controller lazily from its factory and caches it; without a context it returns
     * null.
     */
    public FloatingTrafficLightController getTrafficLightController() {
        if (context == null) return null;

        if (trafficLightController == null) {
            trafficLightController = FloatingTrafficLightController.getInstance(context);
        }
        return trafficLightController;
    }


    /**
     * Runs on the handler thread through the callback stub. A packet needs an object 'data' field.
     * A missing protocolId reads as -1, which falls to the switch default and is ignored.
     */
    public void processPacket(JSONObject packet) {
        int protocolId = packet.optInt("protocolId", -1);

        if (!firstPacketLogged) {
            AppLog.debug(TAG, "First processPacket callback: protocolId=" + protocolId);
            firstPacketLogged = true;
        }


        JSONObject packetData = packet.optJSONObject("data");
        if (packetData == null) {
            AppLog.warn(TAG, "Missing 'data' field in protocolId=" + protocolId + "raw data:" + packet);
            return;
        }

        // Checked before the active gate because this packet is what activates the service; once
        // handled, the packet goes no further.
        if (protocolId == AUTO_STATUS_KEY) {
            int autoStatus = packetData.optInt("autoStatus", -1);
            if (autoStatus == AUTO_STATUS_APP_FOREGROUND) {
                AppLog.info(TAG, "AutoStatus: APP_FOREGROUND -> setActive(true)");
                setActive(true);
                MapServiceManager.getInstance().switchMapSource(AMAP_PACKAGE_NAME);
                return;
            }
        }

        // All other packets, including 30200 packets with other statuses, are dropped while the
        // service is inactive.
        if (!active) {
            AppLog.debug(TAG, "processPacket: Service not active, ignoring protocol");
            return;
        }

        switch (protocolId) {
            case AUTO_STATUS_KEY:
                // A missing field reads as -1, which matches no state, so the mode is kept.
                int autoState = packetData.optInt("autoStatus", -1);
                AppLog.debug(TAG, "[30200] autoStatus=" + autoState);

                if (autoState == AUTO_STATE_START) {
                    AppLog.info(TAG, "[30200] ----------------------Navigation guide started----------------------");
                    setDisplayMode(DISPLAY_MODE_NAVIGATION);
                } else if (autoState == AUTO_STATE_CONTINUE_NAV) {
                    setDisplayMode(DISPLAY_MODE_CRUISE);
                } else if (autoState == AUTO_STATE_STOP) {
                    AppLog.info(TAG, "[30200] ----------------------Navigation guide stopped----------------------");
                    setDisplayMode(DISPLAY_MODE_END);
                } else if (autoState == AUTO_STATE_END) {
                    setDisplayMode(DISPLAY_MODE_END);
                }
                break;

            case 80189:

                // Entering navigation mode first hides the cruise lights and lanes, and then the
                // light is updated.
                setDisplayMode(DISPLAY_MODE_NAVIGATION);
                lastNaviLightTime = System.currentTimeMillis();
                AppLog.debug(TAG, "process navi traffic light data:" + packetData);
                TrafficLightInfo naviLightData = parseTrafficLight(packetData);
                // Raw status 7 and unknown codes parse to HIDE, and in that case only the
                // navigation lights are hidden.
                if (naviLightData.trafficStatus == TrafficLightStatus.HIDE) {
                    hideNaviTrafficLights();
                } else {
                    PresentationManager pres80189 = getPres();
                    if (pres80189 != null) {
                        pres80189.updateNaviTrafficLight(naviLightData);
                    }
                    FloatingTrafficLightController controller80189 = getTrafficLightController();
                    if (controller80189 != null) {
                        controller80189.updateNaviTrafficLight(naviLightData);
                    }
                }

                break;

            case 80194:

                setDisplayMode(DISPLAY_MODE_CRUISE);
                lastCruiseLightTime = System.currentTimeMillis();
                AppLog.debug(TAG, "process cruise traffic light data:" + packetData);

                // Cruise lights arrive as an array nested under data.data, and each element is
                // parsed like a single navigation light.
                org.json.JSONArray lightArray = packetData.optJSONArray("data");
                if (lightArray == null || lightArray.length() == 0) {
                    AppLog.info(TAG, "[80194] No cruise traffic lights in data, hiding lights");

                    hideCruiseTrafficLights();
                } else {
                    ArrayList<TrafficLightInfo> lightList = new ArrayList<>();
                    for (int i = 0; i < lightArray.length(); i++) {
                        JSONObject obj = lightArray.optJSONObject(i);
                        // Non-object entries are skipped, so the list can be shorter than the
                        // array.
                        if (obj != null) {

                            TrafficLightInfo info = parseTrafficLight(obj);
                            lightList.add(info);
                        }
                    }

                    PresentationManager pres80194 = getPres();
                    if (pres80194 != null) {
                        pres80194.updateCruiseTrafficLight(lightList);
                    }
                    FloatingTrafficLightController controller80194 = getTrafficLightController();
                    if (controller80194 != null) {
                        controller80194.updateCruiseTrafficLight(lightList);
                    }
                }
                break;

            case 30407:

                AppLog.debug(TAG, "process navi guide info data:" + packetData);
                GuideInfo guide = new GuideInfo();

                guide.routeRemainDis = packetData.optInt("routeRemainDis", -1);
                guide.routeRemainTime = packetData.optInt("routeRemainTime", -1);

                guide.currentRoadName = packetData.optString("curRoadName", "");
                guide.nextRoadName = packetData.optString("nextRoadName", "");
                guide.destinationName = packetData.optString("endPOIName", "");
                // A missing type reads as MIN_VALUE, which matches no case, so such a packet
                // changes nothing.
                guide.type = packetData.optInt("type", Integer.MIN_VALUE);
                AppLog.debug(TAG, "GuideInfo type=" + guide.type);
                switch (guide.type) {
                    case TYPE_LEFT:
                    case TYPE_FORWARD:
                        setDisplayMode(DISPLAY_MODE_NAVIGATION);
                        this.guideInfo = guide;
                        this.lastGuideTime = System.currentTimeMillis();


                        // Remaining distance is shown in meters below 1000 and in kilometers with
                        // one decimal otherwise: 850 gives "850M" and 1234 gives "1.2KM".
                        // Locale.US keeps the decimal separator a dot. Zero or a missing value
                        // leaves the display unchanged.
                        if (guide.routeRemainDis > 0) {
                            String distanceText;
                            if (guide.routeRemainDis >= 1000) {
                                float remainDisKm = guide.routeRemainDis / 1000f;
                                distanceText = String.format(Locale.US, "%.1fKM", remainDisKm);
                            } else {
                                distanceText = guide.routeRemainDis + "M";
                            }

                            PresentationManager presDistance = getPres();
                            if (presDistance != null) {
                                presDistance.updateNaviRemainDistance(distanceText);
                            }
                        }


                        if (guide.routeRemainTime > 0) {
                            // Zero or the missing default of -1 skips the ETA update.
                            String eta = MapServiceManager.calculateEta(guide.routeRemainTime);
                            PresentationManager presEta = getPres();
                            if (presEta != null) {
                                presEta.updateNaviEta(eta);
                            }
                        }

                        break;

                    // Only switches to cruise mode; guideInfo and lastGuideTime keep their
                    // previous values.
                    case TYPE_RIGHT:
                        setDisplayMode(DISPLAY_MODE_CRUISE);
                        break;
                }
                break;

            case 30424:

                AppLog.debug(TAG, "process lane info data:" + packetData);

                // Lanes are shown only in cruise mode; in any other mode the lane display is
                // cleared with null and the packet is not parsed.
                if (displayMode != DISPLAY_MODE_CRUISE) {
                    PresentationManager pres30424 = getPres();
                    if (pres30424 != null) {
                        pres30424.updateCruiseLaneInfo(null);
                    }
                    break;
                }


                boolean laneEnable = packetData.optBoolean("trafficLaneEnabled", false);
                AppLog.info(TAG, "LaneInfo(30424): enabled=" + laneEnable);

                if (!laneEnable) {

                    PresentationManager pres30424 = getPres();
                    if (pres30424 != null) {
                        pres30424.updateCruiseLaneInfo(null);
                    }
                } else {
                    org.json.JSONArray laneArray = packetData.optJSONArray("trafficLaneInfos");
                    if (laneArray == null || laneArray.length() <= 0) {
                        PresentationManager pres30424 = getPres();
                        if (pres30424 != null) {
                            pres30424.updateCruiseLaneInfo(null);
                        }
                    } else {
                        ArrayList<LaneInfo> laneInfos = new ArrayList<>();
                        for (int j = 0; j < laneArray.length(); j++) {
                            JSONObject lane = laneArray.optJSONObject(j);
                            if (lane == null) continue;


                            int iconId = lane.optInt("trafficLaneIcon", 0);
                            // The lane number defaults to the lane's 1-based position in the
                            // array.
                            int trafficLaneNo = lane.optInt("trafficLaneNo", j + 1);
                            int trafficLaneType = lane.optInt("trafficLaneType", 0);
                            int advisedRaw = lane.optInt("trafficLaneAdvised", 0);
                            // optBoolean returns the field when it is a boolean or a
                            // "true"/"false" string; otherwise the integer reading decides, so a
                            // numeric 1 also counts as advised.
                            boolean advised = lane.optBoolean("trafficLaneAdvised", advisedRaw == 1);


                            int drawableRes;
                            // Types 0 and 1 map the icon id in three steps: filter and rename,
                            // remap for type 1, then convert to a drawable id. Types 2 to 4 use
                            // fixed ids, and any other type passes the icon id through unchanged.
                            if (trafficLaneType == 0 || trafficLaneType == 1) {


                                // Ids up to 62 (negatives included) and 71 to 83 pass unchanged,
                                // while 85, 86 and 88 are renamed. Any other id marks the lane to
                                // be dropped.
                                if (iconId <= 62 || (iconId >= 71 && iconId <= 83)) {
                                    // Icon id is used as is
                                } else if (iconId == 85) {
                                    iconId = 95;
                                } else if (iconId == 86) {
                                    iconId = 96;
                                } else if (iconId == 88) {
                                    iconId = 900;
                                } else {
                                    iconId = -1;
                                }

                                // A dropped lane is left out of the list entirely rather than
                                // drawn blank.
                                if (iconId == -1) {
                                    continue;
                                }


                                // Type 1 lanes use a separate id set: for example, 0 becomes 118,
                                // 2 becomes 108, and any id without a case becomes 61.
                                if (trafficLaneType == 1) {
                                    switch (iconId) {
                                        case 0:
                                            iconId = 118;
                                            break;
                                        case 1:
                                            iconId = 120;
                                            break;
                                        case 2:
                                            iconId = 108;
                                            break;
                                        case 3:
                                            iconId = 121;
                                            break;
                                        case 4:
                                            iconId = 109;
                                            break;
                                        case 5:
                                            iconId = 119;
                                            break;
                                        case 6:
                                            iconId = 117;
                                            break;
                                        case 7:
                                            iconId = 110;
                                            break;
                                        case 8:
                                        case 10:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 53:
                                        case 54:
                                        case 55:
                                            iconId = 54;
                                            break;
                                        case 9:
                                            iconId = 113;
                                            break;
                                        case 11:
                                            iconId = 111;
                                            break;
                                        case 15:
                                            iconId = 106;
                                            break;
                                        case 16:
                                            iconId = 104;
                                            break;
                                        case 18:
                                            iconId = 105;
                                            break;
                                        case 20:
                                            iconId = 107;
                                            break;
                                        case 49:
                                        case 51:
                                            iconId = 115;
                                            break;
                                        case 50:
                                            iconId = 112;
                                            break;
                                        case 52:
                                            iconId = 116;
                                            break;
                                        default:
                                            // Also covers 17 and 19
                                            iconId = 61;
                                            break;
                                    }
                                }


                                // Map lane icon ids to drawable ids
                                if (iconId >= 0 && iconId <= 14) {
                                    // Traced examples: id 3 gives 18, id 54 gives 61, and id 72
                                    // gives 56.
                                    drawableRes = iconId + 15;
                                } else if (iconId >= 49 && iconId <= 55) {
                                    drawableRes = iconId + 7;
                                } else if (iconId >= 71 && iconId <= 73) {
                                    drawableRes = 56;
                                } else if (iconId >= 74 && iconId <= 75) {
                                    drawableRes = 57;
                                } else if (iconId >= 76 && iconId <= 78) {
                                    drawableRes = 58;
                                } else if (iconId >= 79 && iconId <= 81) {
                                    drawableRes = 59;
                                } else if (iconId >= 82 && iconId <= 83) {
                                    drawableRes = 60;
                                } else if (iconId == 84 || iconId == 86 || iconId == 87 || iconId == 88) {
                                    drawableRes = 85;
                                } else if (iconId == 96 || iconId == 98 || iconId == 100 || iconId == 102) {
                                    // Reached by 96, renamed from 86, which gives 95.
                                    drawableRes = iconId - 1;
                                } else if (iconId >= 108 && iconId <= 122) {
                                    // In the range 108 to 122, only the ids produced from type 1
                                    // cases 0, 1, 3 and 5 get their own drawables. The rest, such
                                    // as 108 from type 1 id 2, fall back to 61.
                                    if (iconId == 118) {
                                        drawableRes = 106;
                                    } else if (iconId == 120) {
                                        drawableRes = 104;
                                    } else if (iconId == 121) {
                                        drawableRes = 105;
                                    } else if (iconId == 119) {
                                        drawableRes = 107;
                                    } else {
                                        drawableRes = 61;
                                    }
                                } else {
                                    // Other ids are used unchanged, for example 95 renamed from
                                    // 85, 900 renamed from 88, or 20 from a type 0 lane.
                                    drawableRes = iconId;
                                }
                            } else if (trafficLaneType == 2) {
                                // Fixed drawable ids for lane types 2, 3 and 4.
                                drawableRes = 900;
                            } else if (trafficLaneType == 3) {
                                drawableRes = 85;
                            } else if (trafficLaneType == 4) {
                                drawableRes = 62;
                            } else {
                                drawableRes = iconId;
                            }

                            laneInfos.add(new LaneInfo(drawableRes, trafficLaneNo, advised));
                        }

                        AppLog.debug(TAG, "LaneInfo Parsed: " + laneInfos.size() + " lanes");
                        PresentationManager pres30424 = getPres();
                        if (pres30424 != null) {
                            pres30424.updateCruiseLaneInfo(laneInfos);
                        }
                    }
                }
                break;

            default:

                break;
        }
    }

    /**
     * Static parser shared by the navigation packet, which passes its whole data object, and the
     * cruise packet, which passes each array element. Status 2, 5 and 8 map to red, green and
     * yellow. Status 7, a missing status read as 0, and any other code map to HIDE, and all but 7
     * are logged as warnings. Countdowns and direction default to 0.
     */
    public static TrafficLightInfo parseTrafficLight(JSONObject data) {
        TrafficLightInfo info = new TrafficLightInfo();
        info.rawStatus = data.optInt("trafficLightStatus", 0);

        // Map the raw status code to a display state
        switch (info.rawStatus) {
            case 2:
                info.trafficStatus = TrafficLightStatus.RED;
                break;
            case 5:
                info.trafficStatus = TrafficLightStatus.GREEN;
                break;
            case 8:
                info.trafficStatus = TrafficLightStatus.YELLOW;
                break;
            case 7:
                info.trafficStatus = TrafficLightStatus.HIDE;
                AppLog.info(TAG, "Receive lose light status, hiding lights");
                break;
            default:
                info.trafficStatus = TrafficLightStatus.HIDE;
                AppLog.warn(TAG, "Unknown traffic light status: " + info.rawStatus);
                break;
        }

        info.redCountdown = data.optInt("redLightCountDownSeconds", 0);
        info.greenCountdown = data.optInt("greenLightCountDownSeconds", 0);
        info.direction = data.optInt("dir", 0);

        AppLog.debug(TAG, "TrafficLight raw: status=" + info.rawStatus +
                ", red=" + info.redCountdown +
                ", green=" + info.greenCountdown +
                ", dir=" + info.direction +
                ", data=" + data);

        return info;
    }


    /**
     * Does nothing without a context or while already bound. The intent names the map package
     * explicitly, as Android requires for bindService, and BIND_AUTO_CREATE creates the service if
     * it is not running. If the call throws, bound keeps its value false.
     */
    public void bindService() {
        if (context == null) {
            return;
        }

        if (bound) {
            return;
        }

        Intent intent = new Intent("com.autonavi.amapauto.aidl.json_protocol_service"
        );
        intent.setPackage(AMAP_PACKAGE_NAME);

        try {
            bound = context.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
            if (bound) {
                AppLog.info(TAG, "[" + AMAP_PACKAGE_NAME + "] Binding initiated");
            } else {
                AppLog.warn(TAG, "[" + AMAP_PACKAGE_NAME + "] Bind failed (not installed?)");
            }
        } catch (Throwable t) {
            AppLog.error(TAG, "[" + AMAP_PACKAGE_NAME + "] Bind error", t);
        }
    }

    /**
     * Each hide method targets both outputs, the presentation and the floating controller, and
     * skips whichever one is not available.
     */
    public void hideCruiseTrafficLights() {
        PresentationManager pres = getPres();
        if (pres != null) {
            pres.hideCruiseTrafficLights();
        }

        FloatingTrafficLightController controller = getTrafficLightController();
        if (controller != null) {
            controller.hideCruiseTrafficLights();
        }
    }

    public void hideNaviTrafficLights() {
        PresentationManager pres = getPres();
        if (pres != null) {
            pres.hideNaviTrafficLights();
        }

        FloatingTrafficLightController controller = getTrafficLightController();
        if (controller != null) {
            controller.hideNaviTrafficLights();
        }
    }

    /**
     * Used by deactivation, by destroy and by the switch to end mode.
     */
    public void hideAllComponents() {
        PresentationManager pres = getPres();
        if (pres != null) {
            pres.hideAllNaviComponents();
        }

        FloatingTrafficLightController controller = getTrafficLightController();
        if (controller != null) {
            controller.hideAllTrafficLights();
        }
    }

    /**
     * Acts only on a change, so the many packets that repeat the current mode cost nothing.
     * Entering navigation hides the cruise lights and lane info, entering cruise hides the ETA,
     * distance and navigation lights, and end hides everything. Any other value is stored without
     * hiding anything.
     */
    public void setDisplayMode(int mode) {
        if (displayMode == mode) {
            return;
        }

        displayMode = mode;

        if (mode == DISPLAY_MODE_NAVIGATION) {
            hideCruiseTrafficLights();

            PresentationManager pres = getPres();
            if (pres != null) {
                pres.hideCruiseLaneInfo();
            }
        } else if (mode == DISPLAY_MODE_CRUISE) {

            PresentationManager pres = getPres();
            if (pres != null) {
                pres.hideNaviEtaDistance();
            }

            hideNaviTrafficLights();

        } else if (mode == DISPLAY_MODE_END) {
            hideAllComponents();
        }
    }

}
