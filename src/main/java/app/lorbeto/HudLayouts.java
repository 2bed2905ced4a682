/*
 * Exports, imports and validates HUD layout settings held as Properties XML files and per-mode
 * layout JSON. buildPrefsProperties reads every prefKeys entry from ConfigManager, filling in
 * defaults, and exportLayoutXml writes the result to Downloads. parseLayoutXml reads such a file
 * back and validates every value before it returns anything. Each layout string is either a bare
 * JSON component array or an object with components and optional prefs: parseLayoutJson accepts
 * both, buildLayoutJson writes the object form, and validateLayoutJson checks each component.
 * Small helpers map between controller modes, layout slots 0 to 3, pref keys and labels, next to
 * an HTTP bitmap fetch and device checks.
 */
package app.lorbeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.DeviceInfoManager;

import app.sysinfo.CpuSampler;
import app.hud.settings.HudController;
import app.hud.settings.HudResultCallbackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HudLayouts {
    public static final String[] mediaPackages = {"com.jallaza.online.service", "com.jallaza.mediacenterservice", "com.jallaza.mediawidget"};
    /**
     * Valid layout slot indices 0 to 3, the same range isValidLayoutIndex accepts and layoutKey,
     * layoutModeName and rotateLayoutIndex handle explicitly.
     */
    public static final int[] layoutModes = {0, 1, 2, 3};
    /**
     * Whitelist and order of keys: buildPrefsProperties exports exactly these, and parseLayoutXml
     * copies only these from an import, silently dropping any other key. A new key needs its own
     * branch in buildPrefsProperties and an int or boolean check in parseLayoutXml. Without them
     * it exports as an empty string and is imported without validation.
     */
    public static final String[] prefKeys = {"hud_layout_whud", "hud_layout_ar", "hud_layout_navi", "hud_layout_simple", "hud_locked_whud", "hud_locked_ar", "hud_locked_navi", "hud_locked_simple", "hud_current_mode", "hud_snow_mode", "hud_song_component_width", "hud_song_component_width_whud", "hud_song_component_width_ar", "hud_song_component_width_navi", "hud_song_component_width_simple", "hud_song_lyric_component_width", "hud_song_lyric_component_width_whud", "hud_song_lyric_component_width_ar", "hud_song_lyric_component_width_navi", "hud_song_lyric_component_width_simple", "hud_song_marquee_pause_s", "hud_song_lyric_two_line_enabled_whud", "hud_song_lyric_two_line_enabled_ar", "hud_song_lyric_two_line_enabled_navi", "hud_song_lyric_two_line_enabled_simple", "hud_song_merge_lyric_enabled_whud", "hud_song_merge_lyric_enabled_ar", "hud_song_merge_lyric_enabled_navi", "hud_song_merge_lyric_enabled_simple", "hud_song_center_aligned", "hud_song_center_aligned_whud", "hud_song_center_aligned_ar", "hud_song_center_aligned_navi", "hud_song_center_aligned_simple", "hud_lane_small_threshold", "hud_lane_center_aligned", "hud_traffic_light_center_aligned", "scene_hud_park_mode_enabled", "scene_hud_park_mode_target"};

    /**
     * Snapshots every prefKeys entry into string properties and substitutes a default for each
     * absent value, so the export always lists the full key set. controller must be non-null: the
     * hud_current_mode branch reads its currentMode even when a stored value exists.
     */
    public static Properties buildPrefsProperties(HudController controller) {
        Properties props = new Properties();
        for (String key : prefKeys) {
            ConfigManager config = ConfigManager.getInstance();
            String val;
            // Layout keys hold JSON text; an absent one defaults to an empty component array.
            if (HudResultCallbackImpl.isLayoutKey(key)) {
                val = config.getString(key, "[]");
            } else if (key.equals("hud_locked_whud") || key.equals("hud_locked_ar") || key.equals("hud_locked_navi") || key.equals("hud_locked_simple") || key.equals("hud_snow_mode") || key.equals("hud_song_lyric_two_line_enabled_whud") || key.equals("hud_song_lyric_two_line_enabled_ar") || key.equals("hud_song_lyric_two_line_enabled_navi") || key.equals("hud_song_lyric_two_line_enabled_simple") || key.equals("hud_song_merge_lyric_enabled_whud") || key.equals("hud_song_merge_lyric_enabled_ar") || key.equals("hud_song_merge_lyric_enabled_navi") || key.equals("hud_song_merge_lyric_enabled_simple") || key.equals("hud_song_center_aligned") || key.equals("hud_song_center_aligned_whud") || key.equals("hud_song_center_aligned_ar") || key.equals("hud_song_center_aligned_navi") || key.equals("hud_song_center_aligned_simple") || key.equals("hud_lane_center_aligned") || key.equals("hud_traffic_light_center_aligned") || key.equals("scene_hud_park_mode_enabled")) {
                // Boolean flags export as the literal strings true or false, which
                // checkBooleanPref accepts on re-import.
                val = String.valueOf(config.getBoolean(key, false));
            } else if (key.equals("hud_current_mode")) {
                // Without a stored mode the controller's current mode is converted to a slot, e.g.
                // currentMode 2 gives slot 1 via toLayoutSlot.
                val = String.valueOf(config.getInt(key, toLayoutSlot(controller.currentMode)));
            } else if (key.equals("hud_song_component_width")) {
                val = String.valueOf(config.getInt(key, 200));
            } else if (key.equals("hud_song_component_width_whud") || key.equals("hud_song_component_width_ar") || key.equals("hud_song_component_width_navi") || key.equals("hud_song_component_width_simple")) {
                // Per-mode widths fall back to the shared song width
                val = String.valueOf(config.getInt(key, config.getInt("hud_song_component_width", 200)));
            } else if (key.equals("hud_song_lyric_component_width")) {
                val = String.valueOf(config.getInt(key, 200));
            } else if (key.equals("hud_song_lyric_component_width_whud") || key.equals("hud_song_lyric_component_width_ar") || key.equals("hud_song_lyric_component_width_navi") || key.equals("hud_song_lyric_component_width_simple")) {
                // Same fallback chain as the song widths: with no per-mode value and a shared
                // lyric width of 240 the per-mode key exports 240, and with neither it exports
                // 200.
                val = String.valueOf(config.getInt(key, config.getInt("hud_song_lyric_component_width", 200)));
            } else if (key.equals("hud_song_marquee_pause_s")) {
                val = String.valueOf(config.getInt(key, 2));
            } else if (key.equals("hud_lane_small_threshold")) {
                val = String.valueOf(config.getInt(key, 7));
            } else if (key.equals("scene_hud_park_mode_target")) {
                val = String.valueOf(config.getInt(key, -1));
            } else {
                val = "";
            }
            // String.valueOf of an int or boolean is never empty, so this repair only affects a
            // layout string that came back null or empty, or a key no branch above handled.
            if (val == null || val.length() == 0) {
                if (key.equals("hud_layout_whud") || key.equals("hud_layout_ar") || key.equals("hud_layout_navi") || key.equals("hud_layout_simple")) {
                    val = "[]";
                } else if (key.equals("hud_locked_whud") || key.equals("hud_locked_ar") || key.equals("hud_locked_navi") || key.equals("hud_locked_simple") || key.equals("hud_snow_mode") || key.equals("hud_song_lyric_two_line_enabled_whud") || key.equals("hud_song_lyric_two_line_enabled_ar") || key.equals("hud_song_lyric_two_line_enabled_navi") || key.equals("hud_song_lyric_two_line_enabled_simple") || key.equals("hud_song_center_aligned") || key.equals("hud_lane_center_aligned") || key.equals("hud_traffic_light_center_aligned") || key.equals("scene_hud_park_mode_enabled")) {
                    val = "false";
                } else if (key.equals("scene_hud_park_mode_target")) {
                    val = "-1";
                } else {
                    val = "";
                }
            }
            // Properties cannot hold a null value, so the normalisation above guarantees a string
            // here.
            props.setProperty(key, val);
        }
        return props;
    }

    /**
     * Serialises one mode's layout in the object form parseLayoutJson reads back: schemaVersion 2,
     * the component array, and a prefs object with only those fields whose has-flag is set. prefs
     * must be non-null; a null components becomes an empty array.
     */
    public static String buildLayoutJson(JSONArray components, HudLayoutOverride prefs) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("schemaVersion", 2);
        json.put("components", components == null ? new JSONArray() : components);
        JSONObject prefsJson = new JSONObject();
        if (prefs.hasSongComponentWidth) {
            prefsJson.put("songComponentWidth", prefs.songComponentWidth);
        }
        if (prefs.hasSongLyricComponentWidth) {
            prefsJson.put("songLyricComponentWidth", prefs.songLyricComponentWidth);
        }
        if (prefs.hasSongCenterAligned) {
            prefsJson.put("songCenterAligned", prefs.songCenterAligned);
        }
        if (prefs.hasSongMergeLyricEnabled) {
            prefsJson.put("songMergeLyricEnabled", prefs.songMergeLyricEnabled);
        }
        if (prefs.hasSongLyricTwoLineEnabled) {
            prefsJson.put("songLyricTwoLineEnabled", prefs.songLyricTwoLineEnabled);
        }
        if (prefs.hasLaneSmallThreshold) {
            prefsJson.put("laneSmallThreshold", prefs.laneSmallThreshold);
        }
        if (prefs.hasLaneCenterAligned) {
            prefsJson.put("laneCenterAligned", prefs.laneCenterAligned);
        }
        if (prefs.hasTrafficLightCenterAligned) {
            prefsJson.put("trafficLightCenterAligned", prefs.trafficLightCenterAligned);
        }
        // An empty prefs object is left out entirely; e.g. with only laneSmallThreshold 5 flagged,
        // the output carries prefs {"laneSmallThreshold":5}.
        if (prefsJson.length() > 0) {
            json.put("prefs", prefsJson);
        }
        return json.toString();
    }

    /**
     * Fetches and decodes an image over HTTP and returns null for a null or empty url and for any
     * Exception, which is logged together with the url. A response BitmapFactory cannot decode
     * also yields null.
     */
    public static Bitmap downloadBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Waits at most 3 s to connect and up to 5 s for each read; when called on the main
            // thread, Android throws NetworkOnMainThreadException, which the outer catch turns
            // into null.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            conn.connect();
            Bitmap bitmap;
            try {
                // getInputStream throws IOException for an HTTP error status, which reaches the
                // outer catch after the connection is disconnected.
                InputStream in = conn.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Throwable th) {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                    }
                    throw th;
                }
                if (in != null) {
                    in.close();
                }
            } catch (Throwable th) {
                // disconnect runs on this failure path and again on the success path below, so the
                // connection is released either way.
                conn.disconnect();
                throw th;
            }
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            AppLog.w("Helper", "Failed HTTP art download (" + url + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes props as a Properties XML file into the public Downloads directory and returns a
     * SilentApkInstaller wrapping that file. Throws IOException if Downloads is missing and cannot
     * be created, or if writing fails.
     */
    public static SilentApkInstaller exportLayoutXml(Properties props) throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.exists() && !downloads.mkdirs()) {
            throw new IOException("无法创建Downloads目录");
        }
        // The name carries a month-day-hour-minute-second stamp with no year. Two exports in the
        // same second share a name, and the later one truncates the earlier because append is
        // false.
        File out = new File(downloads, new SimpleDateFormat("'VelmeTra-'MMddHHmmss'.xml'", Locale.getDefault()).format(new Date()));
        try (FileOutputStream fileOutputStream = new FileOutputStream(out, false)) {
            props.storeToXML(fileOutputStream, "VelmeTra HUD Layout");
            // Forces the written bytes to storage before the stream closes, so the file is
            // complete once this method returns.
            fileOutputStream.getFD().sync();
        }
        return new SilentApkInstaller(out);
    }

    /**
     * Cycles the first three slots 0 to 1 to 2 and back to 0, leaves slot 3 unchanged, and returns
     * -1 for anything else, which callers must check for.
     */
    public static int rotateLayoutIndex(int index) {
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 0;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Heuristic: true if any one of several Build fields matches a substring or value typical of
     * emulator images, so a real device whose fields happen to match is reported as well.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK") || Build.BOARD.equals("goldfish") || Build.BOARD.equals("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.MANUFACTURER.contains("Google");
    }

    /**
     * A null context counts as supported; otherwise only the two listed car codes return false,
     * and any other code, null included, returns true.
     */
    public static boolean isSupportedCar(Context context) {
        if (context == null) {
            return true;
        }
        String carCode = DeviceInfoManager.getInstance(context).getCarCode();
        return ("CX11".equals(carCode) || "DCY11".equals(carCode)) ? false : true;
    }

    /**
     * Accepts exactly 0 to 3, the entries of layoutModes.
     */
    public static boolean isValidLayoutIndex(int index) {
        return index >= 0 && index <= 3;
    }

    /**
     * Reads an exported Properties XML file and validates all of it first, so it either returns
     * well-formed values or throws HudConfigException. The result wraps an unmodifiable map of
     * recognised keys only, in prefKeys order.
     */
    public static CpuSampler parseLayoutXml(InputStream in) throws HudConfigException {
        if (in == null) {
            throw new HudConfigException("未选择文件");
        }
        Properties props = new Properties();
        try {
            // loadFromXML reports malformed XML as an IOException subclass. The RuntimeException
            // catch also covers parser failures raised unchecked, and both map to the same
            // invalid-format error.
            props.loadFromXML(in);
        } catch (RuntimeException e) {
            throw new HudConfigException("XML格式无效", e);
        } catch (IOException e2) {
            throw new HudConfigException("XML格式无效", e2);
        }
        String layoutWhud = props.getProperty("hud_layout_whud");
        String layoutAr = props.getProperty("hud_layout_ar");
        // The whud and ar layouts are mandatory, while navi and simple are validated only if
        // present.
        if (layoutWhud == null || layoutAr == null) {
            throw new HudConfigException("XML缺少HUD布局数据");
        }
        validateLayoutJson(layoutWhud);
        validateLayoutJson(layoutAr);
        String layoutNavi = props.getProperty("hud_layout_navi");
        if (layoutNavi != null) {
            validateLayoutJson(layoutNavi);
        }
        String layoutSimple = props.getProperty("hud_layout_simple");
        if (layoutSimple != null) {
            validateLayoutJson(layoutSimple);
        }
        // Absent keys pass these checks and only present values must parse, e.g.
        // hud_lane_small_threshold "7" passes while "7.5" or "" throws.
        checkIntPref(props, "hud_current_mode");
        checkIntPref(props, "hud_song_component_width");
        checkIntPref(props, "hud_song_component_width_whud");
        checkIntPref(props, "hud_song_component_width_ar");
        checkIntPref(props, "hud_song_component_width_navi");
        checkIntPref(props, "hud_song_component_width_simple");
        checkIntPref(props, "hud_song_lyric_component_width");
        checkIntPref(props, "hud_song_lyric_component_width_whud");
        checkIntPref(props, "hud_song_lyric_component_width_ar");
        checkIntPref(props, "hud_song_lyric_component_width_navi");
        checkIntPref(props, "hud_song_lyric_component_width_simple");
        checkIntPref(props, "hud_song_marquee_pause_s");
        checkIntPref(props, "hud_lane_small_threshold");
        checkIntPref(props, "scene_hud_park_mode_target");
        checkBooleanPref(props, "hud_locked_whud");
        checkBooleanPref(props, "hud_locked_ar");
        checkBooleanPref(props, "hud_locked_navi");
        checkBooleanPref(props, "hud_locked_simple");
        checkBooleanPref(props, "hud_snow_mode");
        checkBooleanPref(props, "hud_song_lyric_two_line_enabled_whud");
        checkBooleanPref(props, "hud_song_lyric_two_line_enabled_ar");
        checkBooleanPref(props, "hud_song_lyric_two_line_enabled_navi");
        checkBooleanPref(props, "hud_song_lyric_two_line_enabled_simple");
        checkBooleanPref(props, "hud_song_merge_lyric_enabled_whud");
        checkBooleanPref(props, "hud_song_merge_lyric_enabled_ar");
        checkBooleanPref(props, "hud_song_merge_lyric_enabled_navi");
        checkBooleanPref(props, "hud_song_merge_lyric_enabled_simple");
        checkBooleanPref(props, "hud_song_center_aligned");
        checkBooleanPref(props, "hud_song_center_aligned_whud");
        checkBooleanPref(props, "hud_song_center_aligned_ar");
        checkBooleanPref(props, "hud_song_center_aligned_navi");
        checkBooleanPref(props, "hud_song_center_aligned_simple");
        checkBooleanPref(props, "hud_lane_center_aligned");
        checkBooleanPref(props, "hud_traffic_light_center_aligned");
        checkBooleanPref(props, "scene_hud_park_mode_enabled");
        // LinkedHashMap keeps prefKeys order, and any key outside prefKeys is dropped here without
        // error.
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : prefKeys) {
            String v = props.getProperty(key);
            if (v != null) {
                out.put(key, v);
            }
        }
        // The validated map travels in the value field of a CpuSampler built with 0.
        CpuSampler data = new CpuSampler(0);
        data.value = Collections.unmodifiableMap(out);
        return data;
    }

    /**
     * Parses one stored layout string into its component array and a HudLayoutOverride. A null or
     * blank string counts as an empty array, and a string starting with [ is the bare-array form
     * with no overrides. Anything else must be a JSON object, otherwise JSONException propagates.
     */
    public static SilentApkInstaller parseLayoutJson(String json) throws JSONException {
        String j;
        if (json != null && json.trim().length() != 0) {
            j = json.trim();
        } else {
            j = "[]";
        }
        // Legacy format: a bare array of components without prefs
        if (j.startsWith("[")) {
            JSONArray jsonArray = new JSONArray(j);
            HudLayoutOverride hudLayoutOverride = new HudLayoutOverride();
            return new SilentApkInstaller(jsonArray, hudLayoutOverride);
        }
        JSONObject root = new JSONObject(j);
        // A missing or non-array components field becomes an empty array rather than an error.
        JSONArray components = root.optJSONArray("components");
        if (components == null) {
            components = new JSONArray();
        }
        JSONObject prefsJson = root.optJSONObject("prefs");
        HudLayoutOverride overrides = new HudLayoutOverride();
        // Each override is copied only when its key is present, with the matching has-flag set so
        // buildLayoutJson writes it back. getInt and getBoolean throw JSONException for a value of
        // the wrong type, e.g. "songCenterAligned": 1.
        if (prefsJson != null) {
            if (prefsJson.has("songComponentWidth")) {
                int songWidth = prefsJson.getInt("songComponentWidth");
                overrides.hasSongComponentWidth = true;
                overrides.songComponentWidth = songWidth;
            }
            if (prefsJson.has("songLyricComponentWidth")) {
                int lyricWidth = prefsJson.getInt("songLyricComponentWidth");
                overrides.hasSongLyricComponentWidth = true;
                overrides.songLyricComponentWidth = lyricWidth;
            }
            if (prefsJson.has("songCenterAligned")) {
                boolean songCentered = prefsJson.getBoolean("songCenterAligned");
                overrides.hasSongCenterAligned = true;
                overrides.songCenterAligned = songCentered;
            }
            if (prefsJson.has("songMergeLyricEnabled")) {
                boolean mergeLyric = prefsJson.getBoolean("songMergeLyricEnabled");
                overrides.hasSongMergeLyricEnabled = true;
                overrides.songMergeLyricEnabled = mergeLyric;
            }
            if (prefsJson.has("songLyricTwoLineEnabled")) {
                boolean twoLine = prefsJson.getBoolean("songLyricTwoLineEnabled");
                overrides.hasSongLyricTwoLineEnabled = true;
                overrides.songLyricTwoLineEnabled = twoLine;
            }
            if (prefsJson.has("laneSmallThreshold")) {
                int laneThreshold = prefsJson.getInt("laneSmallThreshold");
                overrides.hasLaneSmallThreshold = true;
                overrides.laneSmallThreshold = laneThreshold;
            }
            if (prefsJson.has("laneCenterAligned")) {
                boolean laneCentered = prefsJson.getBoolean("laneCenterAligned");
                overrides.hasLaneCenterAligned = true;
                overrides.laneCenterAligned = laneCentered;
            }
            if (prefsJson.has("trafficLightCenterAligned")) {
                boolean trafficLightCentered = prefsJson.getBoolean("trafficLightCenterAligned");
                overrides.hasTrafficLightCenterAligned = true;
                overrides.trafficLightCenterAligned = trafficLightCentered;
            }
        }
        return new SilentApkInstaller(components, overrides);
    }

    /**
     * Display label for slots 0 to 3; any other index yields a fixed fallback label.
     */
    public static String layoutModeName(int index) {
        if (index == 0) {
            return "导航";
        }
        if (index == 1) {
            return "SR(默认)";
        }
        if (index == 2) {
            return "AR";
        }
        if (index == 3) {
            return "极简";
        }
        return "未知";
    }

    /**
     * Maps a slot to its layout pref key: 0 gives navi, 2 gives ar and 3 gives simple. Every other
     * value, including 1 and out-of-range values such as -1, falls through to whud.
     */
    public static String layoutKey(int index) {
        if (index == 0) {
            return "hud_layout_navi";
        }
        if (index != 2) {
            return index != 3 ? "hud_layout_whud" : "hud_layout_simple";
        }
        return "hud_layout_ar";
    }

    /**
     * Maps a controller mode to a layout slot: mode 0 gives 2, mode 3 gives 3 and mode 2 gives 1.
     * Every other mode, including 1, gives 0.
     */
    public static int toLayoutSlot(int mode) {
        if (mode != 0) {
            if (mode == 3) {
                return 3;
            }
            return mode != 2 ? 0 : 1;
        }
        return 2;
    }

    /**
     * Passes when the key is absent or the value is true or false in any letter case, e.g. TRUE
     * passes while 1 or yes throws.
     */
    public static void checkBooleanPref(Properties props, String key) throws HudConfigException {
        String value = props.getProperty(key);
        if (value == null) {
            return;
        }
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new HudConfigException("HUD配置数据损坏: " + key);
        }
    }

    /**
     * Passes when the key is absent or Integer.parseInt accepts the value. Surrounding spaces,
     * decimals and values beyond the int range, e.g. 2147483648, throw with the key in the
     * message.
     */
    public static void checkIntPref(Properties props, String key) throws HudConfigException {
        String value = props.getProperty(key);
        if (value == null) {
            return;
        }
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new HudConfigException("HUD配置数据损坏: " + key, e);
        }
    }

    /**
     * Checks that a layout string parses through parseLayoutJson and that every component is an
     * object with a non-empty type and numeric x and y.
     */
    public static void validateLayoutJson(String json) throws HudConfigException {
        try {
            SilentApkInstaller parsed = parseLayoutJson(json);
            // Relies on parseLayoutJson storing the component array in adbConnection; a
            // ClassCastException would be caught below as a RuntimeException.
            JSONArray components = (JSONArray) parsed.adbConnection;
            for (int i = 0; i < components.length(); i++) {
                JSONObject item = components.getJSONObject(i);
                // HudConfigException is a checked exception, not a RuntimeException, so this more
                // specific message escapes the catch below unwrapped.
                if (item.optString("type", "").length() == 0) {
                    throw new HudConfigException("HUD布局数据损坏: 缺少组件类型");
                }
                // getDouble throws JSONException when x or y is missing or not numeric, as
                // getJSONObject does for a non-object entry, and the catch below turns either into
                // a generic corruption error.
                item.getDouble("x");
                item.getDouble("y");
                item.optDouble("scale", 1.0d);
            }
        } catch (JSONException | RuntimeException err) {
            throw new HudConfigException("HUD布局数据损坏", err);
        }
    }
}
