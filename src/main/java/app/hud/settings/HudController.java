/*
 * Edits, previews and stores the HUD layouts on MainActivity's HUD page. Each component is a child
 * view of the canvas whose tag reads "type_<key>", with ":scale_<n>" added for the types that draw
 * their own size; saving, syncing, counting and option visibility all read that tag, so views
 * without such a tag, such as the two handles, are skipped everywhere. A layout is stored per mode
 * as JSON holding the components in canvas pixels plus a prefs object, together with a per-mode
 * lock flag; syncHudState sends the same canvas at half the coordinates to HudManager. The refresh
 * methods read each option from the layout prefs first, then from per-mode and global config keys.
 * The updating and syncing flags, or a detached listener, keep those refreshes from being taken as
 * user input.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.hud.HudImportClickListener;
import app.lorbeto.AppLog;
import app.lorbeto.HudLayoutOverride;
import app.lorbeto.HudLayouts;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.PresentationManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.managers.hud.HudDisplayModeController;
import cn.velmetra.managers.scene.SceneAutomationManager;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.view.HudComponentRenderer;
import cn.velmetra.view.LaneInfoView;
import cn.velmetra.view.MatrixTrafficLightView;
import cn.velmetra.view.TightTextView;

/**
 * The HUD page of MainActivity: the layout editor (a canvas of the components of the chosen
 * layout mode, dragged, resized, added, deleted, saved and locked per mode), the layout-mode and
 * P-gear pickers, snow mode, song, lyric, lane and traffic-light options, the live preview, and
 * export and import of the layout XML. Canvas coordinates are twice the HUD's: HudManager halves
 * them.
 */
public final class HudController {
    private static final String TAG = "HudSettings";

    /** Pause choices of the marquee, in seconds; index 1 is the default 2 s. */
    public static final int[] MARQUEE_PAUSE_SECONDS = {1, 2, 3, 5, 8};
    /** Source of a layout XML payload handed to handleLayoutXmlPayload by an export. */
    public static final int LAYOUT_SOURCE_EXPORT = 2;
    /** Source of a layout XML payload read from a picked file. */
    public static final int LAYOUT_SOURCE_FILE = 3;

    /**
     * Context for views, resources and every manager singleton this class looks up.
     */
    public final MainActivity activity;
    /**
     * May be null; every method that looks up a view checks it, and liveTick stops once it is no
     * longer shown.
     */
    public final View rootView;
    /** Opens the document picker for the import; its result goes to ResultHandler(2). */
    public final ActivityResultLauncher documentLauncher;
    /**
     * Main-looper handler, so liveTick and every canvas change it triggers run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** The layout mode being edited (0 navi, 1 SR, 2 AR, 3 simple). */
    public int currentMode = 1;
    /** False while the HUD shows currentMode only temporarily (applyHudMode without commit). */
    public boolean hudModeCommitted = true;
    /** Saved layouts are locked: drag and resize do nothing until unlocked. */
    public boolean locked;
    /**
     * The component that has the blue frame and the handles, or null; updateComponentLayout moves
     * the handles only for this view.
     */
    public View selectedView;

    /**
     * Read from "hud_snow_mode" when the controller is built; componentColor turns it into the
     * colour of new and reloaded components.
     */
    public boolean snowMode;
    /**
     * Ranges over 5..9, the values of the five threshold buttons (button index plus 5); the
     * default 7 marks the third button.
     */
    public int laneSmallThreshold = 7;
    /**
     * Written into the layout prefs by saveLayout and pushed to the canvas lanes and the
     * PresentationManager by rebuildLanes.
     */
    public boolean laneCenterAligned;
    /**
     * Same path as laneCenterAligned, but for the traffic-light components.
     */
    public boolean trafficLightCenterAligned;
    /** Lanes shown by the lane preview, 1..9. */
    public int laneColumns = 6;
    /** Light shown by the traffic-light preview: 1 red, 2 yellow, 3 green. */
    public int laneRows = 1;

    /**
     * Canvas pixel width of the song text components, kept within 60..300 by refreshSongWidth; the
     * seek bar shows it as progress width minus 60.
     */
    public int songWidth = 200;
    /**
     * Same as songWidth, for the lyric component.
     */
    public int lyricWidth = 200;
    /** Set while the code itself moves a bar or a switch, so the listeners ignore the change. */
    public boolean updatingSongWidth;
    /**
     * Guards the lyric width bar in the same way updatingSongWidth guards the song bar.
     */
    public boolean updatingLyricWidth;
    /**
     * Raised by refreshLyricOptions while it sets the merge switch.
     */
    public boolean updatingMergeLyric;
    /**
     * Raised by refreshParkMode while it sets the P-gear switch.
     */
    public boolean updatingParkMode;
    /**
     * Raised by refreshLyricOptions while it sets the two-line lyric switch.
     */
    public boolean syncingLyric;

    /**
     * Option rows and controls of the page; any of them may be null, and setVisible and the
     * refresh methods skip the null ones.
     */
    public View uploadLayout;
    /**
     * Shown only while the P-gear switch is on; both refreshLayoutVisibility and refreshParkMode
     * enforce this.
     */
    public View languageLayout;
    public SwitchMaterial parkModeSwitch;
    public Button configButton;
    public View songWidthLayout;
    public SeekBar songWidthSeekBar;
    public View lyricWidthLayout;
    public SeekBar lyricWidthSeekBar;
    /**
     * Marquee pause row; its spinner position indexes MARQUEE_PAUSE_SECONDS.
     */
    public View marqueePauseLayout;
    public Spinner marqueePauseSpinner;
    public SwitchMaterial lyricTwoLineSwitch;
    public SwitchMaterial lyricCenterSwitch;
    public View mergeLyricLayout;
    public SwitchMaterial mergeLyricSwitch;
    /**
     * Shown by refreshLayoutVisibility when a song or lyric component is on the canvas.
     */
    public View songComponentLayout;
    public View lyricComponentLayout;
    /**
     * Shown only while a cruise lane or traffic-light component is on the canvas.
     */
    public View hudIconLayout;
    public View marqueePauseItemLayout;

    /** Watches the car's snow-mode function while the page is resumed. */
    public VehicleFunctionListener sensorListener;
    /** Receives HudManager's component data for the canvas. */
    public HudDataChangedListener dataListener;
    /**
     * Created on the first selection and reused afterwards: kind 0 resizes, kind 1 deletes;
     * neither has a "type_" tag.
     */
    public HudIconView resizeHandle;
    public HudIconView deleteHandle;
    /** Ticks the canvas once a second while the preview runs. */
    public final Runnable liveTick = new Runnable() {
        @Override
        public void run() {
            // Stops by itself once the page is hidden; resumeUpdates starts it again.
            if (rootView == null || !rootView.isShown()) {
                return;
            }
            // Makes HudManager push every component's data to dataListener, which lands in
            // applyHudData.
            HudManager.getInstance(activity).forceNotifyListener();
            refreshGearSettings();
            // Reposting each 1000 ms keeps a single chain going, because startLiveUpdates removes
            // any pending tick before it posts.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Reads the lane, light and snow options from ConfigManager; currentMode stays 1 until
     * selectMode is called. The two listeners are only built here and are attached by
     * resumeUpdates.
     */
    public HudController(MainActivity activity, View rootView, ActivityResultLauncher documentLauncher) {
        this.activity = activity;
        this.rootView = rootView;
        this.documentLauncher = documentLauncher;
        ConfigManager config = ConfigManager.getInstance();
        this.snowMode = config.getBoolean("hud_snow_mode", false);
        this.laneSmallThreshold = config.getInt("hud_lane_small_threshold", 7);
        this.laneCenterAligned = config.getBoolean("hud_lane_center_aligned", false);
        this.trafficLightCenterAligned = config.getBoolean("hud_traffic_light_center_aligned", false);
        this.dataListener = new HudDataChangedListener(this);
        this.sensorListener = new VehicleFunctionListener(this);
    }

    // ---- per-mode keys and static helpers ----

    public static String modeSuffix(int mode) {
        // Mode 0 gives "_navi", 2 "_ar" and 3 "_simple"; mode 1 and every other value give
        // "_whud", so songWidthKey(1) is "hud_song_component_width_whud".
        if (mode == 0) {
            return "_navi";
        }
        if (mode == 2) {
            return "_ar";
        }
        return mode == 3 ? "_simple" : "_whud";
    }

    public static String songWidthKey(int mode) {
        return "hud_song_component_width" + modeSuffix(mode);
    }

    public static String songLyricWidthKey(int mode) {
        return "hud_song_lyric_component_width" + modeSuffix(mode);
    }

    public static String mergeLyricKey(int mode) {
        return "hud_song_merge_lyric_enabled" + modeSuffix(mode);
    }

    public static String lyricTwoLineKey(int mode) {
        return "hud_song_lyric_two_line_enabled" + modeSuffix(mode);
    }

    public static String centerAlignedKey(int mode) {
        return "hud_song_center_aligned" + modeSuffix(mode);
    }

    public static String lockedKey(int mode) {
        return "hud_locked" + modeSuffix(mode);
    }

    /** The layout JSON keys are the only imported keys stored as strings. */
    public static boolean isStringKey(String key) {
        return HudResultCallbackImpl.isLayoutKey(key);
    }

    public static int clampSongWidth(int width) {
        // For example, 40 becomes 60, 350 becomes 300, and 200 is kept.
        return Math.max(60, Math.min(300, width));
    }

    public static int clampLyricWidth(int width) {
        return Math.max(60, Math.min(300, width));
    }

    public static int countChecked(boolean[] flags) {
        int count = 0;
        // A null array counts as zero ticked entries.
        if (flags != null) {
            for (boolean flag : flags) {
                if (flag) {
                    count++;
                }
            }
        }
        return count;
    }

    /** "type_song_cover:scale_1.5" gives "song_cover"; anything else gives null. */
    public static String tagKey(Object tag) {
        // Any tag that is not a String starting with "type_" yields null; this is how the handles
        // and other helper views are skipped.
        if (!(tag instanceof String) || !((String) tag).startsWith("type_")) {
            return null;
        }
        // Drops the five characters of "type_".
        String key = ((String) tag).substring(5);
        int idx = key.indexOf(':');
        // With no colon the whole remainder is the key: "type_gear" gives "gear".
        return idx == -1 ? key : key.substring(0, idx);
    }

    public static float tagScale(Object tag, float fallback) {
        if (tag instanceof String) {
            String s = (String) tag;
            // For "type_turn_signal:scale_1.5" the index lands on ":scale_", and adding 7 skips
            // those seven characters, leaving "1.5".
            int idx = s.indexOf(":scale_");
            if (idx != -1) {
                try {
                    return Float.parseFloat(s.substring(idx + 7));
                } catch (NumberFormatException e) {
                    // A malformed number after the marker, such as ":scale_x", gives the fallback.
                    return fallback;
                }
            }
        }
        return fallback;
    }

    public static boolean isPlaceholderGear(String gear) {
        // Null, blank, "-" and "--" after trimming all count as no gear, and refreshGearSettings
        // shows P for them.
        return gear == null || gear.trim().isEmpty() || "-".equals(gear.trim()) || "--".equals(gear.trim());
    }

    public static boolean isSelfScaledType(String type) {
        // These four types size themselves: their scale lives in the tag rather than in setScaleX,
        // and saveLayout and syncHudState read it back with tagScale.
        return "turn_signal".equals(type) || "lane_info_cruise".equals(type) || "hud_autohold".equals(type) || "hud_high_beam".equals(type);
    }

    /** One pixel of drag over base pixels adds one to the scale, kept within 0.3..max. */
    public static float scaleFromDelta(HudController controller, float startScale, float delta, float base, float max) {
        // A base of zero or less falls back to 100 pixels.
        float b = base > 0 ? base : 100f;
        float scale = startScale + delta / b;
        scale = Math.max(0.3f, Math.min(max, scale));
        // For example start 1.0, delta 50, base 100 gives 1.5; a delta of -100 gives 0.0, which is
        // raised to 0.3; 1.234 is rounded to 1.23.
        return Math.round(scale * 100f) / 100f;
    }

    /** Lowers scale so that base size times scale still fits right and below the view's corner. */
    public static float clampToBounds(HudController controller, View view, float scale, float baseW, float baseH) {
        View parent = (View) view.getParent();
        // Before the parent has been laid out there is no room to measure, so the scale passes
        // through unchanged.
        if (parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
            return scale;
        }
        // Room runs from the view's left and top edges to the parent's right and bottom; a
        // negative position counts as 0.
        float roomW = parent.getWidth() - Math.max(0f, view.getX());
        float roomH = parent.getHeight() - Math.max(0f, view.getY());
        float s = scale;
        if (baseW > 0 && baseW * s > roomW) {
            // Example: parent width 800, x 600, baseW 250 at scale 1.0 needs 250 but has 200, so s
            // becomes 0.8; the height check may lower it further.
            s = roomW / baseW;
        }
        if (baseH > 0 && baseH * s > roomH) {
            s = roomH / baseH;
        }
        // The 0.3 floor wins even when that size still overruns the parent.
        return Math.max(0.3f, s);
    }

    /** Writes the scale into the tag of the components that draw their own size. */
    public static void applyScale(HudController controller, View view, String tag, float scale) {
        String base = tag;
        // Any existing scale suffix is removed first, so "type_hud_autohold:scale_1.2" with 1.5
        // becomes "type_hud_autohold:scale_1.5" instead of gaining a second suffix.
        int idx = base.indexOf(":scale_");
        if (idx != -1) {
            base = base.substring(0, idx);
        }
        view.setTag(base + ":scale_" + scale);
    }

    /** Keeps a song or lyric width inside the canvas from the component's left edge. */
    public static int adjustWidth(HudController controller, int width, boolean lyric) {
        FrameLayout canvas = controller.canvas();
        // While the canvas is unmeasured the requested width is returned as is.
        if (canvas == null || canvas.getWidth() <= 0) {
            return width;
        }
        int result = width;
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            String key = tagKey(child.getTag());
            boolean match = lyric ? "song_lyric".equals(key) : ("song_2line".equals(key) || "song_1line".equals(key));
            if (match) {
                float scale = child.getScaleX() > 0 ? child.getScaleX() : 1f;
                // Room is measured in unscaled pixels: canvas 800, x 500, scale 1.5 gives (800 -
                // 500) / 1.5 = 200.
                int room = (int) ((canvas.getWidth() - child.getX()) / scale);
                // The width is lowered only when the room is at least 60: a request of 300 with
                // room 200 gives 200, while a room of 40 leaves 300.
                if (room >= 60 && result > room) {
                    result = clampSongWidth(room);
                }
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params != null) {
                    params.width = result;
                    child.setLayoutParams(params);
                }
            }
        }
        return result;
    }

    public final int dp(float value) {
        // The 0.5 rounds to the nearest pixel: 14 dp at density 2.0 gives 28.5, which truncates to
        // 28.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- the canvas ----

    public final FrameLayout canvas() {
        // The editor canvas is the view with id container_lanes in the page; null whenever
        // rootView is null.
        return rootView == null ? null : (FrameLayout) rootView.findViewById(R.id.container_lanes);
    }

    public final boolean hasComponent(String key) {
        FrameLayout canvas = canvas();
        if (canvas == null || key == null) {
            return false;
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            // Only tagged components match, so the handles never count.
            if (key.equals(tagKey(canvas.getChildAt(i).getTag()))) {
                return true;
            }
        }
        return false;
    }

    public final int componentColor() {
        // Orange in snow mode and white otherwise; new components get this colour, and
        // refreshSnowComponents recolours the ones already placed.
        return snowMode ? 0xFFFF7E00 : Color.WHITE;
    }

    /**
     * Builds the data of a new component. With addToCanvas the view is also put on the canvas at
     * a free spot, selected, and data.x and data.y are its canvas position.
     */
    public final HudComponentData createComponent(String type, String text, float x, float y, boolean addToCanvas) {
        // data keeps the given x and y unless the cascade below replaces them.
        HudComponentData data = new HudComponentData(type, text, x, y, componentColor());
        if (addToCanvas) {
            // Adding a component is editing: a locked layout is unlocked.
            locked = false;
            FrameLayout canvas = canvas();
            if (canvas != null) {
                // (0, 0) means the caller wants automatic placement; a component explicitly
                // requested at the origin is cascaded as well.
                if (x == 0f && y == 0f) {
                    // New components cascade from the top left so they do not cover each other.
                    int n = 0;
                    // Counts only tagged components, so the handles do not shift the cascade.
                    for (int i = 0; i < canvas.getChildCount(); i++) {
                        if (tagKey(canvas.getChildAt(i).getTag()) != null) {
                            n++;
                        }
                    }
                    data.x = 20f + (n % 6) * 40f;
                    // Positions repeat every six components: n = 0 gives (20, 20), n = 1 gives
                    // (60, 44), and n = 6 returns to (20, 20).
                    data.y = 20f + (n % 6) * 24f;
                    // The horizontal guide spans the full width, so it starts at x 0; the vertical
                    // guide spans the full height, so it starts at y 0.
                    if ("guide_line_horizontal".equals(type)) {
                        data.x = 0f;
                    } else if ("guide_line".equals(type)) {
                        data.y = 0f;
                    }
                }
                View view = addComponentView(canvas, data);
                if (view != null) {
                    selectedView = view;
                    selectComponent(view);
                }
                // Brings up the option rows that the new component needs.
                refreshLayout();
            }
        }
        return data;
    }

    /** Adds one component view at data.x, data.y (canvas pixels) with data.scale. */
    public final View addComponentView(FrameLayout canvas, HudComponentData data) {
        View view = null;
        try {
            view = HudComponentRenderer.createComponent(activity, data, true, data.color);
        } catch (RuntimeException e) {
            AppLog.w(TAG, "Failed to render component " + data.type + ": " + e.getMessage());
        }
        if (view == null) {
            TextView tv = new TextView(activity);
            // The fallback shows the component's text, or its type name when the text is empty.
            tv.setText(data.text == null || data.text.isEmpty() ? data.type : data.text);
            tv.setTextColor(data.color);
            tv.setTextSize(18f);
            view = tv;
        }
        // Keeps the renderer's own FrameLayout params when it set any, otherwise wraps the
        // content.
        FrameLayout.LayoutParams params = view.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) view.getLayoutParams()
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        String type = data.type;
        if ("song_2line".equals(type) || "song_1line".equals(type)) {
            // Song and lyric widths come from the current per-mode fields; the other sizes are
            // fixed canvas pixels.
            params.width = songWidth;
        } else if ("song_lyric".equals(type)) {
            params.width = lyricWidth;
        } else if ("song_cover".equals(type)) {
            params.width = 100;
            params.height = 112;
        } else if ("turn_signal".equals(type) || "volume".equals(type)) {
            params.height = 36;
        } else if ("guide_line".equals(type)) {
            params.width = 50;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if ("guide_line_horizontal".equals(type)) {
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = 50;
        }
        // Top-start gravity makes setX and setY offsets from the canvas's top-left corner.
        params.gravity = Gravity.TOP | Gravity.START;
        float scale = data.scale > 0 ? data.scale : 1f;
        String tag = "type_" + type;
        // The suffix is written only for a scale other than 1, so a self-scaled component at 1.0
        // has a bare tag and tagScale falls back to 1.
        if (isSelfScaledType(type) && scale != 1f) {
            tag = tag + ":scale_" + scale;
        }
        view.setTag(tag);
        canvas.addView(view, params);
        // A pivot of (0, 0) makes scaling grow right and down from the top-left corner, which
        // matches the corner math in updateComponentLayout and clampToBounds.
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setX(data.x);
        view.setY(data.y);
        // Self-scaled types get the scale through their own setters, the turn signal as a bitmap
        // drawn at that scale, and every other type through view scaling.
        if ("lane_info_cruise".equals(type) && view instanceof LaneInfoView) {
            ((LaneInfoView) view).setScale(scale);
        } else if ("hud_autohold".equals(type)) {
            HudComponentRenderer.setAutoHoldComponentScale(view, scale);
        } else if ("hud_high_beam".equals(type)) {
            HudComponentRenderer.setHighBeamComponentScale(view, scale);
        } else if ("turn_signal".equals(type)) {
            Bitmap bitmap = HudManager.getInstance(activity).getTurnSignalBitmap(true, true, scale);
            if (bitmap != null && view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(bitmap);
            }
        } else {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        // Each component gets its own drag listener bound to this controller.
        view.setOnTouchListener(new HudDragListener(this));
        return view;
    }

    /** Loads the saved layout of mode into the canvas and reads that mode's lock. */
    public final void loadLayout(int mode) {
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        // Clearing the selection before removeAllViews leaves no stale frame; removeAllViews also
        // detaches the handles, and selectComponent adds them back.
        clearSelectedView();
        canvas.removeAllViews();
        // The lock is stored per mode, so switching modes can switch the lock as well.
        locked = ConfigManager.getInstance().getBoolean(lockedKey(mode), false);
        JSONArray components = layoutComponents(mode);
        int color = componentColor();
        for (int i = 0; i < components.length(); i++) {
            JSONObject item = components.optJSONObject(i);
            // Entries that are not objects, or that have no type, are skipped without failing the
            // load.
            if (item == null) {
                continue;
            }
            String type = item.optString("type", "");
            if (type.isEmpty()) {
                continue;
            }
            // Missing coordinates become 0 and are not cascaded here; the colour follows the
            // current snow mode rather than any stored value.
            HudComponentData data = new HudComponentData(type, item.optString("text", ""), (float) item.optDouble("x", 0), (float) item.optDouble("y", 0), color);
            data.scale = (float) item.optDouble("scale", 1.0);
            addComponentView(canvas, data);
        }
        // Lane options, option rows and buttons are set first, then HudManager pushes live data
        // into the new views.
        rebuildLanes();
        refreshLayout();
        updateButtons();
        HudManager.getInstance(activity).forceNotifyListener();
    }

    public static JSONObject layoutRoot(int mode) {
        // The stored value may be a bare JSON array of components or an object holding
        // "components" and "prefs"; the default is "[]".
        String json = ConfigManager.getInstance().getString(HudLayouts.layoutKey(mode), "[]");
        try {
            String j = json == null ? "" : json.trim();
            // An empty string or an array is wrapped as {"components": [...]} with no prefs
            // object.
            if (j.isEmpty() || j.startsWith("[")) {
                JSONObject root = new JSONObject();
                root.put("components", j.isEmpty() ? new JSONArray() : new JSONArray(j));
                return root;
            }
            return new JSONObject(j);
        } catch (Exception e) {
            // A parse error yields an empty object, which layoutComponents and layoutPrefs turn
            // into an empty array and an empty object.
            AppLog.w(TAG, "Bad HUD layout for mode " + mode + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    public static JSONArray layoutComponents(int mode) {
        JSONArray components = layoutRoot(mode).optJSONArray("components");
        return components == null ? new JSONArray() : components;
    }

    public static JSONObject layoutPrefs(int mode) {
        JSONObject prefs = layoutRoot(mode).optJSONObject("prefs");
        return prefs == null ? new JSONObject() : prefs;
    }

    /** Writes the canvas and this mode's options as the layout JSON of mode, and its lock. */
    public final void saveLayout(int mode) {
        FrameLayout canvas = canvas();
        JSONArray components = new JSONArray();
        if (canvas != null) {
            for (int i = 0; i < canvas.getChildCount(); i++) {
                View child = canvas.getChildAt(i);
                String key = tagKey(child.getTag());
                if (key == null) {
                    continue;
                }
                try {
                    JSONObject item = new JSONObject();
                    item.put("type", key);
                    item.put("text", child instanceof TextView ? ((TextView) child).getText().toString() : "");
                    // Positions are stored in canvas pixels, twice the HUD's coordinates;
                    // syncHudState halves them and this method does not.
                    item.put("x", (double) child.getX());
                    item.put("y", (double) child.getY());
                    // Self-scaled types store the scale from their tag, all others their view
                    // scaleX.
                    item.put("scale", (double) (isSelfScaledType(key) ? tagScale(child.getTag(), 1f) : child.getScaleX()));
                    components.put(item);
                } catch (Exception e) {
                    AppLog.w(TAG, "Skip component " + key + ": " + e.getMessage());
                }
            }
        } else {
            // Without a canvas the stored components are kept, so only the prefs and the lock are
            // rewritten.
            components = layoutComponents(mode);
        }
        ConfigManager config = ConfigManager.getInstance();
        HudLayoutOverride prefs = new HudLayoutOverride();
        // Every prefs field is marked present, so each option is stored explicitly with the
        // layout.
        prefs.hasSongComponentWidth = true;
        // The per-mode config value wins over the field; the field is used only when that key is
        // unset.
        prefs.songComponentWidth = config.getInt(songWidthKey(mode), songWidth);
        prefs.hasSongLyricComponentWidth = true;
        prefs.songLyricComponentWidth = config.getInt(songLyricWidthKey(mode), lyricWidth);
        prefs.hasSongCenterAligned = true;
        // The per-mode key falls back to the global key, and that in turn to false; the next two
        // options follow the same chain.
        prefs.songCenterAligned = config.getBoolean(centerAlignedKey(mode), config.getBoolean("hud_song_center_aligned", false));
        prefs.hasSongMergeLyricEnabled = true;
        prefs.songMergeLyricEnabled = config.getBoolean(mergeLyricKey(mode), config.getBoolean("hud_song_merge_lyric_enabled", false));
        prefs.hasSongLyricTwoLineEnabled = true;
        prefs.songLyricTwoLineEnabled = config.getBoolean(lyricTwoLineKey(mode), config.getBoolean("hud_song_lyric_two_line_enabled", false));
        prefs.hasLaneSmallThreshold = true;
        prefs.laneSmallThreshold = laneSmallThreshold;
        prefs.hasLaneCenterAligned = true;
        prefs.laneCenterAligned = laneCenterAligned;
        prefs.hasTrafficLightCenterAligned = true;
        prefs.trafficLightCenterAligned = trafficLightCenterAligned;
        try {
            config.setString(HudLayouts.layoutKey(mode), HudLayouts.buildLayoutJson(components, prefs));
        } catch (Exception e) {
            // If building fails, the stored layout string stays as it was, and the lock below is
            // written anyway.
            AppLog.e(TAG, "Failed to build HUD layout JSON", e);
        }
        config.setBoolean(lockedKey(mode), locked);
    }

    /** Clears the selection before the canvas is written, so no handle is left over. */
    public final void snapshotLayout() {
        // Clearing first also removes the selection frame from the view before the state is sent.
        clearSelectedView();
        syncHudState();
    }

    /** Sends the canvas as it stands to HudManager and so to the HUD. */
    public final void syncHudState() {
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        List<HudComponentData> list = new ArrayList<>();
        int color = componentColor();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            String key = tagKey(child.getTag());
            if (key == null) {
                continue;
            }
            String text = child instanceof TextView ? ((TextView) child).getText().toString() : "";
            // Halving maps the canvas to HUD coordinates, so (400, 100) on the canvas becomes
            // (200, 50); the scale is sent unchanged.
            HudComponentData data = new HudComponentData(key, text, child.getX() * 0.5f, child.getY() * 0.5f, color);
            data.scale = isSelfScaledType(key) ? tagScale(child.getTag(), 1f) : child.getScaleX();
            list.add(data);
        }
        HudManager.getInstance(activity).syncHudLayout(list);
    }

    /** Drops the edits: HudManager and the canvas read the saved layout of currentMode again. */
    public final void reloadLayout() {
        HudManager hudManager = HudManager.getInstance(activity);
        // HudManager rereads the stored layout and pushes its snapshot to the HUD before the
        // canvas reloads from the same config.
        hudManager.loadLayoutConfig(currentMode);
        hudManager.syncHudLayout(hudManager.snapshotComponents());
        loadLayout(currentMode);
        refreshSongSettings();
        AppLog.showToast(activity, "布局已重新加载");
    }

    // ---- selection and handles ----

    public final void selectComponent(View view) {
        FrameLayout canvas = canvas();
        if (view == null || canvas == null) {
            return;
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            // Removes the frame from every other tagged component, so at most one component is
            // framed.
            if (tagKey(child.getTag()) != null && child != view) {
                child.setForeground(null);
            }
        }
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        // The stroke is at least 1 px even on low-density screens.
        frame.setStroke(Math.max(1, dp(1.5f)), 0xFF4FC3F7);
        view.setForeground(frame);
        if (resizeHandle == null) {
            // Both handles are created once and reused; the delete handle runs HudActionRunnable
            // kind 1.
            resizeHandle = new HudIconView(this, activity, 0);
            deleteHandle = new HudIconView(this, activity, 1);
            deleteHandle.setOnClickListener(v -> new HudActionRunnable(this, 1).run());
        }
        // The scale listener is rebuilt on each selection so it acts on the newly selected view.
        resizeHandle.setOnTouchListener(new HudScaleListener(this, view));
        int size = dp(28f);
        for (View handle : new View[]{resizeHandle, deleteHandle}) {
            // A handle is added back if removeAllViews or another parent took it away.
            if (handle.getParent() != canvas) {
                if (handle.getParent() instanceof ViewGroup) {
                    ((ViewGroup) handle.getParent()).removeView(handle);
                }
                canvas.addView(handle, new FrameLayout.LayoutParams(size, size));
            }
            // Keeps the handles drawn above the components; while the layout is locked they stay
            // hidden.
            handle.bringToFront();
            handle.setVisibility(locked ? View.GONE : View.VISIBLE);
        }
        updateComponentLayout(view);
        // A new view has no size before its first layout pass.
        view.post(() -> updateComponentLayout(view));
        updateButtons();
    }

    /** Keeps the resize handle at the bottom right and the delete handle at the top right. */
    public final void updateComponentLayout(View view) {
        if (view == null || resizeHandle == null || view != selectedView) {
            return;
        }
        // With a top-left pivot the scaled right edge is x + width * scale: x 100, width 200,
        // scale 1.5 gives 400.
        float right = view.getX() + view.getWidth() * view.getScaleX();
        float bottom = view.getY() + view.getHeight() * view.getScaleY();
        // Half of the 28 dp handle, so each handle's centre sits on the corner it marks.
        int half = dp(14f);
        resizeHandle.setX(right - half);
        resizeHandle.setY(bottom - half);
        deleteHandle.setX(right - half);
        deleteHandle.setY(view.getY() - half);
    }

    public final void clearSelectedView() {
        if (selectedView != null) {
            selectedView.setForeground(null);
        }
        selectedView = null;
        if (resizeHandle != null) {
            // The handles stay attached to the canvas, only hidden, so the next selection reuses
            // them.
            resizeHandle.setVisibility(View.GONE);
            deleteHandle.setVisibility(View.GONE);
        }
    }

    /** Editor buttons and hint follow the lock and the selection. */
    public final void updateButtons() {
        if (rootView == null) {
            return;
        }
        TextView hint = rootView.findViewById(R.id.tv_hudEditorHint);
        if (hint != null) {
            // Locked wins over selected, and selected wins over the plain unlocked hint.
            hint.setText(locked ? R.string.hudset_hint_locked : (selectedView != null ? R.string.hudset_hint_selected : R.string.hudset_hint_unlocked));
        }
        View unlock = rootView.findViewById(R.id.btn_hudModeNoNav);
        if (unlock != null) {
            // The button with id btn_hudModeNoNav is enabled only while locked and shown at half
            // alpha otherwise.
            unlock.setEnabled(locked);
            unlock.setAlpha(locked ? 1f : 0.5f);
        }
        // A locked layout hides the handles even while a component is selected.
        if (resizeHandle != null && locked) {
            resizeHandle.setVisibility(View.GONE);
            deleteHandle.setVisibility(View.GONE);
        }
    }

    // ---- modes ----

    /** Shows mode on the HUD without storing it. */
    public final void applyHudMode(int mode) {
        HudManager.getInstance(activity).applyTemporaryHudDisplayMode(mode);
    }

    /** Stores mode as the HUD's mode and shows it. */
    public final void commitHudMode(int mode) {
        // Committing stores the mode in HudManager and in HudDisplayModeController as both target
        // and current mode, then reports it to scene automation as a manual choice.
        HudManager.getInstance(activity).applyHudDisplayMode(mode);
        HudDisplayModeController.getInstance(activity).setTargetMode(mode);
        HudDisplayModeController.getInstance(activity).setHudDisplayMode(mode);
        SceneAutomationManager.getInstance(activity).onManualHudDisplayModeSelected(mode);
    }

    /** Sets the edited mode; its layout is loaded by loadLayout. */
    public final void selectMode(int mode) {
        currentMode = mode;
        // Only the mode labels change here; the canvas keeps showing the old layout until
        // loadLayout runs.
        refreshModeButtons();
    }

    /** The mode picked in the mode picker: the edits of the old mode are kept, the new one shown. */
    public final void applyLayoutMode(int mode) {
        // The old mode is saved and persisted before currentMode changes, while the canvas still
        // holds the old layout; loading first would lose those edits.
        saveLayout(currentMode);
        ConfigManager.getInstance().saveProperties();
        selectMode(mode);
        hudModeCommitted = true;
        commitHudMode(mode);
        loadLayout(mode);
        refreshSongSettings();
        refreshLaneOptions();
        refreshTrafficLightOptions();
        refreshLayoutVisibility();
        AppLog.showToast(activity, "已切换至 " + HudLayouts.layoutModeName(mode) + " 模式");
    }

    /** A car without mode switching keeps mode 1 (SR). */
    public final void applyFallbackLayout() {
        // Same steps as applyLayoutMode without saving the old mode or refreshing the lane and
        // light options.
        selectMode(1);
        hudModeCommitted = true;
        commitHudMode(1);
        loadLayout(1);
        refreshSongSettings();
        AppLog.showToast(activity, "当前车型仅支持 " + HudLayouts.layoutModeName(1) + " 模式");
    }

    /**
     * The layout-mode picker. callback.mode 1 picks the edited HUD mode (marked: mode), any other
     * the P-gear target. The choice goes to HudDialogClickListener kind 0.
     */
    public final void requestLayoutFile(int mode, HudResultCallbackImpl callback) {
        // callback.mode 1 means the edited HUD mode; any other value means the P-gear target.
        boolean parkTarget = callback.mode != 1;
        // The tick marks the stored park target, or the given mode for the edit picker.
        int marked = parkTarget ? SceneAutomationManager.getInstance(activity).getParkHudModeTarget() : mode;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(parkTarget ? R.string.hudset_park_target_title : R.string.hudset_mode_picker_title);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20f);
        list.setPadding(pad, dp(8f), pad, dp(8f));
        // The dialog goes into the holder after the buttons are built, so their listeners can
        // dismiss it later.
        AlertDialog[] holder = new AlertDialog[1];
        for (int m : HudLayouts.layoutModes) {
            // Modes that the current car does not support are left out of the list.
            if (!HudLayouts.isValidLayoutIndex(m)) {
                continue;
            }
            MaterialButton option = new MaterialButton(activity, null, 0);
            option.setAllCaps(false);
            option.setText(m == marked ? HudLayouts.layoutModeName(m) + "  ✓" : HudLayouts.layoutModeName(m));
            option.setTextSize(16f);
            option.setMinHeight(dp(52f));
            option.setTextColor(m == marked ? 0xFF4FC3F7 : 0xFFF2F4F7);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6f);
            // Each option hands its mode, kind 0, the holder and the callback to
            // HudDialogClickListener.
            option.setOnClickListener(new HudDialogClickListener(m, 0, holder, callback));
            list.addView(option, params);
        }
        builder.setView(list);
        builder.setNegativeButton(R.string.menu_cancel, null);
        holder[0] = builder.create();
        holder[0].show();
    }

    // ---- page lifecycle ----

    /** Every visit to the page: live data back on, and the HUD shows the edited mode. */
    public final void onPageShown() {
        resumeUpdates();
        HudManager hudManager = HudManager.getInstance(activity);
        // When the HUD currently shows another mode, the edited mode is shown temporarily and
        // marked as not committed.
        if (hudManager.getEffectiveHudDisplayMode() != currentMode) {
            hudModeCommitted = false;
            applyHudMode(currentMode);
        }
        refreshParkMode();
        refreshHudPreview();
    }

    /** Listener for the canvas data and the car's snow-mode function (onResume, page shown). */
    public final void resumeUpdates() {
        HudManager.getInstance(activity).setListener(dataListener);
        VehicleSensorManager sensors = VehicleSensorManager.getInstance(activity);
        // Unregistering first keeps a repeated resume from registering the listener twice.
        sensors.unregisterListener(sensorListener);
        sensors.registerListener(sensorListener);
        // The one-second ticks run only in preview mode.
        if (HudManager.getInstance(activity).isPreviewMode()) {
            startLiveUpdates();
        }
    }

    public final void startLiveUpdates() {
        // Removing first keeps a single tick chain however often this is called.
        handler.removeCallbacks(liveTick);
        handler.post(liveTick);
    }

    public final void stopLiveUpdates() {
        handler.removeCallbacks(liveTick);
    }

    /** The preview shows every component with its sample data. */
    public final void startPreview() {
        clearSelectedView();
        HudManager.getInstance(activity).forceNotifyListener();
        refreshPreview();
    }

    /** Data from HudManager for one component of the canvas (posted to the UI thread). */
    public final void applyHudData(String type, String text, Bitmap image) {
        FrameLayout canvas = canvas();
        if (canvas == null || type == null) {
            return;
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            if (type.equals(tagKey(child.getTag()))) {
                // The turn signal is skipped; its bitmap is set in addComponentView.
                if ("turn_signal".equals(type)) {
                    continue;
                }
                // Every component with this type is updated, so duplicates of a type all receive
                // the same data.
                HudComponentRenderer.updateComponentContent(child, type, text, image, true);
            }
        }
    }

    /** Pulls every component's data from HudManager into the canvas again. */
    public final void refreshHudPreview() {
        HudManager.getInstance(activity).forceNotifyListener();
        refreshGearSettings();
        refreshPreview();
    }

    /** The preview row and the preview label follow the HUD switch and the preview mode. */
    public final void refreshPreview() {
        if (rootView == null) {
            return;
        }
        boolean preview = HudManager.getInstance(activity).isPreviewMode();
        TextView state = rootView.findViewById(R.id.tv_hudPreviewState);
        if (state != null) {
            state.setText(preview ? R.string.hudset_preview_on : R.string.hudset_preview_off);
        }
        // Turning preview off stops the ticks, but turning it on does not start them here;
        // resumeUpdates does that.
        if (!preview) {
            stopLiveUpdates();
        }
    }

    /** The gear component shows the current gear, P when there is none. */
    public final void refreshGearSettings() {
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        String gear = HudManager.getInstance(activity).getCurrentDisplayGear();
        if (isPlaceholderGear(gear)) {
            gear = "P";
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            // Only TextView components tagged "gear" show the gear.
            if ("gear".equals(tagKey(child.getTag())) && child instanceof TextView) {
                ((TextView) child).setText(gear);
            }
        }
    }

    // ---- option rows ----

    public final void refreshModeButtons() {
        if (rootView == null) {
            return;
        }
        TextView label = rootView.findViewById(R.id.tv_hudCurrentMode);
        if (label != null) {
            label.setText(activity.getString(R.string.hudset_current_mode, HudLayouts.layoutModeName(currentMode)));
        }
        Button modeButton = rootView.findViewById(R.id.btn_gearPSetting);
        if (modeButton != null) {
            modeButton.setText(activity.getString(R.string.hudset_switch_mode, HudLayouts.layoutModeName(currentMode)));
        }
    }

    /** Rows show only for components on the canvas, and the editor only with the HUD on. */
    public final void refreshLayoutVisibility() {
        boolean song = hasComponent("song_2line") || hasComponent("song_1line");
        boolean lyric = hasComponent("song_lyric");
        // Cruise lanes and both traffic-light types share the icon row.
        boolean cruise = hasComponent("lane_info_cruise") || hasComponent("traffic_light_cruise") || hasComponent("traffic_light");
        setVisible(songComponentLayout, song || lyric);
        setVisible(songWidthLayout, song);
        setVisible(lyricComponentLayout, lyric);
        setVisible(lyricWidthLayout, lyric);
        setVisible(mergeLyricLayout, song);
        setVisible(marqueePauseItemLayout, song || lyric);
        setVisible(marqueePauseLayout, song || lyric);
        setVisible(hudIconLayout, cruise);
        setVisible(languageLayout, parkModeSwitch != null && parkModeSwitch.isChecked());
        if (rootView != null) {
            View empty = rootView.findViewById(R.id.tv_hudCanvasEmpty);
            FrameLayout canvas = canvas();
            boolean none = true;
            if (canvas != null) {
                // The loop stops at the first tagged child; the empty hint shows only when none is
                // found.
                for (int i = 0; i < canvas.getChildCount() && none; i++) {
                    none = tagKey(canvas.getChildAt(i).getTag()) == null;
                }
            }
            setVisible(empty, none);
        }
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Canvas-dependent parts of the page after components came or went. */
    public final void refreshLayout() {
        refreshLayoutVisibility();
        if (selectedView != null) {
            updateComponentLayout(selectedView);
        }
    }

    public final boolean shouldAdjustSongWidth() {
        return hasComponent("song_2line") || hasComponent("song_1line");
    }

    public final boolean shouldAdjustLyricWidth() {
        return hasComponent("song_lyric");
    }

    public final void refreshSongSettings() {
        refreshSongWidth();
        refreshLyricWidth();
        refreshLyricOptions();
        refreshCenterAlignment();
    }

    public final void refreshSongWidth() {
        ConfigManager config = ConfigManager.getInstance();
        JSONObject prefs = layoutPrefs(currentMode);
        // The fallback chain is layout prefs, then the per-mode key, then the global key, then
        // 200: with no prefs and a per-mode value of 350 the width becomes 300 and the bar
        // progress 240.
        int width = config.getInt(songWidthKey(currentMode), config.getInt("hud_song_component_width", 200));
        songWidth = clampSongWidth(prefs.optInt("songComponentWidth", width));
        if (songWidthSeekBar != null) {
            // While the flag is up, the bar's listener ignores this programmatic change.
            updatingSongWidth = true;
            songWidthSeekBar.setProgress(songWidth - 60);
            updatingSongWidth = false;
        }
    }

    public final void refreshLyricWidth() {
        ConfigManager config = ConfigManager.getInstance();
        JSONObject prefs = layoutPrefs(currentMode);
        int width = config.getInt(songLyricWidthKey(currentMode), config.getInt("hud_song_lyric_component_width", 200));
        lyricWidth = clampLyricWidth(prefs.optInt("songLyricComponentWidth", width));
        if (lyricWidthSeekBar != null) {
            updatingLyricWidth = true;
            lyricWidthSeekBar.setProgress(lyricWidth - 60);
            updatingLyricWidth = false;
        }
    }

    public final void refreshLyricOptions() {
        ConfigManager config = ConfigManager.getInstance();
        JSONObject prefs = layoutPrefs(currentMode);
        // Both options follow the same chain as the widths: layout prefs, then the per-mode key,
        // then the global key, then false.
        boolean twoLine = prefs.optBoolean("songLyricTwoLineEnabled", config.getBoolean(lyricTwoLineKey(currentMode), config.getBoolean("hud_song_lyric_two_line_enabled", false)));
        boolean merge = prefs.optBoolean("songMergeLyricEnabled", config.getBoolean(mergeLyricKey(currentMode), config.getBoolean("hud_song_merge_lyric_enabled", false)));
        if (lyricTwoLineSwitch != null) {
            syncingLyric = true;
            lyricTwoLineSwitch.setChecked(twoLine);
            syncingLyric = false;
        }
        if (mergeLyricSwitch != null) {
            updatingMergeLyric = true;
            mergeLyricSwitch.setChecked(merge);
            updatingMergeLyric = false;
        }
    }

    public final void refreshCenterAlignment() {
        if (lyricCenterSwitch == null) {
            return;
        }
        ConfigManager config = ConfigManager.getInstance();
        boolean center = layoutPrefs(currentMode).optBoolean("songCenterAligned", config.getBoolean(centerAlignedKey(currentMode), config.getBoolean("hud_song_center_aligned", false)));
        // Here the listener is detached and reattached as HudSettingCheckedListener kind 1 instead
        // of using a flag, and only when the value actually differs.
        if (lyricCenterSwitch.isChecked() != center) {
            lyricCenterSwitch.setOnCheckedChangeListener(null);
            lyricCenterSwitch.setChecked(center);
            lyricCenterSwitch.setOnCheckedChangeListener(new HudSettingCheckedListener(this, 1));
        }
    }

    /** Song components of the canvas take the current widths. */
    public final void refreshComponentSizes() {
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            String key = tagKey(child.getTag());
            // -1 marks non-song components, whose widths are left alone.
            int width = "song_lyric".equals(key) ? lyricWidth : ("song_2line".equals(key) || "song_1line".equals(key) ? songWidth : -1);
            if (width > 0 && child.getLayoutParams() != null) {
                child.getLayoutParams().width = width;
                child.requestLayout();
            }
        }
    }

    /** The two-line lyric option redraws the lyric components with their placeholder text. */
    public final void refreshLyricViews() {
        boolean twoLine = lyricTwoLineSwitch != null && lyricTwoLineSwitch.isChecked();
        // Lyric components get placeholder text in one- or two-line form to match the switch.
        applyHudData("song_lyric", HudComponentRenderer.buildSongLyricPreviewText(twoLine), null);
        refreshComponentSizes();
    }

    /** The center option realigns the song texts of the canvas. */
    public final void refreshSongViews() {
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            String key = tagKey(child.getTag());
            if ("song_2line".equals(key) || "song_1line".equals(key) || "song_lyric".equals(key)) {
                HudComponentRenderer.applySongTextAlignment(child);
            }
        }
    }

    /** The marquee pause picked in the spinner (position in MARQUEE_PAUSE_SECONDS). */
    public final void setMarqueePause(int position) {
        // Positions outside the table are ignored; position 3 picks 5 s, which becomes a 5000 ms
        // edge pause.
        if (position < 0 || position >= MARQUEE_PAUSE_SECONDS.length) {
            return;
        }
        int seconds = MARQUEE_PAUSE_SECONDS[position];
        // When the stored pause already matches, nothing is written or reapplied.
        if (ConfigManager.getInstance().getInt("hud_song_marquee_pause_s", 2) == seconds) {
            return;
        }
        ConfigManager.getInstance().setInt("hud_song_marquee_pause_s", seconds);
        ConfigManager.getInstance().saveProperties();
        TightTextView.setBounceMarqueeEdgePauseMs(seconds * 1000L);
    }

    /** Merged lyrics are turned on only after the user agrees; task then turns them on. */
    public final void confirmMergeLyric(Runnable task) {
        // Cancel does nothing, so merged lyrics stay off unless OK runs the task.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hudset_merge_lyric_title)
                .setMessage(R.string.hudset_merge_lyric_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, new RunnableClickListener(task))
                .show();
    }

    /** Adding the lyric component: with merged lyrics on, the user is asked first. */
    public final void configureLyricComponent(Runnable addTask) {
        boolean merge = mergeLyricSwitch != null && mergeLyricSwitch.isChecked();
        // The question is asked only when merged lyrics are on and a song component is already on
        // the canvas; otherwise the lyric is added at once.
        if (!merge || !(hasComponent("song_2line") || hasComponent("song_1line"))) {
            addTask.run();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hudset_lyric_add_title)
                .setMessage(R.string.hudset_lyric_add_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, new RunnableClickListener(addTask))
                .show();
    }

    // ---- lanes and traffic lights ----

    public final void refreshLaneOptions() {
        if (rootView == null) {
            return;
        }
        // Button i stands for i + 1 lanes, so laneColumns 6 marks the sixth button.
        int[] laneButtons = {R.id.btn_nav_1, R.id.btn_nav_2, R.id.btn_nav_3, R.id.btn_nav_4, R.id.btn_nav_5, R.id.btn_nav_6, R.id.btn_nav_7, R.id.btn_nav_8, R.id.btn_nav_9};
        for (int i = 0; i < laneButtons.length; i++) {
            markOption(rootView.findViewById(laneButtons[i]), i + 1 == laneColumns);
        }
        // Button i stands for threshold i + 5, so the default 7 marks the third button,
        // img_gear_1.
        int[] thresholdButtons = {R.id.img_gear_minus_1, R.id.img_gear_0, R.id.img_gear_1, R.id.img_gear_2, R.id.img_gear_3};
        for (int i = 0; i < thresholdButtons.length; i++) {
            markOption(rootView.findViewById(thresholdButtons[i]), i + 5 == laneSmallThreshold);
        }
        SwitchMaterial center = rootView.findViewById(R.id.swidget_hudLaneCenter);
        if (center != null && center.isChecked() != laneCenterAligned) {
            center.setOnCheckedChangeListener(null);
            center.setChecked(laneCenterAligned);
            // Reattached as kind 3 after the silent change.
            center.setOnCheckedChangeListener(new HudSettingCheckedListener(this, 3));
        }
    }

    public final void refreshTrafficLightOptions() {
        if (rootView == null) {
            return;
        }
        int[] lightButtons = {R.id.btn_traffic_red, R.id.btn_traffic_yellow, R.id.btn_traffic_green};
        for (int i = 0; i < lightButtons.length; i++) {
            // Red, yellow and green stand for laneRows 1, 2 and 3.
            markOption(rootView.findViewById(lightButtons[i]), i + 1 == laneRows);
        }
        SwitchMaterial center = rootView.findViewById(R.id.swidget_hudTrafficLightAxialCenter);
        if (center != null && center.isChecked() != trafficLightCenterAligned) {
            center.setOnCheckedChangeListener(null);
            center.setChecked(trafficLightCenterAligned);
            // Reattached as kind 4 after the silent change.
            center.setOnCheckedChangeListener(new HudSettingCheckedListener(this, 4));
        }
    }

    public final void markOption(View button, boolean active) {
        if (button == null) {
            return;
        }
        button.setSelected(active);
        // Unselected options are dimmed to 0.55 alpha and, for text buttons, drawn in normal
        // weight.
        button.setAlpha(active ? 1f : 0.55f);
        if (button instanceof TextView) {
            ((TextView) button).setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /** The lane and traffic-light components of the canvas and the HUD take the current options. */
    public final void rebuildLanes() {
        FrameLayout canvas = canvas();
        if (canvas != null) {
            for (int i = 0; i < canvas.getChildCount(); i++) {
                View child = canvas.getChildAt(i);
                if (child instanceof LaneInfoView) {
                    LaneInfoView lane = (LaneInfoView) child;
                    lane.setSmallIconThreshold(laneSmallThreshold);
                    lane.setCenterAligned(laneCenterAligned);
                    lane.setSnowMode(snowMode);
                    // The lane preview shows laneColumns lanes.
                    lane.setPreviewData(laneColumns);
                } else if (child instanceof MatrixTrafficLightView) {
                    MatrixTrafficLightView lights = (MatrixTrafficLightView) child;
                    lights.setCenterAligned(trafficLightCenterAligned);
                    List<MatrixTrafficLightView.LightState> states = new ArrayList<>();
                    // One preview light: laneRows 1 shows red, 2 yellow, and any other value
                    // green, with fixed preview values.
                    states.add(new MatrixTrafficLightView.LightState(laneRows == 1 ? MatrixTrafficLightView.STATUS_RED : (laneRows == 2 ? MatrixTrafficLightView.STATUS_YELLOW : MatrixTrafficLightView.STATUS_GREEN), 30, 0));
                    lights.updateLights(states);
                }
            }
        }
        // Without a presentation only the canvas changes; the HUD takes the options once a
        // PresentationManager exists.
        PresentationManager pm = HudManager.getInstance(activity).getPresentationManager();
        if (pm != null) {
            pm.setLaneSmallThreshold(laneSmallThreshold);
            pm.setCenterAligned(laneCenterAligned, trafficLightCenterAligned);
        }
    }

    // ---- snow and park mode ----

    public final void refreshSnowMode() {
        if (rootView == null) {
            return;
        }
        Button snow = rootView.findViewById(R.id.btn_hudTrajectoryParticles);
        if (snow != null) {
            // The button text and highlight both follow snowMode.
            snow.setText(snowMode ? R.string.hudset_snow_on : R.string.hudset_snow_off);
            markOption(snow, snowMode);
        }
    }

    /** Components of the canvas in the snow colour (orange) or white. */
    public final void refreshSnowComponents() {
        // HudManager is told first, so the HUD follows even when there is no canvas.
        HudManager.getInstance(activity).setSnowMode(snowMode);
        FrameLayout canvas = canvas();
        if (canvas == null) {
            return;
        }
        int color = componentColor();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            if (tagKey(child.getTag()) == null) {
                continue;
            }
            // Plain text components, lane views, and the direct TextView children of groups are
            // recoloured; deeper children are not reached.
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof LaneInfoView) {
                ((LaneInfoView) child).setSnowMode(snowMode);
            } else if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j) instanceof TextView) {
                        ((TextView) group.getChildAt(j)).setTextColor(color);
                    }
                }
            }
        }
    }

    /** The P-gear switch and its target row. */
    public final void refreshParkMode() {
        boolean enabled = ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false);
        if (parkModeSwitch != null && parkModeSwitch.isChecked() != enabled) {
            // The flag keeps the switch listener from treating this sync as a user toggle.
            updatingParkMode = true;
            parkModeSwitch.setChecked(enabled);
            updatingParkMode = false;
        }
        setVisible(languageLayout, enabled);
        if (rootView != null) {
            TextView target = rootView.findViewById(R.id.tv_hudParkTarget);
            if (target != null) {
                int mode = SceneAutomationManager.getInstance(activity).getParkHudModeTarget();
                // Shows the stored park target's name, or the none string when the target is not a
                // valid layout mode.
                target.setText(activity.getString(R.string.hudset_park_target, HudLayouts.isValidLayoutIndex(mode) ? HudLayouts.layoutModeName(mode) : activity.getString(R.string.hudset_park_target_none)));
            }
        }
    }

    // ---- export and import ----

    /** A layout XML as text: parsed and offered for import like a picked file. */
    public final void handleLayoutXmlPayload(String payload, int source) {
        if (payload == null || payload.isEmpty()) {
            // Empty input is reported as no file chosen.
            AppLog.showMessage(activity, "导入失败: 未选择文件");
            return;
        }
        AppLog.i(TAG, "HUD layout XML payload, source=" + source + ", length=" + payload.length());
        try {
            // The text is reparsed as UTF-8 bytes, and the parse result's value is taken as the
            // settings map.
            Object parsed = HudLayouts.parseLayoutXml(new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8))).value;
            applyImportedLayout((Map) parsed);
        } catch (Exception e) {
            String message = e.getMessage();
            // Any parse or apply error is shown with its message, or the unknown-error text when
            // there is none.
            AppLog.showMessage(activity, "导入失败: " + (message == null || message.isEmpty() ? "未知错误" : message));
        }
    }

    /**
     * Shows the tick list of the layouts in an imported file. The confirm button hands the ticked
     * layouts to HudImportClickListener mode 1.
     */
    public final void applyImportedLayout(Map settings) {
        if (settings == null || settings.isEmpty()) {
            // A null or empty map means the file contained no HUD layout.
            AppLog.showMessage(activity, "导入失败: 文件中没有HUD布局");
            return;
        }
        int[] modes = HudLayouts.layoutModes;
        boolean[] flags = new boolean[modes.length];
        View[] rows = new View[modes.length];
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20f);
        content.setPadding(pad, dp(8f), pad, dp(8f));
        TextView label = new TextView(activity);
        label.setTextSize(14f);
        content.addView(label);
        MaterialButton confirm = new MaterialButton(activity, null, 0);
        MaterialButton toggleAll = new MaterialButton(activity, null, 0);
        confirm.setAllCaps(false);
        toggleAll.setAllCaps(false);
        for (int i = 0; i < modes.length; i++) {
            int mode = modes[i];
            boolean present = settings.containsKey(HudLayouts.layoutKey(mode));
            boolean available = HudLayouts.isValidLayoutIndex(mode);
            // A row starts ticked only when the file has that layout and the car supports the
            // mode; otherwise it is disabled and can never be ticked.
            flags[i] = present && available;
            CheckBox row = new CheckBox(activity);
            row.setText(HudLayouts.layoutModeName(mode) + (present ? "" : "（文件中无此布局）") + (available ? "" : "（当前车型不可用）"));
            row.setEnabled(present && available);
            row.setMinHeight(dp(44f));
            // Each row's click listener shares the flags array and redraws the whole list through
            // updateToggleState.
            row.setOnClickListener(new ToggleOptionClickListener(this, flags, i, modes, rows, label, confirm, toggleAll));
            rows[i] = row;
            content.addView(row);
        }
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.addView(toggleAll);
        buttons.addView(confirm);
        content.addView(buttons);
        AlertDialog[] dialogs = new AlertDialog[1];
        toggleAll.setOnClickListener(new ToggleAllOptionsClickListener(this, flags, modes, rows, label, confirm, toggleAll));
        confirm.setOnClickListener(new HudImportClickListener(this, modes, flags, dialogs, settings, 1));
        // Draws the starting state before the dialog is created, so the count and the buttons are
        // right from the start.
        updateToggleState(modes, flags, rows, label, confirm, toggleAll);
        dialogs[0] = new AlertDialog.Builder(activity)
                .setTitle(R.string.hudset_import_title)
                .setView(content)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialogs[0].show();
    }

    /** Redraws the tick list: rows, the count label, confirm enabled, and the all/none button. */
    public final void updateToggleState(int[] modes, boolean[] flags, View[] rows, TextView label, MaterialButton enableButton, MaterialButton disableButton) {
        int count = countChecked(flags);
        for (int i = 0; i < rows.length && i < flags.length; i++) {
            if (rows[i] instanceof CompoundButton) {
                ((CompoundButton) rows[i]).setChecked(flags[i]);
            }
        }
        if (label != null) {
            // The label shows the ticked count against the number of modes in the list.
            label.setText(activity.getString(R.string.hudset_import_count, count, modes.length));
        }
        if (enableButton != null) {
            enableButton.setText(R.string.hudset_import_confirm);
            // Confirm is enabled only with at least one layout ticked, and dimmed otherwise.
            enableButton.setEnabled(count > 0);
            enableButton.setAlpha(count > 0 ? 1f : 0.5f);
        }
        if (disableButton != null) {
            // The all/none button offers select-none only when exactly four layouts are ticked,
            // and select-all otherwise.
            disableButton.setText(count == 4 ? R.string.hudset_select_none : R.string.hudset_select_all);
        }
    }

    /** Column title of the add-component dialog. */
    public final void addSectionTitle(LinearLayout column, String title) {
        TextView tv = new TextView(activity);
        tv.setText(title);
        tv.setTextSize(15f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Bold 15 sp title padded with dp values, so the columns look the same on any density.
        tv.setPadding(dp(6f), dp(4f), dp(6f), dp(6f));
        column.addView(tv);
    }
}
