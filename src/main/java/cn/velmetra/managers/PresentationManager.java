/*
 * Shows a HUD on a secondary display as a transparent overlay of positioned components, each a
 * view tagged with its HudComponentData and kept in the components list. syncHudLayout or
 * appendHudComponent builds views through addComponent, which sizes, scales, clamps and first
 * shows each one on a 728 by 190 canvas. Later calls find views by tag type and change their text,
 * image or visibility. Visibility flags are stored even when they cannot be applied, so
 * addComponent and leaving preview mode can reapply them. A main-thread handler drives a
 * one-second song cover progress tick, and a time broadcast receiver registered between onStart
 * and onStop keeps the clock text current.
 */
package cn.velmetra.managers;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velmetra.R;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.model.LaneInfo;
import cn.velmetra.model.TrafficLightInfo;
import cn.velmetra.view.HudComponentRenderer;
import cn.velmetra.view.LaneInfoView;
import cn.velmetra.view.MatrixTrafficLightView;
import cn.velmetra.view.TrafficLightView;
import app.lorbeto.AppLog;
import app.lorbeto.MemoryLogger;
import app.media.MediaInfo;
import geely.map.TrafficLightStatus;

import java.util.ArrayList;
import java.util.List;
import android.view.WindowManager;

public class PresentationManager extends Presentation {
    private static final String TAG = "PresentationManager";
    /**
     * Delay between song cover progress redraws; used both for the first post in
     * scheduleSongCoverTick and for each repost from the ticker itself.
     */
    private static final long HUD_TICK_INTERVAL_MS = 1000L;
    /**
     * Bounds for song text widths in applySongComponentWidth; for example a request of 20 becomes
     * 60 and a request of 400 becomes 300.
     */
    private static final int SONG_WIDTH_MIN = 60;
    private static final int SONG_WIDTH_MAX = 300;
    /**
     * Canvas size in view pixels. addComponent and applySongComponentWidth clamp each view's
     * scaled bounds against it, so components stay on the HUD surface.
     */
    private static final int HUD_CANVAS_W = 728;
    private static final int HUD_CANVAS_H = 190;
    /**
     * Bound to the main looper, so the progress ticker and the time receiver's onReceive both run
     * on the UI thread and can touch views directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate from the layout; stays null before that. Methods that add or remove views do
     * nothing unless it is a FrameLayout.
     */
    public View rootView;
    /**
     * Holds views in the order they were added. Lookups read each view's tag: updateComponent and
     * the visibility setters touch every matching view, while scaleHudComponent, moveHudComponent
     * and removeHudComponent stop at the first match.
     */
    public final ArrayList<View> components = new ArrayList<>();
    /**
     * Self-rescheduling loop: each run redraws the song cover from the current media state, then
     * posts itself again only while shouldTickSongCoverProgress holds. It stops on its own when
     * playback pauses or the duration is unknown, and is also removed in onStop,
     * clearHudComponents and scheduleSongCoverTick.
     */
    public final Runnable songProgressTicker = new Runnable() {
        @Override
        public void run() {
            updateComponent("song_cover", null, null);
            MediaInfo info = HudManager.getInstance(getContext()).getCurrentMediaInfo();
            if (shouldTickSongCoverProgress(info)) {
                mainHandler.postDelayed(this, HUD_TICK_INTERVAL_MS);
            }
        }
    };
    /**
     * Last requested visibility for song components. addComponent and setPreviewMode(false) read
     * it, and setMediaPlaying applies it only when it changes.
     */
    public boolean mediaPlaying = false;
    /**
     * Remembered visibility states; addComponent and setPreviewMode(false) reapply them to views
     * created or restored later.
     */
    public boolean volumeVisible = false;
    public boolean rpmVisible = false;
    public boolean autoHoldVisible = false;
    public boolean highBeamVisible = false;
    public boolean instantFuelVisible = false;
    /**
     * Last non-empty navigation texts. An update with empty or null text falls back to these, so a
     * blank refresh does not wipe a shown value; hideNaviEtaDistance resets them.
     */
    public String naviArrivalTime = null;
    public String naviDistanceRemaining = null;
    /**
     * While true, most components are forced visible and filled with demo content, and several
     * setters only record their flag without touching views.
     */
    public boolean previewMode = false;
    /**
     * Starts true, unlike the other flags, so gear views are shown by default.
     */
    public boolean gearVisible = true;

    /**
     * Song components including the cover image; used to select media logging and the "media"
     * visibility group.
     */
    public static boolean isSongComponent(String type) {
        return "song_2line".equals(type) || "song_cover".equals(type) || "song_1line".equals(type) || "song_lyric".equals(type);
    }

    /**
     * Text-only song types, the cover excluded, also matching the "type_" prefixed names; used for
     * placeholder handling and text alignment.
     */
    public static boolean isSongTypeComponent(String type) {
        return "song_2line".equals(type) || "song_1line".equals(type) || "song_lyric".equals(type)
                || "type_song_2line".equals(type) || "type_song_1line".equals(type) || "type_song_lyric".equals(type);
    }

    /**
     * Turns a visibility constant into a log label; any other value prints as its number, for
     * example 5 gives "5".
     */
    public static String visibilityName(int visibility) {
        if (visibility == View.VISIBLE) return "VISIBLE";
        if (visibility == View.INVISIBLE) return "INVISIBLE";
        if (visibility == View.GONE) return "GONE";
        return String.valueOf(visibility);
    }

    /**
     * Logs only for song components and reads view's visibility, so view must not be null. Text
     * and media fields are reduced to emptiness, length and presence flags; a null text logs
     * textLen=-1.
     */
    public final void logMediaEvent(String stage, String type, View view, String text, Bitmap image, MediaInfo info) {
        if (!isSongComponent(type)) return;
        AppLog.info(TAG, "PM_MEDIA_" + stage + " type=" + type
                + ", visibility=" + visibilityName(view.getVisibility())
                + ", mediaPlaying=" + mediaPlaying
                + ", textEmpty=" + (text == null || text.isEmpty())
                + ", textLen=" + (text == null ? -1 : text.length())
                + ", imagePresent=" + (image != null)
                + ", mediaPkg=" + (info == null ? "null" : info.packageName)
                + ", mediaTitle=" + (info == null ? "null" : info.title)
                + ", mediaIsPlaying=" + (info != null && info.playing)
                + ", mediaHasArt=" + (info != null && info.art != null)
                + ", view=" + view.getClass().getSimpleName());
    }

    /**
     * Redraws the song cover with no new image, so it uses the current media art, then starts or
     * stops the progress tick to match the current layout and playback.
     */
    public void refreshMediaProgressTickState() {
        updateComponent("song_cover", null, null);
        scheduleSongCoverTick();
    }

    /**
     * Only the first song_cover view in components decides. If the media is playing with a known
     * duration, the ticker is removed before being posted, so repeated calls keep a single pending
     * tick; otherwise any pending tick is cancelled. With no song_cover view the tick is cancelled
     * as well.
     */
    public final void scheduleSongCoverTick() {
        boolean hasSongCover = false;
        for (View view : components) {
            Object tagObj = view.getTag();
            String type = tagObj instanceof HudComponentData ? ((HudComponentData) tagObj).type : (tagObj instanceof String ? (String) tagObj : null);
            if (!"song_cover".equals(type)) continue;
            hasSongCover = true;
            MediaInfo info = HudManager.getInstance(getContext()).getCurrentMediaInfo();
            if (shouldTickSongCoverProgress(info)) {
                mainHandler.removeCallbacks(songProgressTicker);
                mainHandler.postDelayed(songProgressTicker, HUD_TICK_INTERVAL_MS);
            } else {
                mainHandler.removeCallbacks(songProgressTicker);
            }
            return;
        }
        if (!hasSongCover) {
            mainHandler.removeCallbacks(songProgressTicker);
        }
    }

    /**
     * Ticking needs media info that is playing and has a positive duration; a duration of 0 or
     * less, a pause or a null info stops it.
     */
    public static boolean shouldTickSongCoverProgress(MediaInfo info) {
        return info != null && info.playing && info.durationMs > 0;
    }

    /**
     * Shown on the given display with the default presentation window type.
     */
    public PresentationManager(Context context, Display display) {
        super(context, display);
    }

    /**
     * From API 30 a presentation's window context fixes its window type, so the overlay type is
     * given here; setting it afterwards fails when the window is added.
     */
    public PresentationManager(Context context, Display display, int windowType) {
        // Theme 0 leaves the dialog on its default theme; the window type is fixed at construction
        // instead of being set later.
        super(context, display, 0, windowType);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain mapContainer, and that container must be a FrameLayout, or no
        // components can be added.
        setContentView(R.layout.presentation_map);
        rootView = findViewById(R.id.mapContainer);
        if (rootView != null) {
            // Both the root view and the window background are made transparent so only the
            // components draw on the HUD.
            rootView.setBackgroundColor(android.graphics.Color.TRANSPARENT); 
        }
        MemoryLogger.logMemoryUsage("Presentation.onCreate-Start");
        
        // getWindow() is checked because the background and type calls below need a window.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
    }

    @Override
    public final void onStart() {
        // Registration happens only when no receiver is held, so a repeated onStart does not
        // register twice.
        super.onStart();
        // The clock follows the minute tick and any time or time-zone change while shown.
        if (timeReceiver == null) {
            timeReceiver = new TimeReceiver(this);
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction(android.content.Intent.ACTION_TIME_TICK);
            filter.addAction(android.content.Intent.ACTION_TIME_CHANGED);
            filter.addAction(android.content.Intent.ACTION_TIMEZONE_CHANGED);
            try {
                // Passing mainHandler delivers onReceive on the main thread. If registration
                // throws, the field is reset to null, so the next onStart tries again.
                getContext().registerReceiver(timeReceiver, filter, null, mainHandler);
            } catch (Exception e) {
                AppLog.error(TAG, "Failed to register TimeReceiver", e);
                timeReceiver = null;
            }
        }
        // Updates the clock at once instead of waiting up to a minute for the next tick broadcast.
        refreshTimeNow();
    }

    @Override
    public final void onStop() {
        // Cancels the pending progress tick so it does not run while the presentation is stopped;
        // setMediaPlaying or a layout sync starts it again.
        mainHandler.removeCallbacks(songProgressTicker);
        if (timeReceiver != null) {
            try {
                // A failure here is only logged. The field is then cleared either way, so the next
                // onStart registers a fresh receiver.
                getContext().unregisterReceiver(timeReceiver);
            } catch (Exception e) {
                AppLog.warn(TAG, "TimeReceiver already unregistered");
            }
            timeReceiver = null;
        }
        super.onStop();
    }
    /**
     * Non-null only while registered between onStart and onStop; TimeReceiver calls back into
     * refreshTimeNow.
     */
    TimeReceiver timeReceiver;

    /**
     * Same as the four-argument form with lyric highlighting off.
     */
    public void updateComponent(String type, String text, Bitmap image) {
        updateComponent(type, text, image, false);
    }

    /**
     * Walks every component and updates each view whose tag type equals type, choosing the branch
     * by the view's class and type. A null text or image generally means "no new value". The turn
     * signal and preview placeholder branches return from the whole method, so matching views
     * later in the list are then left untouched and the missing-view log is skipped.
     */
    public void updateComponent(String type, String text, Bitmap image, boolean highlightLyric) {
        boolean found = false;
        for (View view : components) {
            Object tagObj = view.getTag();
            String vType = null;
            if (tagObj instanceof HudComponentData) vType = ((HudComponentData) tagObj).type;
            else if (tagObj instanceof String) vType = (String) tagObj;

            if (vType != null && vType.equals(type)) {
                found = true;
                // The media state is read once before any change, so the before and after log
                // lines describe the same media snapshot.
                MediaInfo beforeInfo = isSongComponent(type) ? HudManager.getInstance(getContext()).getCurrentMediaInfo() : null;
                if (isSongComponent(type)) {
                    logMediaEvent("UPDATE_BEFORE", type, view, text, image, beforeInfo);
                }

                if ("navi_arrival_time".equals(type)) {
                    // Only non-empty values are remembered, so an empty update keeps the previous
                    // ETA available as a fallback.
                    if (text != null && !text.isEmpty()) naviArrivalTime = text;
                } else if ("navi_distance_remaining".equals(type)) {
                    if (text != null && !text.isEmpty()) naviDistanceRemaining = text;
                }

                if ("turn_signal".equals(type)) {
                    // A null image means the signal is off: the view is hidden, except in preview
                    // with an ImageView, where a bitmap with both sides lit and a centre line is
                    // drawn at the component scale (1 when the scale is 0 or less).
                    if (image == null) {
                        if (previewMode && view instanceof ImageView) {
                            float scale = (tagObj instanceof HudComponentData && ((HudComponentData) tagObj).scale > 0) ? ((HudComponentData) tagObj).scale : 1.0f;
                            Bitmap bmp = HudManager.getInstance(getContext()).getTurnSignalBitmap(true, true, scale);
                            if (bmp != null) {
                                bmp = HudManager.getInstance(getContext()).addCenterLineOverlay(bmp);
                                ((ImageView) view).setImageBitmap(bmp);
                                view.setVisibility(View.VISIBLE);
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        return;
                    } else {
                        // A real image only makes the view visible here; the bitmap itself is set
                        // later by the ImageView branch.
                        view.setVisibility(View.VISIBLE);
                    }
                }

                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    // For navigation texts an empty or null input is replaced by the stored value.
                    // For example, updateNaviEta("") after "12:30" redraws "12:30".
                    String effectiveText = text;
                    if (("navi_arrival_time".equals(type) || "navi_distance_remaining".equals(type))
                            && (text == null || text.isEmpty())) {
                        effectiveText = "navi_arrival_time".equals(type) ? naviArrivalTime : naviDistanceRemaining;
                    }
                    // A null text leaves the current text unchanged instead of clearing it.
                    if (effectiveText != null) tv.setText(effectiveText);
                    if ("gear".equals(type)) {
                        // An empty gear shows "-". The view stays visible in preview mode
                        // regardless of gearVisible.
                        if (effectiveText == null || effectiveText.isEmpty()) tv.setText("-");
                        view.setVisibility(previewMode || gearVisible ? View.VISIBLE : View.GONE);
                    }
                    if ("navi_arrival_time".equals(type) || "navi_distance_remaining".equals(type)) {
                        // Navigation texts are hidden when neither the input nor the stored value
                        // gives any text.
                        view.setVisibility((effectiveText != null && !effectiveText.isEmpty()) ? View.VISIBLE : View.GONE);
                    }
                    if ("hud_rpm".equals(type)) {
                        view.setVisibility((previewMode || rpmVisible) ? View.VISIBLE : View.GONE);
                    }
                    tv.invalidate();
                } else if ("song_cover".equals(type)) {
                    MediaInfo currentInfo = HudManager.getInstance(getContext()).getCurrentMediaInfo();
                    long positionMs = HudComponentRenderer.getDisplayMediaPositionMs(currentInfo);
                    long durationMs = currentInfo != null ? currentInfo.durationMs : 0L;
                    HudComponentRenderer.updateSongCoverComponentContent(view, image != null ? image : (currentInfo != null ? currentInfo.art : null), positionMs, durationMs);
                } else if (view instanceof LinearLayout && text != null) {
                    LinearLayout container = (LinearLayout) view;
                    if ("fuel_range".equals(vType) || "fuel".equals(vType) || "hud_instant_fuel".equals(vType)) {
                        // Trimmed text goes into child 1. An empty instant fuel value in preview
                        // shows "0.0L". Fuel and fuel range values get a leading space to separate
                        // them from the label, while instant fuel does not.
                        String updateText = text.trim();
                        if ("hud_instant_fuel".equals(vType) && previewMode && updateText.isEmpty()) {
                            updateText = "0.0L";
                        }
                        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
                            TextView valueTv = (TextView) container.getChildAt(1);
                            if ("hud_instant_fuel".equals(vType)) {
                                valueTv.setText(updateText);
                            } else {
                                valueTv.setText(" " + updateText);
                            }
                        }
                        if ("hud_instant_fuel".equals(vType)) {
                            // Only instant fuel has a visibility flag here; fuel and fuel range
                            // keep their visibility.
                            view.setVisibility(previewMode || instantFuelVisible ? View.VISIBLE : View.GONE);
                        }
                    } else if ("ev_range".equals(vType) || "ev_battery_percent".equals(vType) || "ev_range_percent".equals(vType)) {
                        // Empty EV values show dashes in the shape of the type, for example "--km
                        // · --%" for range with percent. EV views are always made visible on
                        // update.
                        String updateText = text.trim();
                        if (updateText.isEmpty()) {
                            if ("ev_battery_percent".equals(vType)) {
                                updateText = "--%";
                            } else if ("ev_range_percent".equals(vType)) {
                                updateText = "--km · --%";
                            } else {
                                updateText = "--km";
                            }
                        }
                        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
                            TextView valueTv = (TextView) container.getChildAt(1);
                            if ("ev_battery_percent".equals(vType)) {
                                valueTv.setText(updateText);
                            } else {
                                valueTv.setText(" " + updateText);
                            }
                        }
                        view.setVisibility(View.VISIBLE);
                    } else if ("navi_arrival_time".equals(vType) || "navi_distance_remaining".equals(vType)) {
                        // Same stored-value fallback as the TextView form; the view hides when
                        // there is nothing to show.
                        String updateText = text;
                        if (updateText == null || updateText.isEmpty()) {
                            updateText = "navi_arrival_time".equals(vType) ? naviArrivalTime : naviDistanceRemaining;
                        }
                        if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
                            ((TextView) container.getChildAt(1)).setText(updateText != null ? updateText : "");
                        }
                        view.setVisibility((updateText != null && !updateText.isEmpty()) ? View.VISIBLE : View.GONE);
                    } else if ("song_2line".equals(type) || "song_1line".equals(type)) {
                        // In preview, an empty update must not replace the demo title placeholder,
                        // so the update is logged as skipped and the method returns.
                        if (previewMode && text.isEmpty() && container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                            TextView mediaTv = (TextView) container.getChildAt(0);
                            String mediaText = mediaTv.getText().toString();
                            if ("歌曲标题".equals(mediaText)) {
                                logMediaEvent("UPDATE_SKIPPED_PREVIEW_PLACEHOLDER", type, view, text, image, beforeInfo);
                                return;
                            }
                        }
                        // Content layout of song text is left to HudComponentRenderer, which
                        // receives the highlight flag.
                        HudComponentRenderer.updateSongComponentContent(container, type, text, highlightLyric, false, true);
                    } else if ("song_lyric".equals(type)) {
                        // Same preview placeholder guard for the lyric component, checked against
                        // the lyric placeholder in child 0.
                        if (previewMode && text.isEmpty() && container.getChildCount() > 0 && container.getChildAt(0) instanceof TextView) {
                            String titleText = ((TextView) container.getChildAt(0)).getText().toString();
                            if ("当前歌词".equals(titleText)) {
                                logMediaEvent("UPDATE_SKIPPED_PREVIEW_PLACEHOLDER", type, view, text, image, beforeInfo);
                                return;
                            }
                        }
                        HudComponentRenderer.updateSongLyricComponentContent(container, text, false, true);
                    }
                } else if (view instanceof ImageView && image != null) {
                    // The colour filter is cleared so the new bitmap draws in its own colours.
                    ImageView iv = (ImageView) view; iv.setImageBitmap(image); iv.clearColorFilter();
                }
                if (isSongComponent(type)) {
                    logMediaEvent("UPDATE_AFTER", type, view, text, image, beforeInfo);
                }
            }
        }
        // Logs song updates that found no view, with the component count, to show when media data
        // arrives before its component exists.
        if (!found && isSongComponent(type)) {
            AppLog.info(TAG, "PM_MEDIA_UPDATE_MISSING_VIEW type=" + type
                    + ", textEmpty=" + (text == null || text.isEmpty())
                    + ", imagePresent=" + (image != null)
                    + ", componentCount=" + components.size());
        }
    }

    /**
     * Builds one view from data and places it on the canvas. Steps run in order: size the layout
     * params, set initial visibility, tag and add to the container, scale, measure, clamp the
     * position, set final visibility, apply snow mode, then record it in components. If the
     * renderer returns null, nothing is added or recorded.
     */
    public final void addComponent(FrameLayout container, HudComponentData data) {
        View view = HudComponentRenderer.createComponent(getContext(), data, false, data.color);
        if (view == null) {
            AppLog.error(TAG, "Failed to create component: " + data.type);
            return;
        }
        // Existing FrameLayout params from the renderer are reused and changed in place; otherwise
        // wrap-content params are created.
        FrameLayout.LayoutParams params = view.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) view.getLayoutParams()
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        boolean isSongText = "song_2line".equals(data.type) || "song_1line".equals(data.type) || "song_lyric".equals(data.type);
        boolean isTurnSignal = "turn_signal".equals(data.type);
        boolean isVolume = "volume".equals(data.type);
        boolean isSongCover = "song_cover".equals(data.type);
        boolean isSongLyric = "song_lyric".equals(data.type);
        boolean isHighBeam = "hud_high_beam".equals(data.type);
        // Computed for every type but only used for song text widths; the lyric width comes from
        // its own renderer setting.
        int songWidth = isSongLyric ? HudComponentRenderer.getSongLyricComponentWidth() : HudComponentRenderer.getSongComponentWidth();

        // Fixed per-type sizes in canvas pixels. Types not listed keep the renderer's params or
        // wrap content.
        if (isSongText) {
            params.width = songWidth;
        } else if (isSongCover) {
            params.width = 100;
            params.height = 112;
        } else if (isTurnSignal || isVolume) {
            params.height = 36;
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        } else if ("gear".equals(data.type)) {
            params.width = 100;
        } else if ("fuel_range".equals(data.type)) {
            params.width = 175;
        } else if ("fuel".equals(data.type)) {
            params.width = 105;
        } else if ("guide_line".equals(data.type)) {
            params.width = 50;
            params.height = 190;
        } else if ("gauge".equals(data.type) && data.image != null) {
            params.width = data.image.getWidth();
            params.height = data.image.getHeight();
        } else if ("path_gauge".equals(data.type) && data.gaugeConfig != null && data.gaugeConfig.length >= 3) {
            if (data.gaugeConfig[1] > 0 && data.gaugeConfig[2] > 0) {
                params.width = (int) data.gaugeConfig[1];
                params.height = (int) data.gaugeConfig[2];
            }
        } else if ("hud_rpm".equals(data.type)) {
            params.width = 100;
        } else if ("hud_instant_fuel".equals(data.type)) {
            params.width = 68;
        } else if ("ev_range".equals(data.type)) {
            params.width = 110;
        } else if ("ev_battery_percent".equals(data.type)) {
            params.width = 88;
        } else if ("ev_range_percent".equals(data.type)) {
            params.width = 180;
        } else if ("navi_distance_remaining".equals(data.type)) {
            params.width = 120;
        } else if ("temp_out".equals(data.type)) {
            params.width = 50;
        } else if ("temp_in".equals(data.type)) {
            params.width = 50;
        }

        // Initial visibility by type; the final block below sets it again for most types.
        if ("traffic_light".equals(data.type) && view instanceof TrafficLightView) {
            view.setVisibility(previewMode ? View.VISIBLE : View.GONE);
        }
        if (isTurnSignal) {
            view.setVisibility(View.GONE);
        }
        if ("gear".equals(data.type)) {
            view.setVisibility(previewMode || gearVisible ? View.VISIBLE : View.GONE);
            // Outside preview, an empty gear text starts as "-".
            if (!previewMode && (data.text == null || data.text.isEmpty()) && view instanceof TextView) {
                ((TextView) view).setText("-");
            }
        }
        if (data.type != null && data.type.startsWith("navi_")) {
            view.setVisibility(previewMode ? View.VISIBLE : View.GONE);
        }

        // The tag is the same data object that scaleHudComponent and applySongComponentWidth later
        // change, so these edits persist in data.
        view.setTag(data);
        // Top-start gravity makes setX and setY offsets from the canvas origin.
        params.gravity = Gravity.TOP | Gravity.START;
        container.addView(view, params);
        // A top-left pivot makes scaling grow right and down from x, y, so the scaled bounds are x
        // to x + width × scale, as the clamp below assumes.
        view.setPivotX(0f);
        view.setPivotY(0f);

        // Lane, auto-hold and high-beam views scale their own drawing, so their view scale stays
        // 1. The turn signal's view scale is left at its default because its bitmap is drawn at
        // the component scale. Every other type uses data.scale on the view.
        boolean isLaneCruise = "lane_info_cruise".equals(data.type);
        boolean isAutoHold = "hud_autohold".equals(data.type);
        if (isLaneCruise && view instanceof LaneInfoView) {
            ((LaneInfoView) view).setScale(data.scale > 0 ? data.scale : 1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        } else if (isAutoHold) {
            HudComponentRenderer.setAutoHoldComponentScale(view, data.scale > 0 ? data.scale : 1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        } else if (isHighBeam) {
            HudComponentRenderer.setHighBeamComponentScale(view, data.scale > 0 ? data.scale : 1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        } else if (!isTurnSignal) {
            view.setScaleX(data.scale);
            view.setScaleY(data.scale);
        }

        // Centre alignment comes from the current renderer setting for lane and matrix traffic
        // light views.
        boolean isLaneView = view instanceof LaneInfoView;
        if (isLaneView) {
            ((LaneInfoView) view).setCenterAligned(HudComponentRenderer.isLaneCenterAligned());
        } else if (view instanceof MatrixTrafficLightView) {
            ((MatrixTrafficLightView) view).setCenterAligned(HudComponentRenderer.isTrafficLightCenterAligned());
        }

        // The view is not laid out yet, so it is measured by hand to get the size the clamp uses;
        // positive params sizes are measured exactly and others unconstrained.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (params.width > 0) widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY);
        if (params.height > 0) heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        // Per-type overrides: song text at songWidth, the cover at 100 by 100, signal and volume
        // at 36 high, and gauges at their bitmap size.
        if (isSongText) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(songWidth, View.MeasureSpec.EXACTLY);
        } else if (isSongCover) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        } else if (isTurnSignal) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            heightSpec = View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY);
        } else if (isVolume) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY);
        } else if ("gauge".equals(data.type) && data.image != null) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(data.image.getWidth(), View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(data.image.getHeight(), View.MeasureSpec.EXACTLY);
        }
        view.measure(widthSpec, heightSpec);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();

        // Components that scale their own content are laid out at scale 1
        float scale = (!isTurnSignal && !isLaneCruise && !isAutoHold && !isHighBeam) ? data.scale : 1.0f;
        float scaledW = measuredWidth * scale;
        float scaledH = measuredHeight * scale;

        // Default clamp keeps the whole scaled view inside the canvas. For example, measured width
        // 100 at scale 1.5 gives 150 and maxX 578, so x = 700 is placed at 578.
        float maxX = HUD_CANVAS_W - scaledW;
        float minX;
        // A vertical guide line may hang half its width past either side edge, for example 25
        // pixels each side for a width of 50 at scale 1.
        if ("guide_line".equals(data.type)) {
            maxX = HUD_CANVAS_W - scaledW * 0.5f;
            minX = scaledW * -0.5f;
        } else {
            minX = 0f;
        }
        if ("fuel".equals(data.type) || "fuel_range".equals(data.type)) {
            // Fuel components may move 80 % of their width off the left edge; a scaled width of
            // 175 gives minX -140.
            minX = -0.8f * scaledW;
        }
        float maxY = HUD_CANVAS_H - scaledH;
        float minY;
        // Horizontal guide lines and the gear may extend half their height above the top or below
        // the bottom edge.
        if ("guide_line_horizontal".equals(data.type)) {
            minY = scaledH * -0.5f;
            maxY = HUD_CANVAS_H - scaledH * 0.5f;
        } else {
            minY = -0.0f;
        }
        if ("gear".equals(data.type)) {
            minY = scaledH * -0.5f;
            maxY = HUD_CANVAS_H - scaledH * 0.5f;
        }
        // The clamped position is applied to the view only; data.x and data.y keep the requested
        // values.
        view.setX(Math.max(minX, Math.min(data.x, maxX)));
        view.setY(Math.max(minY, Math.min(data.y, maxY)));

        // A gauge with six config values rotates about a pivot given as fractions of its measured
        // size, so 0.5 and 0.5 mean the centre.
        if ("gauge".equals(data.type) && data.gaugeConfig != null && data.gaugeConfig.length >= 6) {
            view.setPivotX(measuredWidth * data.gaugeConfig[4]);
            view.setPivotY(measuredHeight * data.gaugeConfig[5]);
        }

        // Final visibility: preview shows everything. Song text and cover follow mediaPlaying.
        // Other types follow their stored flag. Navigation, traffic light and cruise lane views
        // start hidden until data arrives, and everything else is shown.
        if (previewMode) {
            view.setVisibility(View.VISIBLE);
        } else if (!isSongText && !isSongCover) {
            if (isVolume) {
                view.setVisibility(volumeVisible ? View.VISIBLE : View.GONE);
            } else if (isTurnSignal) {
                view.setVisibility(View.GONE);
            } else if ("hud_rpm".equals(data.type)) {
                view.setVisibility(previewMode || rpmVisible ? View.VISIBLE : View.GONE);
            } else if ("hud_autohold".equals(data.type)) {
                view.setVisibility(autoHoldVisible ? View.VISIBLE : View.GONE);
            } else if ("hud_high_beam".equals(data.type)) {
                view.setVisibility(highBeamVisible ? View.VISIBLE : View.GONE);
            } else if ("hud_instant_fuel".equals(data.type)) {
                view.setVisibility(instantFuelVisible ? View.VISIBLE : View.GONE);
            } else if (data.type != null && (data.type.startsWith("navi_") || "traffic_light".equals(data.type)
                    || "traffic_light_cruise".equals(data.type) || "lane_info_cruise".equals(data.type))) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(mediaPlaying ? View.VISIBLE : View.GONE);
        }

        // Snow mode is read from configuration when each view is created;
        // setSnowModeForTrafficLights changes it later.
        if (ConfigManager.getInstance().getBoolean("hud_snow_mode", false)) {
            if (view instanceof TrafficLightView) {
                ((TrafficLightView) view).setSnowMode(true);
            } else if (view instanceof MatrixTrafficLightView) {
                ((MatrixTrafficLightView) view).setSnowMode(true);
            } else if (isLaneView) {
                ((LaneInfoView) view).setSnowMode(true);
            }
        }
        // Added last, so later lookups see the view only once it is fully placed.
        components.add(view);
    }

    /**
     * Sets every TextView tagged "time" to the current hours and minutes. Stripping seconds does
     * not change "HH:mm", so the pattern used is "HH:mm". If formatting throws, "--:--" is shown.
     */
    public void refreshTimeNow() {
        for (View view : components) {
            Object tagObj = view.getTag();
            String type = tagObj instanceof HudComponentData ? ((HudComponentData) tagObj).type : (tagObj instanceof String ? (String) tagObj : null);
            if ("time".equals(type) && view instanceof TextView) {
                String fmt = "HH:mm"; String nowStr = "--:--";
                try { nowStr = android.text.format.DateFormat.format(fmt.replaceAll(":?s{1,2}", "").isEmpty() ? "HH:mm" : fmt.replaceAll(":?s{1,2}", ""), new java.util.Date()).toString(); } catch (Exception ignored) {}
                ((TextView) view).setText(nowStr); view.invalidate();
            }
        }
        // At most one log line per 30 seconds, although this runs on every minute tick and time
        // change.
        long nowMs = System.currentTimeMillis();
        if (nowMs - lastTimeLogMillis > 30000) { lastTimeLogMillis = nowMs; AppLog.info(TAG, "refreshTimeNow: updated"); }
    }
    /**
     * Time of the last "updated" log, used only to rate-limit that log.
     */
    public long lastTimeLogMillis = 0;

    /**
     * Replaces the whole layout: every child of the container is removed, the list is cleared, and
     * views are rebuilt in layoutData order. Afterwards the progress tick is matched to whether a
     * song cover now exists. Without a FrameLayout root, only the tick is refreshed.
     */
    public void syncHudLayout(List<HudComponentData> layoutData) {
        if (rootView != null) rootView.setVisibility(View.VISIBLE);
        if (rootView instanceof FrameLayout) {
            FrameLayout container = (FrameLayout) rootView;
            container.removeAllViews(); components.clear();
            for (HudComponentData data : layoutData) addComponent(container, data);
        }
        refreshMediaProgressTickState();
    }
    /**
     * Adds one component without touching existing ones, then refreshes the song cover and its
     * tick so a new cover starts ticking.
     */
    public void appendHudComponent(HudComponentData data) {
        if (!(rootView instanceof FrameLayout)) return;
        addComponent((FrameLayout) rootView, data);
        refreshMediaProgressTickState();
    }
    /**
     * Only the first view of the given type is scaled, and its data.scale is updated to match. The
     * turn signal's view scale is reset to 1 and self-scaling types keep view scale 1, the same as
     * in addComponent. The position is not clamped again.
     */
    public void scaleHudComponent(String type, float scale) {
        for (View view : components) {
            Object tagObj = view.getTag();
            if (tagObj instanceof HudComponentData && type.equals(((HudComponentData) tagObj).type)) {
                if ("turn_signal".equals(type)) { view.setScaleX(1.0f); view.setScaleY(1.0f); }
                else if (view instanceof LaneInfoView) { ((LaneInfoView) view).setScale(scale); }
                else if ("hud_autohold".equals(type)) { HudComponentRenderer.setAutoHoldComponentScale(view, scale); view.setScaleX(1.0f); view.setScaleY(1.0f); }
                else if ("hud_high_beam".equals(type)) { HudComponentRenderer.setHighBeamComponentScale(view, scale); view.setScaleX(1.0f); view.setScaleY(1.0f); }
                else { view.setScaleX(scale); view.setScaleY(scale); }
                ((HudComponentData) tagObj).scale = scale; break;
            }
        }
    }
    /**
     * Ignored in preview, and no flag is stored: leaving preview makes EV views visible again
     * regardless of this call.
     */
    public void setEvRangeVisible(boolean visible) {
        if (previewMode) return;
        for (View view : components) {
            Object tagObj = view.getTag();
            if (tagObj instanceof HudComponentData && "ev_range".equals(((HudComponentData) tagObj).type)) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Returns early when unchanged; otherwise volume views are shown or hidden through
     * applyMediaVisibility.
     */
    public void setVolumeVisible(boolean visible) {
        if (volumeVisible == visible) return;
        volumeVisible = visible;
        applyMediaVisibility("volume", visible);
    }
    /**
     * The flag is stored before the preview check, so leaving preview applies the latest value.
     */
    public void setRpmVisible(boolean visible) {
        rpmVisible = visible;
        if (previewMode) return;
        for (View view : components) {
            Object tagObj = view.getTag();
            if (tagObj instanceof HudComponentData && "hud_rpm".equals(((HudComponentData) tagObj).type)) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * This setter changes views even in preview mode, while the other flag setters only store
     * their flag there.
     */
    public void setAutoHoldVisible(boolean visible) {
        autoHoldVisible = visible;
        for (View view : components) {
            Object tagObj = view.getTag();
            if (!(tagObj instanceof HudComponentData) || !"hud_autohold".equals(((HudComponentData) tagObj).type)) continue;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Stored first and applied only outside preview, like the rpm and instant fuel setters.
     */
    public void setHighBeamVisible(boolean visible) {
        highBeamVisible = visible;
        if (previewMode) return;
        for (View view : components) {
            Object tagObj = view.getTag();
            if (!(tagObj instanceof HudComponentData) || !"hud_high_beam".equals(((HudComponentData) tagObj).type)) continue;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    public void setInstantFuelVisible(boolean visible) {
        instantFuelVisible = visible;
        if (previewMode) return;
        for (View view : components) {
            Object tagObj = view.getTag();
            if ((tagObj instanceof HudComponentData) && "hud_instant_fuel".equals(((HudComponentData) tagObj).type)) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * Outside preview this shows or hides gear views directly; updateComponent and
     * setPreviewMode(false) also apply the flag.
     */
    public void setGearVisible(boolean visible) {
        gearVisible = visible;
        if (previewMode) return;
        for (View view : components) {
            Object tagObj = view.getTag();
            if (!(tagObj instanceof HudComponentData) || !"gear".equals(((HudComponentData) tagObj).type)) continue;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * A null or empty gear shows "-" through updateComponent.
     */
    public void updateGear(String status) { updateComponent("gear", status, null); }
    /**
     * An empty time keeps the stored ETA; a non-empty time replaces it.
     */
    public void updateNaviEta(String time) { updateComponent("navi_arrival_time", time, null); }
    public void updateNaviRemainDistance(String distance) { updateComponent("navi_distance_remaining", distance, null); }
    /**
     * Switches the root background between the given colour and transparent.
     */
    public void setHudGreenBg(boolean show) { if (rootView != null) rootView.setBackgroundColor(show ? 0x5090EE90 : android.graphics.Color.TRANSPARENT); }
    /**
     * INVISIBLE keeps the root's layout space while hiding every component.
     */
    public void setHudVisible(boolean visible) { if (rootView != null) rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); }
    /**
     * Moves the first view of the type without clamping to the canvas and without updating its
     * data.
     */
    public void moveHudComponent(String type, float x, float y) {
        for (View view : components) { Object t = view.getTag(); if (t instanceof HudComponentData && type.equals(((HudComponentData)t).type)) { view.setX(x); view.setY(y); break; } }
    }
    /**
     * Removes only the first view of the given type from both the container and the list,
     * returning right after, so the index loop never continues past a removal.
     */
    public void removeHudComponent(String type) {
        if (!(rootView instanceof FrameLayout) || type == null) return;
        FrameLayout container = (FrameLayout) rootView;
        for (int i = 0; i < components.size(); i++) { View view = components.get(i); Object t = view.getTag(); if (t instanceof HudComponentData && type.equals(((HudComponentData)t).type)) { container.removeView(view); components.remove(i); return; } }
    }
    public void clearHudComponents() {
        // Only views in the list are removed from the container, unlike syncHudLayout, which
        // empties the whole container; the progress tick stops because no cover remains.
        if (rootView instanceof FrameLayout) { FrameLayout container = (FrameLayout) rootView; for (View v : components) container.removeView(v); components.clear(); }
        mainHandler.removeCallbacks(songProgressTicker);
    }

    /**
     * Song visibility is reapplied only on a change, but the cover is redrawn and the tick
     * rescheduled on every call, so a new pause or play state starts or stops progress at once.
     */
    public void setMediaPlaying(boolean playing) {
        boolean changed = mediaPlaying != playing;
        mediaPlaying = playing;
        AppLog.info(TAG, "PM_MEDIA_PLAYING_SET isPlaying=" + playing
                + ", changed=" + changed
                + ", componentCount=" + components.size());
        if (changed) applyMediaVisibility("media", playing);
        updateComponent("song_cover", null, null);
        scheduleSongCoverTick();
    }

    /**
     * The "media" group shows or hides every song component; the "volume" group affects views
     * tagged "volume". Views without a type tag are skipped.
     */
    public final void applyMediaVisibility(String category, boolean visible) {
        for (View view : components) {
            String type = null;
            if (view != null) {
                Object tagObj = view.getTag();
                if (tagObj instanceof HudComponentData) type = ((HudComponentData) tagObj).type;
                else if (tagObj instanceof String) type = (String) tagObj;
            }
            if (type == null) continue;

            boolean shouldShow = visible;
            if ("media".equals(category)) {
                if (!isSongComponent(type)) continue;
                int beforeVisibility = view.getVisibility();
                // Keep preview placeholders visible while media is hidden
                if (previewMode && !visible && view instanceof LinearLayout) {
                    LinearLayout c = (LinearLayout) view;
                    if (c.getChildCount() > 0 && c.getChildAt(0) instanceof TextView) {
                        String mediaText = ((TextView) c.getChildAt(0)).getText().toString();
                        if ("歌曲标题".equals(mediaText) || "当前歌词".equals(mediaText)) shouldShow = true;
                    }
                }
                view.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
                AppLog.info(TAG, "PM_MEDIA_VISIBILITY_APPLY type=" + type
                        + ", groupVisible=" + visible
                        + ", shouldShow=" + shouldShow
                        + ", before=" + visibilityName(beforeVisibility)
                        + ", after=" + visibilityName(view.getVisibility())
                        + ", preview=" + previewMode);
            }
            else if ("volume".equals(category) && "volume".equals(type)) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
    /**
     * Passes the threshold to every lane view.
     */
    public void setLaneSmallThreshold(int threshold) { for (View view : components) { if (view instanceof LaneInfoView) { ((LaneInfoView) view).setSmallIconThreshold(threshold); } } }

    /**
     * Lane views and matrix traffic light views take separate flags; other views are untouched.
     */
    public void setCenterAligned(boolean laneAligned, boolean trafficAligned) {
        for (View view : components) {
            if (view instanceof LaneInfoView) {
                ((LaneInfoView) view).setCenterAligned(laneAligned);
            } else if (view instanceof MatrixTrafficLightView) {
                ((MatrixTrafficLightView) view).setCenterAligned(trafficAligned);
            }
        }
    }

    /**
     * Switching on shows every tagged view and fills empty ones with demo content. Switching off
     * removes the demo content, hides data-driven components and reapplies the stored flags.
     * previewMode is set first, so helpers called below, such as clearNaviEtaDistanceText, see the
     * new mode.
     */
    public void setPreviewMode(boolean preview) {
        this.previewMode = preview;
        AppLog.warn(TAG, "预览模式: " + preview);
        ArrayList<View> components = this.components;
        if (preview) {
            for (View v : components) {
                Object tagObj = v.getTag();
                if (tagObj instanceof HudComponentData) {
                    HudComponentData data = (HudComponentData) tagObj;
                    v.setVisibility(View.VISIBLE);
                    // Fixed demo states give each traffic light view something to draw in the
                    // editor.
                    if ("traffic_light".equals(data.type) && v instanceof TrafficLightView) {
                        ((TrafficLightView) v).updateState(TrafficLightView.STATUS_RED, 66, 0);
                    } else if ("traffic_light_cruise".equals(data.type) && v instanceof MatrixTrafficLightView) {
                        MatrixTrafficLightView ml = (MatrixTrafficLightView) v;
                        ArrayList<MatrixTrafficLightView.LightState> states = new ArrayList<>();
                        states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_RED, 45, 1));
                        states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_GREEN, 32, 0));
                        states.add(new MatrixTrafficLightView.LightState(MatrixTrafficLightView.STATUS_RED, 45, 2));
                        ml.updateLights(states);
                    } else if ("lane_info_cruise".equals(data.type) && v instanceof LaneInfoView) {
                        ((LaneInfoView) v).setPreviewData();
                    } else if ("turn_signal".equals(data.type) && v instanceof ImageView) {
                        float scale = (data.scale > 0) ? data.scale : 1.0f;
                        Bitmap bmp = HudManager.getInstance(getContext()).getTurnSignalBitmap(true, true, scale);
                        if (bmp != null) {
                            bmp = HudManager.getInstance(getContext()).addCenterLineOverlay(bmp);
                            ((ImageView) v).setImageBitmap(bmp);
                        }
                    } else if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        if ("navi_arrival_time".equals(data.type)) tv.setText("12:30");
                        else if ("navi_distance_remaining".equals(data.type)) tv.setText("999.9KM");
                        else if ("gear".equals(data.type)) tv.setText("P");
                    } else if (isSongTypeComponent(data.type) && v instanceof LinearLayout) {
                        LinearLayout lc = (LinearLayout) v;
                        if (lc.getChildCount() > 0 && lc.getChildAt(0) instanceof TextView) {
                            TextView tv_b = (TextView) lc.getChildAt(0);
                            if (tv_b.getText() == null || tv_b.getText().toString().isEmpty()) tv_b.setText("song_lyric".equals(data.type) ? "当前歌词" : "歌曲标题");
                        }
                        if (("song_2line".equals(data.type)) && lc.getChildCount() > 1 && lc.getChildAt(1) instanceof TextView) {
                            TextView tv_a = (TextView) lc.getChildAt(1);
                            if (tv_a.getText() == null || tv_a.getText().toString().isEmpty()) tv_a.setText("歌手名");
                        } else if (("song_lyric".equals(data.type)) && lc.getChildCount() > 1 && lc.getChildAt(1) instanceof TextView) {
                            TextView tv_next = (TextView) lc.getChildAt(1);
                            if (tv_next.getText() == null || tv_next.getText().toString().isEmpty()) {
                                tv_next.setText("下一句歌词");
                                tv_next.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } else {
            // Null inputs hide traffic lights and lane info, and clear the navigation texts, since
            // their demo content must not remain once preview is off.
            applyNaviTrafficLight(null);
            applyCruiseTrafficLights(null);
            applyLaneInfo(null);
            clearNaviEtaDistanceText();

            // Reapplies stored flags and restores the turn signal to hidden and the gear to its
            // current value or "-".
            for (View v : components) {
                Object tagObj = v.getTag();
                if (tagObj instanceof HudComponentData) {
                    HudComponentData data = (HudComponentData) tagObj;
                    if ("turn_signal".equals(data.type)) v.setVisibility(View.GONE);
                    if ("gear".equals(data.type)) {
                        if (v instanceof TextView) {
                            String gear = HudManager.getInstance(getContext()).getCurrentDisplayGear();
                            ((TextView)v).setText((gear != null && !gear.isEmpty()) ? gear : "-");
                        }
                        v.setVisibility(gearVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("hud_rpm".equals(data.type)) {
                        v.setVisibility(rpmVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("hud_autohold".equals(data.type)) {
                        v.setVisibility(autoHoldVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("hud_high_beam".equals(data.type)) {
                        v.setVisibility(highBeamVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("hud_instant_fuel".equals(data.type)) {
                        v.setVisibility(instantFuelVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("volume".equals(data.type)) {
                        v.setVisibility(volumeVisible ? View.VISIBLE : View.GONE);
                    }
                    else if ("ev_range".equals(data.type) || "ev_battery_percent".equals(data.type) || "ev_range_percent".equals(data.type)) {
                        v.setVisibility(View.VISIBLE);
                    } else if ("song_cover".equals(data.type)) {
                        MediaInfo info = HudManager.getInstance(getContext()).getCurrentMediaInfo();
                        HudComponentRenderer.updateSongCoverComponentContent(v, info != null ? info.art : null,
                                HudComponentRenderer.getDisplayMediaPositionMs(info),
                                info != null ? info.durationMs : 0L);
                    }
                }
            }
            // Clear preview placeholder texts
            for (View v : components) {
                Object tagObj = v.getTag();
                if (tagObj instanceof HudComponentData) {
                    HudComponentData data = (HudComponentData) tagObj;
                    if ((isSongTypeComponent(data.type)) && v instanceof LinearLayout) {
                        LinearLayout c = (LinearLayout) v;
                        if (c.getChildCount() > 0 && c.getChildAt(0) instanceof TextView) {
                            TextView t = (TextView) c.getChildAt(0);
                            if ("歌曲标题".equals(t.getText().toString()) || "当前歌词".equals(t.getText().toString())) t.setText("");
                        }
                        if (("song_2line".equals(data.type)) && c.getChildCount() > 1 && c.getChildAt(1) instanceof TextView) {
                            TextView ar = (TextView) c.getChildAt(1);
                            if ("歌手名".equals(ar.getText().toString())) ar.setText("");
                        } else if (("song_lyric".equals(data.type)) && c.getChildCount() > 1 && c.getChildAt(1) instanceof TextView) {
                            TextView ns = (TextView) c.getChildAt(1);
                            if ("下一句歌词".equals(ns.getText().toString())) {
                                ns.setText("");
                                ns.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            // Runs last so song components follow mediaPlaying once their placeholders are gone.
            applyMediaVisibility("media", mediaPlaying);
        }
    }

    /**
     * Snow mode applies to both traffic light views and lane views.
     */
    public void setSnowModeForTrafficLights(boolean snow) { for (View view : components) { if (view instanceof TrafficLightView) ((TrafficLightView) view).setSnowMode(snow); else if (view instanceof MatrixTrafficLightView) ((MatrixTrafficLightView) view).setSnowMode(snow); else if (view instanceof LaneInfoView) ((LaneInfoView) view).setSnowMode(snow); } }

    /**
     * A null info hides each navigation light view with HIDE, zero countdown and zero direction.
     * Otherwise the view is visible unless the status is HIDE, and the state is always passed on.
     */
    public final void applyNaviTrafficLight(TrafficLightInfo info) {
        for (View view : components) { Object tagObj = view.getTag(); if (!(tagObj instanceof HudComponentData)) continue; HudComponentData data = (HudComponentData) tagObj; if (!"traffic_light".equals(data.type) || !(view instanceof TrafficLightView)) continue;
            TrafficLightView tv = (TrafficLightView) view; TrafficLightStatus status = info == null ? TrafficLightStatus.HIDE : info.trafficStatus; int countdown = info == null ? 0 : info.redCountdown; int direction = info == null ? 0 : info.direction; tv.setVisibility(status != TrafficLightStatus.HIDE ? View.VISIBLE : View.GONE); tv.updateState(status, countdown, direction);
        }
    }

    /**
     * A null entry becomes a hidden state in its place, so the other lights keep their positions.
     * The view shows if any state is not HIDE; a null or empty list gives no states and hides it.
     */
    public final void applyCruiseTrafficLights(java.util.List<TrafficLightInfo> lights) {
        ArrayList<MatrixTrafficLightView.LightState> states = new ArrayList<>();
        TrafficLightStatus hide = TrafficLightStatus.HIDE;
        if (lights != null) { for (TrafficLightInfo light : lights) { if (light == null) { states.add(new MatrixTrafficLightView.LightState(hide, 0, 0)); continue; } states.add(new MatrixTrafficLightView.LightState(light.trafficStatus, light.redCountdown, light.direction)); } }
        for (View view : components) { Object tagObj = view.getTag(); if (!(tagObj instanceof HudComponentData)) continue; HudComponentData data = (HudComponentData) tagObj; if (!"traffic_light_cruise".equals(data.type) || !(view instanceof MatrixTrafficLightView)) continue;
            MatrixTrafficLightView cruiseView = (MatrixTrafficLightView) view; boolean hasValid = false; for (MatrixTrafficLightView.LightState s : states) { if (s.status != hide) { hasValid = true; break; } } cruiseView.setVisibility(hasValid ? View.VISIBLE : View.GONE); cruiseView.updateLights(states);
        }
    }

    /**
     * Snow mode is reapplied from configuration on every update. A null or empty list calls
     * hideLaneInfo and hides the view.
     */
    public final void applyLaneInfo(java.util.List<LaneInfo> lanes) {
        boolean hasData = lanes != null && !lanes.isEmpty(); final boolean isSnowMode = ConfigManager.getInstance().getBoolean("hud_snow_mode", false);
        for (View view : components) { Object tagObj = view.getTag(); if (!(tagObj instanceof HudComponentData)) continue; HudComponentData data = (HudComponentData) tagObj; if (!"lane_info_cruise".equals(data.type) || !(view instanceof LaneInfoView)) continue;
            LaneInfoView lv = (LaneInfoView) view; lv.setSnowMode(isSnowMode);
            if (hasData) { lv.updateLaneInfo(lanes); lv.setVisibility(View.VISIBLE); } else { lv.hideLaneInfo(); lv.setVisibility(View.GONE); }
        }
    }

    /**
     * Does nothing in preview so demo text remains. It hides navigation views and clears their
     * text but leaves the stored values, so a later empty update can still bring them back.
     */
    public final void clearNaviEtaDistanceText() {
        if (previewMode) return;
        for (View view : components) { Object tagObj = view.getTag(); if (!(tagObj instanceof HudComponentData)) continue; HudComponentData data = (HudComponentData) tagObj;
            if (!"navi_arrival_time".equals(data.type) && !"navi_distance_remaining".equals(data.type)) continue;
            view.setVisibility(View.GONE);
            if (view instanceof TextView) { ((TextView) view).setText(""); continue; }
            if (view instanceof LinearLayout) { LinearLayout container = (LinearLayout) view; if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) ((TextView) container.getChildAt(1)).setText(""); }
        }
    }

    /**
     * Resizes every matching song view to the clamped width, measures it, and pulls it back inside
     * the canvas. The clamped x and y are written into the tag data, unlike in moveHudComponent.
     * For example, at x = 600 a width of 300 at scale 1 moves it to 428.
     */
    public final void applySongComponentWidth(int width, boolean lyric) {
        int clampedWidth = Math.max(SONG_WIDTH_MIN, Math.min(SONG_WIDTH_MAX, width));
        for (View view : components) {
            Object tagObj = view.getTag();
            boolean hasData = tagObj instanceof HudComponentData;
            String type = hasData ? ((HudComponentData) tagObj).type : (tagObj instanceof String ? (String) tagObj : null);
            boolean matches = lyric ? "song_lyric".equals(type) : ("song_2line".equals(type) || "song_1line".equals(type));
            if (!matches) continue;
            FrameLayout.LayoutParams params = view.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) view.getLayoutParams()
                    : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.width = clampedWidth;
            view.setLayoutParams(params);
            view.measure(View.MeasureSpec.makeMeasureSpec(clampedWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // A zero or negative view scale counts as 1 in the bounds check.
            float scale = view.getScaleX() > 0 ? view.getScaleX() : 1.0f;
            float scaledW = view.getMeasuredWidth() * scale;
            float scaledH = view.getMeasuredHeight() * scale;
            // Keep the resized component inside the HUD canvas
            float x = Math.max(0f, Math.min(view.getX(), HUD_CANVAS_W - scaledW));
            float y = Math.max(0f, Math.min(view.getY(), HUD_CANVAS_H - scaledH));
            view.setX(x);
            view.setY(y);
            view.requestLayout();
            if (hasData) {
                HudComponentData data = (HudComponentData) tagObj;
                data.x = x;
                data.y = y;
            }
        }
    }

    /**
     * Thin entry points; passing null to the apply methods hides the matching components.
     */
    public void updateNaviTrafficLight(TrafficLightInfo info) { applyNaviTrafficLight(info); }
    public void updateCruiseTrafficLight(java.util.List<TrafficLightInfo> lights) { applyCruiseTrafficLights(lights); }
    public void updateCruiseLaneInfo(java.util.List<LaneInfo> lanes) { applyLaneInfo(lanes); }
    public void hideCruiseTrafficLights() { updateCruiseTrafficLight(null); }
    public void hideCruiseLaneInfo() { updateCruiseLaneInfo(null); }
    public void hideNaviTrafficLights() { updateNaviTrafficLight(null); }
    /**
     * Stored values are cleared before the views, so an empty update afterwards cannot restore the
     * old texts.
     */
    public void hideNaviEtaDistance() { naviArrivalTime = null; naviDistanceRemaining = null; clearNaviEtaDistanceText(); }
    /**
     * Hides every navigation and cruise component: both kinds of traffic light, ETA and distance,
     * and lane info.
     */
    public void hideAllNaviComponents() {
        hideAllTrafficLights();
        hideNaviEtaDistance();
        hideCruiseLaneInfo();
    }
    public void hideAllTrafficLights() {
        hideCruiseTrafficLights();
        hideNaviTrafficLights();
    }

    /**
     * The first sets song text width, the second the lyric width, both clamped to 60 to 300.
     */
    public void updateSongComponentWidth(int width) { applySongComponentWidth(width, false); }
    public void updateSongLyricComponentWidth(int width) { applySongComponentWidth(width, true); }

    /**
     * Lets the renderer re-apply alignment to every song text view, then requests a layout so the
     * change is drawn.
     */
    public void updateSongTextAlignment() {
        for (View view : components) {
            Object tagObj = view.getTag();
            String type = tagObj instanceof HudComponentData ? ((HudComponentData) tagObj).type : (tagObj instanceof String ? (String) tagObj : null);
            if (isSongTypeComponent(type)) {
                HudComponentRenderer.applySongTextAlignment(view);
                view.requestLayout();
            }
        }
    }

}
