/*
 * Static factory and updater for HUD component views. createComponent picks a view shape from the
 * type string and styles it with a pixel text size and the given colour. It then passes the
 * initial text or image through updateComponentContent, the same entry point later updates use.
 * The update methods find their targets by child position and class, so they depend on the child
 * order that createComponent builds. Layout options come from getters that prefer the volatile
 * runtime override fields and otherwise read config, so an override must be cleared before config
 * values apply again. Small nested View classes draw the status icons, the cover progress bar and
 * the guide lines.
 */
package cn.velmetra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.MediaInfo;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.model.HudComponentData;

/**
 * Builds the view for each HUD component type and writes text, images and media progress into
 * the views it built. The shapes it returns are the ones PresentationManager reads back:
 * <ul>
 *   <li>plain texts (time, gear, drive mode, rpm, temperatures, range, navigation ETA and
 *   distance): a TextView;</li>
 *   <li>fuel, fuel and range, instant fuel and the EV values: a horizontal LinearLayout with a
 *   label at child 0 and the value TextView at child 1;</li>
 *   <li>song_2line, song_1line, song_lyric: a vertical LinearLayout of TextViews (title and
 *   artist, or current and next lyric line);</li>
 *   <li>song_cover: a vertical LinearLayout with the cover ImageView and a progress bar;</li>
 *   <li>turn signal, volume and gauges: an ImageView; traffic lights and lanes: their own views;
 *   auto-hold and high beam: an icon view that scales its own drawing.</li>
 * </ul>
 * Song widths, song alignment and the cruise options come from config unless a temporary HUD
 * layout set runtime overrides.
 */
public final class HudComponentRenderer {
    /**
     * Bounds used by clampSongWidth for both the song and lyric widths.
     */
    public static final int SONG_WIDTH_MIN = 60;
    public static final int SONG_WIDTH_MAX = 300;
    public static final int SONG_WIDTH_DEFAULT = 200;
    /**
     * Passed to LaneInfoView.setSmallIconThreshold as is; unlike the widths it is never clamped.
     */
    public static final int LANE_THRESHOLD_DEFAULT = 7;

    /**
     * All text sizes are raw pixels (styleText uses COMPLEX_UNIT_PX), so they do not scale with
     * screen density or the user's font size.
     */
    static final float TEXT_SIZE = 26f;
    static final float GEAR_TEXT_SIZE = 40f;
    static final float LABEL_TEXT_SIZE = 18f;
    static final float SONG_TITLE_TEXT_SIZE = 24f;
    static final float SONG_SUB_TEXT_SIZE = 20f;
    /**
     * Pixel sizes for the cover image square and the bar under it, used in the cover column's
     * layout params.
     */
    static final int COVER_SIZE = 100;
    static final int COVER_PROGRESS_HEIGHT = 6;
    static final int COVER_PROGRESS_MARGIN = 6;

    /**
     * Shown only in editor mode, and only in song lines that have no text.
     */
    public static final String PLACEHOLDER_TITLE = "歌曲标题";
    public static final String PLACEHOLDER_ARTIST = "歌手名";
    public static final String PLACEHOLDER_LYRIC = "当前歌词";
    public static final String PLACEHOLDER_NEXT_LYRIC = "下一句歌词";

    // Runtime overrides set by a temporary display mode; null means the config value applies.
    static volatile Integer runtimeSongWidth;
    static volatile Integer runtimeLyricWidth;
    static volatile Boolean runtimeSongCenter;
    static volatile Integer runtimeLaneThreshold;
    static volatile Boolean runtimeLaneCenter;
    static volatile Boolean runtimeTrafficCenter;

    /**
     * Not instantiable; the class holds only static helpers and nested views.
     */
    private HudComponentRenderer() {
    }

    // === runtime overrides ===

    public static void setRuntimeSongMediaOptionsOverride(int songWidth, int lyricWidth, boolean songCenter) {
        // Widths are clamped when stored, so the getters can return override values without
        // clamping again.
        runtimeSongWidth = clampSongWidth(songWidth);
        runtimeLyricWidth = clampSongWidth(lyricWidth);
        runtimeSongCenter = songCenter;
    }

    /**
     * Clearing makes the next getter call read config again; columns already aligned keep their
     * gravity until applySongTextAlignment runs again.
     */
    public static void clearRuntimeSongMediaOptionsOverride() {
        runtimeSongWidth = null;
        runtimeLyricWidth = null;
        runtimeSongCenter = null;
    }

    public static void setRuntimeCruiseOptionsOverride(int laneThreshold, boolean laneCenter, boolean trafficCenter) {
        // Stored unclamped; the threshold reaches LaneInfoView exactly as given.
        runtimeLaneThreshold = laneThreshold;
        runtimeLaneCenter = laneCenter;
        runtimeTrafficCenter = trafficCenter;
    }

    public static void clearRuntimeCruiseOptionsOverride() {
        runtimeLaneThreshold = null;
        runtimeLaneCenter = null;
        runtimeTrafficCenter = null;
    }

    /** Config reads that fall back to the default before ConfigManager is initialised. */
    static int configInt(String key, int defaultValue) {
        ConfigManager config = ConfigManager.getInstance();
        return config == null ? defaultValue : config.getInt(key, defaultValue);
    }

    static boolean configBoolean(String key, boolean defaultValue) {
        ConfigManager config = ConfigManager.getInstance();
        return config == null ? defaultValue : config.getBoolean(key, defaultValue);
    }

    public static int clampSongWidth(int width) {
        // Inner min, then outer max: 350 gives min(300, 350) = 300, then max(60, 300) = 300; 20
        // gives 20, then 60.
        return Math.max(SONG_WIDTH_MIN, Math.min(SONG_WIDTH_MAX, width));
    }

    public static int getSongComponentWidth() {
        // The volatile field is read once into a local, so a concurrent clear between the null
        // check and the return cannot yield null.
        Integer w = runtimeSongWidth;
        if (w != null) return w;
        // The config value is clamped on every read, so an out-of-range stored value still comes
        // back between 60 and 300.
        return clampSongWidth(configInt("hud_song_component_width", SONG_WIDTH_DEFAULT));
    }

    public static int getSongLyricComponentWidth() {
        Integer w = runtimeLyricWidth;
        if (w != null) return w;
        return clampSongWidth(configInt("hud_song_lyric_component_width", SONG_WIDTH_DEFAULT));
    }

    public static boolean isSongCenterAligned() {
        Boolean b = runtimeSongCenter;
        if (b != null) return b;
        return configBoolean("hud_song_center_aligned", false);
    }

    public static int getLaneSmallThreshold() {
        Integer t = runtimeLaneThreshold;
        if (t != null) return t;
        // Unlike the widths, the config threshold is returned unclamped.
        return configInt("hud_lane_small_threshold", LANE_THRESHOLD_DEFAULT);
    }

    public static boolean isLaneCenterAligned() {
        Boolean b = runtimeLaneCenter;
        if (b != null) return b;
        return configBoolean("hud_lane_center_aligned", false);
    }

    public static boolean isTrafficLightCenterAligned() {
        Boolean b = runtimeTrafficCenter;
        if (b != null) return b;
        return configBoolean("hud_traffic_light_center_aligned", false);
    }

    /** The placeholder the editor shows for a new lyric component. */
    public static String buildSongLyricPreviewText(boolean twoLine) {
        return twoLine ? PLACEHOLDER_LYRIC + "\n" + PLACEHOLDER_NEXT_LYRIC : PLACEHOLDER_LYRIC;
    }

    /**
     * The position the cover progress shows: the reported position, moved on by the wall-clock
     * time since it was read while playing, kept within 0 and the duration.
     */
    public static long getDisplayMediaPositionMs(MediaInfo info) {
        if (info == null) return 0L;
        long pos = info.positionMs;
        // Extrapolates only while playing and when an update time was recorded; a paused position
        // is shown as stored. For example, 10000 ms read 2500 ms ago while playing gives 12500.
        if (info.playing && info.positionUpdateTime > 0) {
            pos += System.currentTimeMillis() - info.positionUpdateTime;
        }
        // Clamped below at 0 first, which covers an update time ahead of the clock. The upper
        // bound applies only to a positive duration: 12500 with duration 12000 gives 12000, but
        // with duration 0 it stays 12500.
        pos = Math.max(0L, pos);
        if (info.durationMs > 0) pos = Math.min(pos, info.durationMs);
        return pos;
    }

    // === component type groups ===

    public static boolean isLabelledValueType(String type) {
        // Must name the same types as the labelled case in createComponent, because
        // updateComponentContent uses it to treat the view as a label-plus-value row.
        return "fuel".equals(type) || "fuel_range".equals(type) || "hud_instant_fuel".equals(type)
                || "ev_range".equals(type) || "ev_battery_percent".equals(type) || "ev_range_percent".equals(type);
    }

    public static boolean isSongTextType(String type) {
        // Same set as the song text case in createComponent; updateComponentContent uses it to
        // choose the line-splitting updates.
        return "song_2line".equals(type) || "song_1line".equals(type) || "song_lyric".equals(type);
    }

    static String labelFor(String type) {
        if ("fuel".equals(type) || "fuel_range".equals(type)) return "油";
        if ("ev_range".equals(type) || "ev_battery_percent".equals(type) || "ev_range_percent".equals(type)) return "电";
        // Types with no label, such as instant fuel, get an empty string, which createComponent
        // turns into a hidden label.
        return "";
    }

    // === creation ===

    /**
     * Builds the view for data.type, filled with data's text or image. editor marks the layout
     * editor's canvas: empty song views show placeholders and live-only views show samples.
     * Unknown types get a plain text view.
     */
    public static View createComponent(Context context, HudComponentData data, boolean editor, int color) {
        if (context == null || data == null) return null;
        // A null type is built and updated as plain text through the default case.
        String type = data.type == null ? "text" : data.type;
        View view;
        switch (type) {
            case "time": {
                TightTextClock clock = new TightTextClock(context);
                // Both formats are 24-hour, so the clock reads the same whatever the device's
                // 12/24-hour setting.
                clock.setFormat24Hour("HH:mm");
                clock.setFormat12Hour("HH:mm");
                styleText(clock, TEXT_SIZE, color, true);
                view = clock;
                break;
            }
            case "gear": {
                TextView tv = new TightTextView(context);
                styleText(tv, GEAR_TEXT_SIZE, color, true);
                tv.setGravity(Gravity.CENTER);
                view = tv;
                break;
            }
            case "fuel":
            case "fuel_range":
            case "hud_instant_fuel":
            case "ev_range":
            case "ev_battery_percent":
            case "ev_range_percent": {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView label = new TightTextView(context);
                styleText(label, LABEL_TEXT_SIZE, color, false);
                label.setAlpha(0.8f);
                String labelText = labelFor(type);
                label.setText(labelText);
                // GONE rather than INVISIBLE, so an empty label takes no width.
                label.setVisibility(labelText.isEmpty() ? View.GONE : View.VISIBLE);
                TextView value = new TightTextView(context);
                styleText(value, TEXT_SIZE, color, true);
                row.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Zero width with weight 1 gives the value all the width left after the label.
                row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                view = row;
                break;
            }
            case "song_2line":
            case "song_1line":
            case "song_lyric": {
                LinearLayout col = new LinearLayout(context);
                col.setOrientation(LinearLayout.VERTICAL);
                TextView first = new TightTextView(context);
                styleText(first, SONG_TITLE_TEXT_SIZE, color, true);
                col.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // song_1line gets only child 0; the update methods check child counts, so the
                // absent second line is skipped.
                if (!"song_1line".equals(type)) {
                    TextView second = new TightTextView(context);
                    styleText(second, SONG_SUB_TEXT_SIZE, color, false);
                    second.setAlpha("song_lyric".equals(type) ? 0.6f : 0.75f);
                    // Starts hidden; an update with a second line, or the editor placeholders,
                    // make it visible.
                    second.setVisibility(View.GONE);
                    col.addView(second, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Alignment is read once here, from the setting at creation time.
                applySongTextAlignment(col);
                view = col;
                break;
            }
            case "song_cover": {
                LinearLayout col = new LinearLayout(context);
                col.setOrientation(LinearLayout.VERTICAL);
                ImageView cover = new ImageView(context);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cover first, progress bar second; updateSongCoverComponentContent locates them
                // by class rather than by index.
                col.addView(cover, new LinearLayout.LayoutParams(COVER_SIZE, COVER_SIZE));
                CoverProgressView progress = new CoverProgressView(context);
                progress.setColor(color);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(COVER_SIZE, COVER_PROGRESS_HEIGHT);
                lp.topMargin = COVER_PROGRESS_MARGIN;
                col.addView(progress, lp);
                view = col;
                break;
            }
            case "turn_signal":
            case "volume":
            case "gauge":
            case "path_gauge": {
                ImageView iv = new ImageView(context);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view = iv;
                break;
            }
            case "hud_autohold":
                view = new HudStatusIconView(context, HudStatusIconView.KIND_AUTO_HOLD);
                break;
            case "hud_high_beam":
                view = new HudStatusIconView(context, HudStatusIconView.KIND_HIGH_BEAM);
                break;
            case "traffic_light": {
                TrafficLightView tl = new TrafficLightView(context);
                // On the editor canvas a fixed sample state is shown, so the component is visible
                // without live data.
                if (editor) tl.updateState(TrafficLightView.STATUS_RED, 66, 0);
                view = tl;
                break;
            }
            case "traffic_light_cruise": {
                MatrixTrafficLightView ml = new MatrixTrafficLightView(context);
                // Read at creation only; a later change to the cruise override does not reach
                // views built earlier through this class.
                ml.setCenterAligned(isTrafficLightCenterAligned());
                if (editor) {
                    java.util.ArrayList<MatrixTrafficLightView.LightState> states = new java.util.ArrayList<>();
                    states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_RED, 45, 1));
                    states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_GREEN, 32, 0));
                    states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_RED, 45, 2));
                    ml.updateLights(states);
                }
                view = ml;
                break;
            }
            case "lane_info_cruise": {
                LaneInfoView lv = new LaneInfoView(context);
                lv.setSmallIconThreshold(getLaneSmallThreshold());
                lv.setCenterAligned(isLaneCenterAligned());
                if (editor) lv.setPreviewData();
                view = lv;
                break;
            }
            case "guide_line":
                view = new GuideLineView(context, false, color);
                break;
            case "guide_line_horizontal":
                view = new GuideLineView(context, true, color);
                break;
            default: {
                TextView tv = new TightTextView(context);
                styleText(tv, TEXT_SIZE, color, true);
                view = tv;
                break;
            }
        }
        // Initial content goes through the same path as live updates, so new and updated views are
        // filled alike.
        updateComponentContent(view, type, data.text, data.image, editor);
        // Placeholders are applied after the content, so they land only in lines the data left
        // empty.
        if (editor && isSongTextType(type) && view instanceof LinearLayout) {
            fillSongPlaceholders((LinearLayout) view, type);
        }
        return view;
    }

    static void styleText(TextView tv, float sizePx, int color, boolean bold) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        tv.setTextColor(color);
        // Drops the extra font padding and keeps text on one line, so stacked song lines sit
        // without extra gaps.
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    }

    static void fillSongPlaceholders(LinearLayout container, String type) {
        // Only empty lines are filled; text the data already set is kept.
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
            TextView first = (TextView) container.getChildAt(0);
            if (first.getText() == null || first.getText().length() == 0) {
                first.setText("song_lyric".equals(type) ? PLACEHOLDER_LYRIC : PLACEHOLDER_TITLE);
            }
        }
        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
            TextView second = (TextView) container.getChildAt(1);
            if (second.getText() == null || second.getText().length() == 0) {
                second.setText("song_lyric".equals(type) ? PLACEHOLDER_NEXT_LYRIC : PLACEHOLDER_ARTIST);
            }
            // The second line is forced visible, overriding the GONE set at creation, so the
            // editor shows both lines of a two-line layout.
            second.setVisibility(View.VISIBLE);
        }
    }

    // === content updates ===

    /**
     * Writes text or image into a view built by createComponent. A null text or image leaves that
     * part unchanged, except for the cover, where a null image clears it.
     */
    public static void updateComponentContent(View view, String type, String text, Bitmap image, boolean editor) {
        if (view == null) return;
        if (isSongTextType(type) && view instanceof LinearLayout) {
            // A null text leaves the song lines untouched; an empty string clears them.
            if (text == null) return;
            if ("song_lyric".equals(type)) {
                updateSongLyricComponentContent((LinearLayout) view, text, editor, true);
            } else {
                // Plain song types are updated with lyricMode false and an immediate relayout.
                updateSongComponentContent((LinearLayout) view, type, text, false, editor, true);
            }
            return;
        }
        if ("song_cover".equals(type)) {
            // Passes -1 as the duration so only the image changes and the progress bar is left
            // alone. A null image is ignored here, whereas a direct call with null clears the
            // cover.
            if (image != null) updateSongCoverComponentContent(view, image, -1L, -1L);
            return;
        }
        if (isLabelledValueType(type) && view instanceof LinearLayout) {
            LinearLayout row = (LinearLayout) view;
            if (text != null && row.getChildCount() > 1 && row.getChildAt(1) instanceof TextView) {
                // For example, fuel text "  45 " is shown as " 45", ev_battery_percent "80%" stays
                // "80%", and empty text stays empty with no space added.
                String value = text.trim();
                // The value after a label gets a leading space; instant fuel and the battery
                // percent have none.
                boolean noSpace = "hud_instant_fuel".equals(type) || "ev_battery_percent".equals(type);
                ((TextView) row.getChildAt(1)).setText(noSpace || value.isEmpty() ? value : " " + value);
            }
            return;
        }
        // Checked after the typed groups because those views are LinearLayouts; clocks and the
        // other plain text views end up here.
        if (view instanceof TextView) {
            if (text != null) ((TextView) view).setText(text);
            return;
        }
        // Only a non-null bitmap replaces the picture. Views that are neither TextView nor
        // ImageView, such as the traffic-light and lane views, are left unchanged.
        if (view instanceof ImageView) {
            if (image != null) {
                ((ImageView) view).setImageBitmap(image);
            }
        }
    }

    /**
     * Splits text at its first line break: the first part goes to child 0 (title or current
     * lyric line), the rest to child 1 (artist or next line), which hides when empty. In lyric
     * mode the second line is dimmer. editor fills empty text with placeholders.
     */
    public static void updateSongComponentContent(LinearLayout container, String type, String text,
                                                  boolean lyricMode, boolean editor, boolean relayout) {
        if (container == null) return;
        String value = text == null ? "" : text;
        String first;
        String second;
        // For example, "Song\nArtist\nAlbum" gives first "Song" and second "Artist"; anything
        // after a second break is dropped by the nl2 cut.
        int nl = value.indexOf('\n');
        if (nl >= 0) {
            first = value.substring(0, nl).trim();
            second = value.substring(nl + 1).trim();
            int nl2 = second.indexOf('\n');
            if (nl2 >= 0) second = second.substring(0, nl2).trim();
        } else {
            first = value.trim();
            second = "";
        }
        // Placeholders are used only when the first line is empty. For song_2line the artist
        // placeholder then replaces any second line that is present.
        if (editor && first.isEmpty()) {
            first = PLACEHOLDER_TITLE;
            if ("song_2line".equals(type)) second = PLACEHOLDER_ARTIST;
        }
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
            ((TextView) container.getChildAt(0)).setText(first);
        }
        // Only song_2line writes child 1; a song_lyric column passed here keeps its second line as
        // it was.
        if ("song_2line".equals(type) && container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
            TextView sub = (TextView) container.getChildAt(1);
            sub.setText(second);
            // Alpha 0.6 in lyric mode and 0.75 otherwise, the same values createComponent sets.
            sub.setAlpha(lyricMode ? 0.6f : 0.75f);
            sub.setVisibility(second.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // With relayout false the caller must request layout itself after changing the text.
        if (relayout) container.requestLayout();
    }

    /**
     * The current line goes to child 0 and the next line, present only with two-line lyrics, to
     * child 1, which hides when empty.
     */
    public static void updateSongLyricComponentContent(LinearLayout container, String text, boolean editor, boolean relayout) {
        if (container == null) return;
        String value = text == null ? "" : text;
        int nl = value.indexOf('\n');
        // Unlike the song split, everything after the first break becomes the next line: "a\nb\nc"
        // gives current "a" and next "b\nc".
        String current = nl >= 0 ? value.substring(0, nl).trim() : value.trim();
        String next = nl >= 0 ? value.substring(nl + 1).trim() : "";
        // Only the current line gets a placeholder here; in the editor, fillSongPlaceholders
        // supplies the next line at creation.
        if (editor && current.isEmpty()) current = PLACEHOLDER_LYRIC;
        if (container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
            ((TextView) container.getChildAt(0)).setText(current);
        }
        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
            TextView nextTv = (TextView) container.getChildAt(1);
            nextTv.setText(next);
            nextTv.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (relayout) container.requestLayout();
    }

    /**
     * Sets the cover image (null clears it) and the playback progress. A negative duration leaves
     * the progress as it is; zero hides the bar.
     */
    public static void updateSongCoverComponentContent(View view, Bitmap cover, long positionMs, long durationMs) {
        if (view == null) return;
        ImageView iv = null;
        CoverProgressView progress = null;
        // Accepts either a bare ImageView or the cover column, whose children are scanned by
        // class.
        if (view instanceof ImageView) {
            iv = (ImageView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The first ImageView found is used and any later ones are skipped.
                if (child instanceof ImageView && iv == null) iv = (ImageView) child;
                else if (child instanceof CoverProgressView) progress = (CoverProgressView) child;
            }
        }
        if (iv != null) {
            // A null bitmap clears the image, and any colour filter on the view is removed each
            // time.
            iv.setImageBitmap(cover);
            iv.clearColorFilter();
        }
        // A negative duration, such as the -1 from updateComponentContent, skips the progress
        // update entirely.
        if (progress != null && durationMs >= 0) {
            if (durationMs > 0) {
                // Float division, then clamped to 0..1: 30000 of 120000 ms gives 0.25, and a
                // position past the end gives 1.
                progress.setProgress(Math.max(0f, Math.min(1f, positionMs / (float) durationMs)));
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setProgress(0f);
                // INVISIBLE keeps the bar's space, so the column height does not change while the
                // duration is unknown.
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Centres or start-aligns every song text line, following the song alignment setting. */
    public static void applySongTextAlignment(View view) {
        boolean center = isSongCenterAligned();
        // A single TextView is centred on both axes when centring; otherwise text sits at the
        // start and is centred vertically.
        int gravity = center ? Gravity.CENTER : (Gravity.START | Gravity.CENTER_VERTICAL);
        if (view instanceof TextView) {
            ((TextView) view).setGravity(gravity);
            return;
        }
        if (view instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) view;
            // The column's gravity places its children, and each line's own gravity places the
            // text within its full-width line.
            container.setGravity(center ? Gravity.CENTER_HORIZONTAL : Gravity.START);
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof TextView) ((TextView) child).setGravity(gravity);
            }
        }
    }

    // === self-scaling icons ===

    public static void setAutoHoldComponentScale(View view, float scale) {
        if (view instanceof HudStatusIconView) ((HudStatusIconView) view).setIconScale(scale);
    }

    public static float getAutoHoldComponentScale(View view) {
        // Views of any other class report scale 1.
        return view instanceof HudStatusIconView ? ((HudStatusIconView) view).getIconScale() : 1.0f;
    }

    public static void setHighBeamComponentScale(View view, float scale) {
        // Same as the auto-hold setter: both act on any HudStatusIconView, whatever its kind.
        if (view instanceof HudStatusIconView) ((HudStatusIconView) view).setIconScale(scale);
    }

    public static float getHighBeamComponentScale(View view) {
        return view instanceof HudStatusIconView ? ((HudStatusIconView) view).getIconScale() : 1.0f;
    }

    /**
     * Auto-hold ("A" in a green ring) or high-beam (blue lamp with beams) icon, 36 px square at
     * scale 1. The view scales its own drawing, so its view scale stays at 1.
     */
    public static final class HudStatusIconView extends View {
        public static final int KIND_AUTO_HOLD = 0;
        public static final int KIND_HIGH_BEAM = 1;
        static final float BASE_SIZE = 36f;
        static final int COLOR_AUTO_HOLD = 0xFF34C759;
        static final int COLOR_HIGH_BEAM = 0xFF2F80ED;

        public final int kind;
        private float iconScale = 1.0f;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();

        public HudStatusIconView(Context context, int kind) {
            super(context);
            this.kind = kind;
        }

        /** A non-positive scale counts as 1. */
        public void setIconScale(float scale) {
            // A scale equal to the current one skips the relayout and redraw.
            float s = scale > 0 ? scale : 1.0f;
            if (s != iconScale) {
                iconScale = s;
                // requestLayout is needed because onMeasure derives the size from the scale;
                // invalidate redraws at the new size.
                requestLayout();
                invalidate();
            }
        }

        public float getIconScale() {
            return iconScale;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Scale 1.5 gives ceil(54) = 54 px and 1.1 gives ceil(39.6) = 40 px; resolveSize then
            // applies the parent's constraints.
            int size = (int) Math.ceil(BASE_SIZE * iconScale);
            setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float s = BASE_SIZE * iconScale;
            // The stroke grows with scale but never drops below 1 px: scale 0.2 gives max(1, 0.6)
            // = 1.
            float stroke = Math.max(1f, 3f * iconScale);
            if (kind == KIND_AUTO_HOLD) {
                paint.setColor(COLOR_AUTO_HOLD);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                // Subtracting the full stroke from the radius keeps the centred stroke inside the
                // square, with a margin.
                canvas.drawCircle(s / 2f, s / 2f, s / 2f - stroke, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(s * 0.55f);
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Moving the baseline by half of ascent plus descent centres the glyph vertically
                // on s/2.
                canvas.drawText("A", s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, paint);
            } else {
                paint.setColor(COLOR_HIGH_BEAM);
                paint.setStyle(Paint.Style.FILL);
                // Lamp body: a half disc on the right.
                rect.set(s * 0.42f, s * 0.18f, s * 0.98f, s * 0.82f);
                path.reset();
                path.moveTo(s * 0.7f, s * 0.18f);
                // Starts at the rect's top-centre point and sweeps clockwise from -90° through the
                // right side to the bottom; close then draws the flat left edge back to the top.
                path.arcTo(rect, -90f, 180f);
                path.close();
                canvas.drawPath(path, paint);
                // Beams: four straight lines on the left.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                for (int i = 0; i < 4; i++) {
                    // The four lines sit at 0.26, 0.42, 0.58 and 0.74 of the size, inside the lamp
                    // body's 0.18 to 0.82 height.
                    float y = s * (0.26f + i * 0.16f);
                    canvas.drawLine(s * 0.04f, y, s * 0.36f, y, paint);
                }
            }
        }
    }

    /** Thin bar under the cover; the filled part is the played fraction. */
    public static final class CoverProgressView extends View {
        /**
         * A fraction from 0 to 1; it is not clamped here, but the callers in this class clamp it
         * before setting.
         */
        private float progress;
        private int color = Color.WHITE;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public CoverProgressView(Context context) {
            super(context);
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        public float getProgress() {
            return progress;
        }

        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float h = getHeight();
            float r = h / 2f;
            paint.setColor(color);
            // The track is drawn at low alpha across the full width, then the filled part at full
            // alpha. setColor comes first because it replaces the alpha with the colour's own.
            paint.setAlpha(0x50);
            canvas.drawRoundRect(0, 0, getWidth(), h, r, r, paint);
            paint.setAlpha(0xFF);
            // Progress 0.25 on a 100 px bar fills 25 px; a corner radius of half the height gives
            // rounded ends.
            canvas.drawRoundRect(0, 0, getWidth() * progress, h, r, r, paint);
        }
    }

    /** Dashed alignment line through the middle of the view, vertical or horizontal. */
    public static final class GuideLineView extends View {
        public final boolean horizontal;
        private final Paint paint = new Paint();

        public GuideLineView(Context context, boolean horizontal, int color) {
            super(context);
            this.horizontal = horizontal;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            // Dashes of 8 px with 4 px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{8, 4}, 0));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Default pixel size when the parent leaves it open: 728 by 50 when horizontal, 50 by
            // 190 when vertical. resolveSize lets an exact or at-most spec override it.
            int w = horizontal ? 728 : 50;
            int h = horizontal ? 50 : 190;
            setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (horizontal) {
                float cy = getHeight() / 2f;
                canvas.drawLine(0, cy, getWidth(), cy, paint);
            } else {
                float cx = getWidth() / 2f;
                canvas.drawLine(cx, 0, cx, getHeight(), paint);
            }
        }
    }
}
