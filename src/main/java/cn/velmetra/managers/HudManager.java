/*
 * Keeps the state shown on a head-up display window on a secondary screen, and turns vehicle
 * sensor callbacks, media broadcasts and volume changes into per-component text and bitmaps.
 * Components live in an insertion-ordered map keyed by type and are loaded from a per-mode JSON
 * layout; values that arrive while no layout is loaded are parked in pending fields and replayed
 * by syncHudLayout. Text and image changes flow through updateComponentText or
 * updateComponentImage into applyComponentText, which edits the map under the instance lock and
 * posts a task to the main handler. Media updates are merged into one MediaInfo, and synced lyrics
 * are re-evaluated on a 500 ms tick while playback runs. init hooks up every source, and destroy
 * undoes those registrations and clears the singleton.
 */
package cn.velmetra.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import app.callbacks.FlymeListener;
import compat.ResourceHolder;
import app.media.FlymeMediaBridge;
import app.media.FlymeMediaCallback;
import app.media.HudMediaUpdateDispatcher;
import app.media.MediaInfo;
import app.logging.LogHelper;
import app.lorbeto.AppLog;
import app.lorbeto.HudLayoutOverride;
import app.lorbeto.HudLayouts;
import app.lorbeto.LyricLine;
import app.lorbeto.LyricPatterns;

import cn.velmetra.R;
import cn.velmetra.managers.hud.HudDisplayModeController;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.view.HudComponentRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

/**
 * A single instance is kept in the static field instance; its sensor callbacks at the end of the
 * class feed the update methods, which in turn feed applyComponentText.
 */
public class HudManager implements VehicleSensorManager.Listener {

    // === 侧向灯 ===
    public Bitmap leftSignalBitmap;
    /**
     * Each of these three fields holds the newest bitmap that getTurnSignalBitmap built for that
     * arrow combination; destroy recycles them.
     */
    public Bitmap rightSignalBitmap;
    public Bitmap bothSignalBitmap;
    /**
     * Volume bitmap cache keyed by cachedVolume; -1 means nothing is cached, because
     * getVolumeBitmap reuses the bitmap only when the requested level matches.
     */
    public Bitmap cachedVolumeBitmap;
    public int cachedVolume = -1;

    /**
     * Receives component data; setListener pushes the current snapshot to a new listener right
     * away.
     */
    public interface OnHudDataChangedListener {
        void onHudDataChanged(String type, String text, Bitmap image);
    }

    /**
     * Called from showPresentation right after a newly created presentation has been shown.
     */
    public interface IHudShowListener {
        void onHudShown();
    }

    public OnHudDataChangedListener mListener;
    public IHudShowListener mShowListener;
    public VolumeReceiver mVolumeReceiver;
    public AudioManager mAudioManager;
    public boolean hudEnabled = false;
    public DisplayManager.DisplayListener mDisplayListener;
    public boolean previewMode = false;
    /**
     * Keyed by component type, so a layout holds at most one component of each type; the linked
     * map keeps layout order for snapshots.
     */
    public final LinkedHashMap<String, HudComponentData> components;
    /**
     * Counts failed display lookups in showPresentation; reset when a display is found or after
     * the fifth retry.
     */
    public int mPresentationRetryCount = 0;
    /**
     * volatile so that the double-checked lock in getInstance sees a fully constructed instance.
     */
    public static volatile HudManager instance;
    public Context context;
    public BroadcastReceiver mediaReceiver;
    public PresentationManager presentationManager;
    public float fuelLiters = 0f;   // 当前油量（升）
    public float rangeKm = 0f;      // 当前续航（公里）
    /**
     * -1 marks no reading yet; updateEvText shows a range of 0 or less, or a percent below 0, as
     * dashes.
     */
    public int evRangeKm = -1;
    public int evBatteryPercent = -1;
    public float speed = 0f;
    public float rpm = 0f;
    public float instantFuel = 0f;   // 瞬时油耗
    public boolean rpmActive = false;
    public boolean autoHold = false;
    public boolean highBeam = false;
    public boolean instantFuelVisible = false;
    public boolean autoHideGear = false;
    public boolean gearHidden = false;
    public final MediaInfo currentMedia = new MediaInfo();
    /**
     * -999 means no gear reading; fillComponentFromState then shows "-", and ensureUiVisible skips
     * a -999 sensor value.
     */
    public int gearRaw = -999;
    /**
     * Extra gear number that getGearDisplayText appends to D or M when positive.
     */
    public int ptGear = 0;
    public int driveMode = -1;
    /**
     * Layout mode last loaded by loadLayoutConfig; ensureUiVisible reloads the layout when this
     * differs from the configured mode.
     */
    public int cachedLayoutMode = -1;
    /**
     * Runtime value of the lyric two-line setting (applyDisplayMode stores effectiveLyricTwoLine
     * here); null makes applyLyricText read hud_song_lyric_two_line_enabled from config.
     */
    public volatile Boolean songMergeOverride = null;
    /**
     * Runtime value of the merge-lyric-into-song-info setting (applyDisplayMode stores
     * effectiveSongMerge here); null falls back to hud_song_merge_lyric_enabled.
     */
    public volatile Boolean lyricMergeOverride = null;
    /**
     * Layout index set by a temporary mode switch; -1 is invalid, so getEffectiveHudDisplayMode
     * then uses the saved mode.
     */
    public volatile int runtimeMode = -1;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These callbacks are handed to FlymeMediaBridge and HudMediaUpdateDispatcher in init and
     * detached in destroy.
     */
    public final FlymeMediaCallback flymeCallback = new HudMediaCallback(this);
    public final FlymeListener mediaCallback = new FlymeListener(this);
    /**
     * Run or posted by schedulePresentation; cancelled by dismissPresentation, enterStandbyMode
     * and destroy.
     */
    public final HudActionTask showRunnable = new HudActionTask(this, 1);

    public HudManager(Context context) {
        AppLog.d("HudManager", "Constructor Called");
        // Keeps the application context so the singleton does not hold on to an Activity;
        // updateContext can replace it later.
        this.context = context.getApplicationContext();
        components = new LinkedHashMap<>();
    }

    /**
     * Both lines are trimmed, and an empty current line gives an empty result even when a next
     * line exists. With merging on, current " Hello " and next "World" give "Hello\nWorld"; with
     * merging off, or an empty next line, the result is "Hello".
     */
    public static String buildLyricDisplayText(String currentLine, String nextLine, boolean mergeTwoLines) {
        String cur = currentLine == null ? "" : currentLine.trim();
        String next = nextLine == null ? "" : nextLine.trim();
        if (cur.isEmpty()) {
            return "";
        }
        if (mergeTwoLines && !next.isEmpty()) {
            return cur + "\n" + next;
        }
        return cur;
    }

    /**
     * Returns the first line that is not blank after trimming, or null when the text is null,
     * empty or all blank; for example "\n  \n la " gives "la".
     */
    public static String firstNonEmptyLine(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] lines = text.split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return null;
    }

    /**
     * Builds the lyric dedupe key: null parts become the text "null", and the lyric adds only its
     * hashCode, or 0 when null. Package "p", title "t", artist "a", source "s" and a null lyric
     * give "p|t|a|s|0".
     */
    public static String buildMediaKey(String pkg, String title, String artist, String source, String lyric) {
        return String.valueOf(pkg) + "|" + String.valueOf(title) + "|" + String.valueOf(artist) + "|"
                + String.valueOf(source) + "|" + (lyric == null ? 0 : lyric.hashCode());
    }

    /**
     * Decides whether an update belongs to a track other than currentMedia. An empty package is
     * never stale and a different package always is; title and artist are compared only when the
     * update supplies them, so a cover carrying only a package name matches any track of that app.
     */
    public final boolean isStaleMedia(String pkg, String title, String artist) {
        if (TextUtils.isEmpty(pkg))
            return false;
        MediaInfo cur = currentMedia;
        if (!TextUtils.equals(pkg, cur.packageName))
            return true;
        if (!TextUtils.isEmpty(title) && !TextUtils.equals(title, cur.title))
            return true;
        return !TextUtils.isEmpty(artist) && !TextUtils.equals(artist, cur.artist);
    }

    /**
     * True only when merging is enabled (runtime override first, then config), some lyric is
     * loaded (synced lines, plain text or display text), and there is a current line or display
     * text; the song info components then show lyric lines instead of track info.
     */
    public final boolean shouldMergeLyric() {
        List<LyricLine> lines = syncedLyrics;
        boolean hasLyric = (lines != null && !lines.isEmpty())
                || !TextUtils.isEmpty(plainLyric)
                || !TextUtils.isEmpty(displayLyric);
        boolean mergeEnabled = lyricMergeOverride != null
                ? lyricMergeOverride
                : ConfigManager.getInstance().getBoolean("hud_song_merge_lyric_enabled", false);
        return mergeEnabled
                && hasLyric
                && (!TextUtils.isEmpty(currentLyricLine) || !TextUtils.isEmpty(displayLyric));
    }

    /**
     * In lyric mode the two-line component gets the current and next lines joined by a newline, or
     * displayLyric when no current line is set; otherwise it gets the track display text from
     * MediaInfo.
     */
    public final String getSongLine2(boolean synced) {
        if (synced) {
            if (TextUtils.isEmpty(currentLyricLine) && !TextUtils.isEmpty(displayLyric)) {
                return displayLyric;
            }
            return TextUtils.isEmpty(nextLyricLine) ? currentLyricLine : currentLyricLine + "\n" + nextLyricLine;
        }
        return currentMedia.getDisplayText();
    }

    /**
     * In lyric mode the one-line component gets only the current line, or the first non-blank line
     * of displayLyric; otherwise it gets the title, with null shown as empty.
     */
    public final String getSongLine1(boolean synced) {
        if (synced) {
            if (TextUtils.isEmpty(currentLyricLine) && !TextUtils.isEmpty(displayLyric)) {
                return firstNonEmptyLine(displayLyric);
            }
            return currentLyricLine;
        }
        String title = currentMedia.title;
        return title == null ? "" : title;
    }

    /**
     * A delayed tick already queued by updateSyncedLyric is removed before a new one is posted to
     * run now, so at most one tick loop runs.
     */
    public final void scheduleLyricTick() {
        mainHandler.removeCallbacks(lyricTicker);
        mainHandler.post(lyricTicker);
    }

    // === 歌词状态 ===
    public List<LyricLine> syncedLyrics;
    /**
     * Drives the turn-signal blink loop; enterStandbyMode and destroy remove blinkRunnable from
     * it.
     */
    public final Handler lyricHandler = new Handler(Looper.getMainLooper());
    public boolean leftSignalOn = false;
    public boolean rightSignalOn = false;
    /**
     * Blink phase: an arrow is drawn only while its signal is on and this flag is true.
     */
    public boolean signalBlinkOn = true;
    /**
     * Flips the phase, redraws, and reposts itself every 390 ms while either signal is on. Once
     * both are off, the phase is forced false after the last redraw, so the first flip of a later
     * run turns the arrows on.
     */
    public final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            signalBlinkOn = !signalBlinkOn;
            refreshTurnSignal();
            if (leftSignalOn || rightSignalOn) {
                lyricHandler.postDelayed(this, 390);
            } else {
                signalBlinkOn = false;
            }
        }
    };

    public int volume = 0;

    public final Handler volumeHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted 3 s after each showVolume call; each call removes the pending one first, so the timer
     * restarts on every change.
     */
    public final HudActionTask volumeHideRunnable = new HudActionTask(this, 2);

    /**
     * Unsynced lyric text, set when a lyric has no usable time tags or comes from the logcat
     * field.
     */
    public String plainLyric;
    /**
     * Together with lastLyricKey this forms the dedupe pair: a lyric whose key matches while this
     * is true is not parsed again.
     */
    public boolean lyricActive = false;
    /**
     * Index into syncedLyrics that was last applied; -1 before the first line, -2 while a long gap
     * has blanked the lyric.
     */
    public int lyricIndex = -1;
    public String lastLyricKey;
    public String displayLyric = "";
    public String currentLyricLine = "";
    public String nextLyricLine = "";

    /**
     * Queued by scheduleLyricTick and reposted every 500 ms by updateSyncedLyric while playback
     * runs.
     */
    public final HudActionTask lyricTicker = new HudActionTask(this, 3);

    public boolean mediaPlaying = false;
    public boolean greenBgEnabled = false;
    /**
     * Last formatted values; fillComponentFromState copies them into components when a layout is
     * built or synced.
     */
    public String fuelText = "0.0L";
    public String rangeText = "0km";
    public String tempOutText = "--°C";
    public String tempInText = "--°C";
    public String instantFuelText = "";
    public String evRangeText = "--km";
    public String evBatteryText = "--%";
    public String evRangePercentText = "--km · --%";
    public String driveModeText = "未知";
    /**
     * Set only by onTemperatureChanged; until then getCurrentTempOutText and getCurrentTempInText
     * return "--°C" even if updateTempOut or updateTempIn stored text.
     */
    public boolean tempOutKnown = false;
    public boolean tempInKnown = false;

    /**
     * Reads under the instance lock; applyDisplayMode compares the result before and after a
     * layout change to decide on a rebroadcast.
     */
    public final boolean hasLyricComponent() {
        synchronized (this) {
            return components != null && components.containsKey("song_lyric");
        }
    }

    /**
     * Sends a broadcast limited to this app's package that asks for the media state to be sent
     * again, so a newly added lyric component can be filled. Failures are only logged.
     */
    public final void requestMediaRebroadcast(boolean lyricReady) {
        try {
            Intent reqIntent = new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
            reqIntent.setPackage(context.getPackageName());
            context.sendBroadcast(reqIntent);
            AppLog.i("HudManager", "Sent media sync request after lyric component availability changed: " + lyricReady);
        } catch (Throwable t) {
            LogHelper.appendMessageAndLog(t, new StringBuilder("Failed to request media sync after lyric component availability changed: "), "HudManager");
        }
    }

    /**
     * Uses the scale of the first turn_signal component in the map, or 1.0 if there is none, so
     * the gap between arrows follows the component's size.
     */
    public Bitmap getTurnSignalBitmap(boolean left, boolean right) {
        float scale = 1.0f;
        if (components != null) {
            Iterator<HudComponentData> iterator = components.values().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                HudComponentData data = iterator.next();
                if ("turn_signal".equals(data.type)) {
                    scale = data.scale;
                    break;
                }
            }
        }
        return getTurnSignalBitmap(left, right, scale);
    }

    /**
     * Covers arrive apart from MediaInfo. A null bitmap or a stale one (see isStaleMedia) is
     * dropped, so a late cover from an earlier track cannot replace the current art. Exceptions
     * are logged, not thrown.
     */
    public final void applyMediaCover(Bitmap bitmap, String pkg, String title, String artist) {
        if (bitmap == null) return;
        try {
            if (isStaleMedia(pkg, title, artist)) {
                AppLog.d("HudManager", "Ignored stale media cover update");
                return;
            }
            currentMedia.art = bitmap;
            updateComponentImage("song_cover", bitmap);
            AppLog.i("HudManager", "MEDIA_COVER_APPLY pkg=" + pkg + ", title=" + title + ", artist=" + artist);
        } catch (Throwable t) {
            AppLog.e("HudManager", "Error applying media cover", t);
        }
    }

    /**
     * Merges one MediaInfo update into currentMedia in a fixed order: filter cross-app pauses,
     * clear old visuals on app or track changes, copy the fields, refresh the UI, then load a
     * lyric. When reached through the media receiver it runs on the main handler.
     */
    public final void onMediaInfo(MediaInfo status) {
        if (status == null) {
            return;
        }
        // A pause from another app while the current one plays is ignored, so a background player
        // stopping does not hide the active track.
        boolean stopEvent = !status.playing;
        MediaInfo current = currentMedia;
        if (stopEvent && current.playing && !TextUtils.isEmpty(status.packageName)
                && !TextUtils.isEmpty(current.packageName) && !TextUtils.equals(status.packageName, current.packageName)) {
            AppLog.d("HudManager", "Ignored cross-package paused media update: " + status + ", current=" + current);
            return;
        }
        AppLog.i("HudManager", "Received Media Info Update: " + status);

        // A playing update from another package that carries only a logcat lyric and no title: the
        // old title, art and lyrics are wiped, and the song components and cover are blanked at
        // once, before the field copy below.
        boolean metadataCleared = status.playing
                && !TextUtils.isEmpty(status.logcatLyric)
                && TextUtils.isEmpty(status.title)
                && !TextUtils.isEmpty(current.packageName)
                && !TextUtils.equals(status.packageName, current.packageName);
        if (metadataCleared) {
            AppLog.d("HudManager", "Clear stale media visuals before logcat lyric-only switch: incoming=" + status + ", current=" + current);
            current.title = "";
            current.artist = "";
            current.album = "";
            current.art = null;
            current.artUri = null;
            current.lyric = null;
            current.logcatLyric = null;
            clearLyric("song_change");
            updateComponentText("song_2line", "");
            updateComponentText("song_1line", "");
            updateComponentImage("song_cover", null);
        }

        // When two apps both play, the current one is first marked not playing and refreshed, so
        // the UI passes through a stopped state before the new app's data is applied.
        if (status.playing && current.playing && !TextUtils.isEmpty(status.packageName) && !TextUtils.isEmpty(current.packageName)
                && !TextUtils.equals(status.packageName, current.packageName)) {
            AppLog.d("HudManager", "Hide current media before cross-package playing switch: incoming=" + status + ", current=" + current);
            clearLyric("cross_package_playing_switch");
            current.playing = false;
            refreshMediaUi();
        }

        // Any change of package, title or artist drops the old art and lyric; art carried by this
        // update is copied back a few lines below.
        if (!TextUtils.equals(status.packageName, current.packageName)
                || !TextUtils.equals(status.title, current.title)
                || !TextUtils.equals(status.artist, current.artist)) {
            AppLog.i("HudManager", "Cleared artwork for song change, mCurrentMediaState:" + current + "\n new info:" + status);
            current.art = null;
            clearLyric("song_change");
        }

        current.packageName = status.packageName;
        current.appName = status.appName;
        current.title = status.title;
        current.artist = status.artist;
        current.album = status.album;
        current.artUri = status.artUri;
        // Art is kept when the update has none, so an update without a bitmap does not blank the
        // cover of the same track.
        if (status.art != null) {
            current.art = status.art;
        }
        current.playing = status.playing;
        current.positionUpdateTime = status.positionUpdateTime;
        current.positionMs = status.positionMs;
        current.durationMs = status.durationMs;
        current.lyric = status.lyric;
        current.logcatLyric = status.logcatLyric;
        refreshMediaUi();

        // A lyric carried in the update takes precedence; the logcat lyric is used only when it is
        // empty.
        if (!TextUtils.isEmpty(status.lyric)) {
            applyServiceLyric(status.packageName, status.title, status.artist, status.lyric, "mediainfo");
            return;
        }

        if (!TextUtils.isEmpty(status.logcatLyric) && !TextUtils.isEmpty(status.logcatLyric)) {
            // The same logcat text for the same track is not applied twice. A new one clears the
            // synced lines, stops the tick, and is shown as plain text with no next line.
            String key = buildMediaKey(status.packageName, status.title, status.artist, "logcatLyric", status.logcatLyric);
            if (!lyricActive || !TextUtils.equals(key, lastLyricKey)) {
                lyricActive = true;
                lastLyricKey = key;
                plainLyric = status.logcatLyric;
                syncedLyrics = null;
                lyricIndex = -1;
                mainHandler.removeCallbacks(lyricTicker);
                applyLyricText(status.logcatLyric, "");
                AppLog.i("HudManager", "MediaInfo logcat lyric displayed");
            } else {
                AppLog.d("HudManager", "Ignore duplicate logcat lyric from MediaInfo");
            }
        }
    }

    /**
     * Loads a lyric for the current track and starts showing it. It is ignored unless package,
     * title and artist all equal currentMedia, so a lyric for a track that was already skipped
     * cannot appear. The raw text is stored on currentMedia even when it turns out to be a
     * duplicate.
     */
    public final void applyServiceLyric(String serviceName, String mediaTitle, String artist,
                                   String rawLyric, String source) {
        if (TextUtils.isEmpty(rawLyric)) {
            return;
        }

        MediaInfo current = currentMedia;
        if (!TextUtils.equals(serviceName, current.packageName)
                || !TextUtils.equals(mediaTitle, current.title)
                || !TextUtils.equals(artist, current.artist)) {
            AppLog.d("HudManager", "Ignored stale lyric broadcast: " + mediaTitle + " / " + artist);
            return;
        }

        current.lyric = rawLyric;
        String key = buildMediaKey(serviceName, mediaTitle, artist, source, rawLyric);
        // A duplicate key while active is not parsed again, but the tick is restarted if synced
        // lines exist and playback runs, so a resend can revive a stopped tick.
        if (lyricActive && TextUtils.equals(key, lastLyricKey)) {
            AppLog.d("HudManager", "Ignore duplicate service lyric broadcast: " + mediaTitle + " / " + artist);
            if (syncedLyrics != null && !syncedLyrics.isEmpty() && current.playing) {
                scheduleLyricTick();
            }
            return;
        }

        // Resets lyric state before parsing; displayLyric keeps its old value until applyLyricText
        // or updateSyncedLyric replaces it.
        lyricActive = true;
        lastLyricKey = key;
        plainLyric = null;
        syncedLyrics = null;
        currentLyricLine = "";
        nextLyricLine = "";

        // 解析带时间标签的歌词行，一行可带多个时间标签
        List<LyricLine> parsed;
        if (rawLyric != null && !rawLyric.isEmpty()) {
            List<LyricLine> lines = new ArrayList<>();
            parsed = lines;
            // A line may carry several time tags before its text; each tag yields its own
            // LyricLine with the same text. Lines with no tags, or with tags but no text, are
            // dropped.
            for (String rawLine : rawLyric.split("\n")) {
                Matcher matcher = LyricPatterns.timestampPattern.matcher(rawLine);
                List<Long> times = new ArrayList<>();
                int textStart = 0;
                while (matcher.find()) {
                    long minutes = Long.parseLong(matcher.group(1));
                    long seconds = Long.parseLong(matcher.group(2));
                    long fraction;
                    if (matcher.group(4) != null) {
                        String fractionText = matcher.group(4);
                        fraction = Long.parseLong(fractionText);
                        // 两位小数按百分之一秒换算为毫秒
                        if (fractionText.length() == 2) {
                            fraction *= 10L;
                        }
                    } else {
                        fraction = 0L;
                    }
                    // For group values 1, 02 and 50 the time is 60,000 + 2,000 + 500 = 62,500 ms;
                    // a three-digit fraction is taken as milliseconds unchanged.
                    times.add(seconds * 1000L + minutes * 60000L + fraction);
                    // Text is taken from the end of the last tag matched, so only text after the
                    // final tag is kept.
                    textStart = matcher.end();
                }
                if (!times.isEmpty()) {
                    String text = rawLine.substring(textStart).trim();
                    if (!text.isEmpty()) {
                        for (Long time : times) {
                            lines.add(new LyricLine(text, time));
                        }
                    }
                }
            }
            // The binary search in updateSyncedLyric needs this list ordered by timeMs, so
            // LyricLine's natural order must follow timeMs.
            Collections.sort(parsed);
        } else {
            parsed = Collections.emptyList();
        }

        // With synced lines, a playing track starts the tick, while a paused one is evaluated once
        // at its stored position.
        if (!parsed.isEmpty()) {
            syncedLyrics = parsed;
            lyricIndex = -1;
            if (current.playing) {
                scheduleLyricTick();
            } else {
                updateSyncedLyric();
            }
            AppLog.i("HudManager", "Service lyric loaded, source=" + source + ", lines=" + parsed.size());
            return;
        }

        // When no time tags were found, the whole text is kept as the plain lyric and only its
        // first non-blank line is shown.
        plainLyric = rawLyric;
        String firstLine = firstNonEmptyLine(rawLyric);
        if (firstLine != null) {
            applyLyricText(firstLine, "");
            AppLog.i("HudManager", "Service plain lyric displayed, source=" + source);
        }
    }

    /**
     * Picks the lyric line for the current playback position, handles long gaps, and reposts the
     * tick while playback runs.
     */
    public final void updateSyncedLyric() {
        List<LyricLine> synced = syncedLyrics;
        if (synced == null || synced.isEmpty()) {
            return;
        }

        MediaInfo m = currentMedia;
        // The position is extrapolated from the last report while playing: positionMs plus the
        // time since positionUpdateTime, clamped at 0. A report of 10,000 ms made 1,200 ms ago
        // gives 11,200 ms.
        long playerMs = m.positionMs;
        if (m.playing && m.positionUpdateTime > 0) {
            playerMs += System.currentTimeMillis() - m.positionUpdateTime;
        }
        playerMs = Math.max(0, playerMs);

        // 二分查找最后一个开始时间不晚于当前进度（提前 500ms）的歌词行
        long lookAheadMs = playerMs + 500;
        // Finds the last line whose start is at or before the position plus 500 ms. Lines at 0,
        // 5,000 and 12,000 ms with a position of 4,600 ms give lookAheadMs 5,100 and targetIndex
        // 1, so the second line appears half a second early. Before the first line, targetIndex
        // stays -1.
        int targetIndex = -1;
        int low = 0;
        int high = synced.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (synced.get(mid).timeMs <= lookAheadMs) {
                targetIndex = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        // A line older than 15 s that is not yet followed by the next one counts as finished. Line
        // at 10,000, next at 40,000, position 26,000: 16,000 > 15,000 and 26,500 < 40,000, so the
        // lyric is blanked. The last line has no successor, so it is blanked 15 s after its start.
        boolean clearLyricForLongIntro = false;
        if (targetIndex >= 0) {
            long startTime = synced.get(targetIndex).timeMs;
            long endTime = targetIndex + 1 < synced.size() ? synced.get(targetIndex + 1).timeMs : Long.MAX_VALUE;
            if (playerMs - startTime > 15000 && lookAheadMs < endTime) {
                clearLyricForLongIntro = true;
            }
        }

        if (clearLyricForLongIntro) {
            // -2 marks the blanked state, so the clear and refresh happen once per gap rather than
            // on every tick.
            if (lyricIndex != -2) {
                currentLyricLine = "";
                nextLyricLine = "";
                displayLyric = "";
                updateComponentText("song_lyric", "");
                lyricIndex = -2;
                refreshSongComponents();
            }
        } else if (targetIndex != lyricIndex) {
            // Text is reapplied only when the index changes; -1, before the first line, refreshes
            // the song components without changing the lyric text.
            lyricIndex = targetIndex;
            if (targetIndex >= 0) {
                String current = synced.get(targetIndex).text;
                String next = targetIndex + 1 < synced.size() ? synced.get(targetIndex + 1).text : "";
                applyLyricText(current, next);
            } else {
                refreshSongComponents();
            }
        }
        // The tick continues only while playing; refreshMediaUi restarts it when playback resumes.
        if (m.playing) {
            mainHandler.postDelayed(lyricTicker, 500);
        }
    }

    /**
     * Stores both lines, rebuilds displayLyric with the two-line setting (the runtime value in
     * songMergeOverride, else config), and pushes it to song_lyric and to the song info
     * components.
     */
    public final void applyLyricText(String current, String next) {
        String oldLyric = displayLyric;
        currentLyricLine = current == null ? "" : current;
        nextLyricLine = next == null ? "" : next;
        Boolean twoLineOverride = songMergeOverride;
        boolean lyricTwoLine = twoLineOverride != null
                ? twoLineOverride
                : ConfigManager.getInstance().getBoolean("hud_song_lyric_two_line_enabled", false);
        displayLyric = buildLyricDisplayText(current, next, lyricTwoLine);
        updateComponentText("song_lyric", displayLyric);
        refreshSongComponents();
        if (!TextUtils.equals(oldLyric, displayLyric)) {
            AppLog.d("HudManager", "MEDIA_LYRIC_UI_SET empty=" + TextUtils.isEmpty(displayLyric)
                    + ", current='" + currentLyricLine + "', next='" + nextLyricLine + "'");
        }
    }

    /**
     * Resets every lyric field and stops the tick; because lastLyricKey is cleared, the same lyric
     * is accepted again afterwards.
     */
    public final void clearLyric(String reason) {
        AppLog.d("HudManager", "MEDIA_LYRIC_CLEAR reason=" + reason + ", currentTitle=" + currentMedia.title);
        lyricActive = false;
        plainLyric = null;
        syncedLyrics = null;
        lyricIndex = -1;
        lastLyricKey = null;
        mainHandler.removeCallbacks(lyricTicker);
        currentLyricLine = "";
        nextLyricLine = "";
        displayLyric = "";
        updateComponentText("song_lyric", "");
        refreshSongComponents();
    }

    /**
     * Both song components get the same mode flag, so the renderer can tell lyric content from
     * track info.
     */
    public final void refreshSongComponents() {
        boolean merged = shouldMergeLyric();
        updateComponentText("song_2line", getSongLine2(merged), merged);
        updateComponentText("song_1line", getSongLine1(merged), merged);
    }

    /**
     * Called after currentMedia changes. A play-state change is passed to the presentation,
     * otherwise only its progress tick is refreshed; then the song text and cover are redrawn, and
     * the lyric tick is started or stopped to match playback.
     */
    public final void refreshMediaUi() {
        MediaInfo m = currentMedia;
        // 更新媒体播放状态
        if (mediaPlaying != m.playing) {
            mediaPlaying = m.playing;
            AppLog.d("HudManager", "Media Playing State Changed: " + mediaPlaying);
            if (presentationManager != null) {
                presentationManager.setMediaPlaying(mediaPlaying);
            }
        } else if (presentationManager != null) {
            presentationManager.refreshMediaProgressTickState();
        }

        // 主动刷新所有媒体相关组件的文本
        String newSong2Text = m.getDisplayText();
        AppLog.i("HudManager", "MEDIA_UI_REFRESH pkg=" + m.packageName
                + ", title=" + m.title
                + ", artist=" + m.artist
                + ", playing=" + m.playing
                + ", display='" + newSong2Text + "'"
                + ", artwork=" + (m.art != null ? "present" : "null")
                + ", lyricState=" + (syncedLyrics != null && !syncedLyrics.isEmpty()
                ? "synced:" + syncedLyrics.size()
                : (!TextUtils.isEmpty(plainLyric) ? "plain"
                : (!TextUtils.isEmpty(displayLyric) ? "display" : "none"))));

        refreshSongComponents();
        updateComponentImage("song_cover", m.art);

        // Pausing stops the tick and evaluates the line once at the frozen position; playing
        // restarts the tick.
        List<LyricLine> synced = syncedLyrics;
        if (synced != null && !synced.isEmpty()) {
            if (m.playing) {
                scheduleLyricTick();
            } else {
                mainHandler.removeCallbacks(lyricTicker);
                updateSyncedLyric();
            }
        }
    }

    /**
     * Accepts three actions, and each handler posts its work to mainHandler so media state changes
     * on the main thread. After registering, a rebroadcast is requested so existing media state
     * arrives without waiting for a change.
     */
    public final void registerMediaReceiver() {
        try {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    String action = i.getAction();
                    AppLog.i("HudManager", "Received Media Broadcast: " + action);

                    if ("cn.velmetra.MEDIA_INFO_UPDATE".equals(action)) {
                        // The sender puts the whole MediaInfo under "media_info"; the extras
                        // are unparcelled with the class loader that knows MediaInfo.
                        i.setExtrasClassLoader(MediaInfo.class.getClassLoader());
                        MediaInfo info = i.getParcelableExtra("media_info");
                        if (info != null) {
                            mainHandler.post(() -> onMediaInfo(info));
                        }

                    } else if ("cn.velmetra.MEDIA_COVER_UPDATE".equals(action)) {
                        if (i.hasExtra("media_cover")) {
                            try {
                                // The cover comes as a Parcelable bitmap together with the
                                // package, title and artist it belongs to, which applyMediaCover
                                // checks against currentMedia.
                                Bitmap bmp = i.getParcelableExtra("media_cover");
                                String pkg = i.getStringExtra("media_package");
                                String title = i.getStringExtra("media_title");
                                String artist = i.getStringExtra("media_artist");

                                if (bmp != null) {
                                    mainHandler.post(() -> applyMediaCover(bmp, pkg, title, artist));
                                }
                            } catch (Exception e) {
                                AppLog.e("HudManager", "Failed to process cover update", e);
                            }
                        }
                    } else if ("cn.velmetra.MEDIA_LYRIC_UPDATE".equals(action)) {
                        String pkg = i.getStringExtra("media_package");
                        String title = i.getStringExtra("media_title");
                        String artist = i.getStringExtra("media_artist");
                        String lyric = i.getStringExtra("media_lyric");
                        String source = i.getStringExtra("media_lyric_source");
                        // A missing source name defaults to "service"; the source is part of the
                        // lyric dedupe key.
                        mainHandler.post(() -> applyServiceLyric(pkg, title, artist, lyric, source != null ? source : "service"));
                    }
                }
            };

            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction("cn.velmetra.MEDIA_INFO_UPDATE");
            mediaFilter.addAction("cn.velmetra.MEDIA_COVER_UPDATE");
            mediaFilter.addAction("cn.velmetra.MEDIA_LYRIC_UPDATE");

            ResourceHolder.registerReceiver(context, mediaReceiver, mediaFilter);
            AppLog.i("HudManager", "Registered Media Receiver for Service Updates");

            Intent reqIntent = new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST");
            reqIntent.setPackage(context.getPackageName());
            context.sendBroadcast(reqIntent);
            AppLog.i("HudManager", "Sent Media Sync Request");

        } catch (Exception e) {
            AppLog.e("HudManager", "Failed to init Media Broadcast Receiver", e);
        }

        // Posted even when registration failed above.
        mainHandler.postDelayed(new HudActionTask(this, 5), 2000);
    }

    /**
     * Registered in init with mainHandler, so onReceive and showVolume run on the main thread.
     */
    public class VolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                // The extra is read as the new volume level and is -1 when absent. In that case,
                // the music stream is queried instead.
                int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                if (stream != -1) {
                    showVolume(stream);
                } else if (mAudioManager != null) {
                    showVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids locking on every call. Only
     * the first call's context is used; later arguments are ignored until destroy clears the
     * instance.
     */
    public static HudManager getInstance(Context context) {
        if (instance == null) {
            synchronized (HudManager.class) {
                if (instance == null) {
                    instance = new HudManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Each arrow shows only while its signal is on and the blink phase is on; with both hidden the
     * image is null and updateComponentImage takes its turn_signal path.
     */
    public final void refreshTurnSignal() {
        Bitmap bitmap = getTurnSignalBitmap(this.leftSignalOn && this.signalBlinkOn,
                this.rightSignalOn && this.signalBlinkOn);
        updateComponentImage("turn_signal", bitmap);
    }

    /**
     * Draws one drawable twice on a 72 px high canvas: as is on the left for the left arrow, and
     * rotated 180° about its own center on the right for the right arrow. At scale 1.0 the gap is
     * 90 px and the width 72 + 90 + 72 = 234; at 0.5 the gap is 45 and the width 189. Returns null
     * when no arrow is lit or drawing fails.
     */
    public Bitmap getTurnSignalBitmap(boolean left, boolean right, float scale) {
        if (!left && !right)
            return null;

        try {
            Drawable d = context.getDrawable(R.drawable.turn_signal);
            if (d == null)
                return null;

            // 图标固定为 72x72，两图标之间的间距随缩放比例变化
            int iconW = 72;
            int iconH = 72;
            int gap = (int) (90 * scale);
            int totalW = iconW + gap + iconW;

            Bitmap bitmap = Bitmap.createBitmap(totalW, iconH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, iconW, iconH);

            if (left) {
                d.draw(canvas);
            }
            if (right) {
                canvas.save();
                // Moves the origin to the right icon's center (x = gap + 108, y = 36), rotates,
                // then shifts back by half an icon so the drawable's 0..72 bounds land centered
                // there.
                canvas.translate(gap + iconW + iconW / 2f, iconH / 2f);
                canvas.rotate(180f);
                canvas.translate(-iconW / 2f, -iconH / 2f);
                d.draw(canvas);
                canvas.restore();
            }

            // Only the newest bitmap per combination is remembered, for recycling in destroy;
            // later calls build a new one rather than reusing it.
            if (left && right)
                bothSignalBitmap = bitmap;
            else if (left)
                leftSignalBitmap = bitmap;
            else
                rightSignalBitmap = bitmap;
            return bitmap;
        } catch (Throwable e) {
            AppLog.e("HudManager", "Error generating turn signal bitmap", e);
            return null;
        }
    }

    // Cache transparent image to avoid recreating it every time visibility changes
    public Bitmap transparentBitmap;

    /**
     * Returns a mutable copy with a vertical dashed cyan line (8 px dash, 4 px gap, 2 px wide)
     * through the horizontal center. A source of 10 px or less on either side is replaced by a
     * blank 234x72 canvas, the size of a turn-signal bitmap at scale 1. On error the source is
     * returned unchanged.
     */
    public Bitmap addCenterLineOverlay(Bitmap source) {
        if (source == null)
            return null;
        try {
            int w = source.getWidth();
            int h = source.getHeight();
            // 源图过小时使用 234x72 的空白画布
            Bitmap bitmap;
            if (w > 10 && h > 10) {
                bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                bitmap = Bitmap.createBitmap(234, 72, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // 青色虚线
            paint.setColor(Color.argb(255, 0, 255, 255));
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[] { 8, 4 }, 0));

            float cx = bitmap.getWidth() / 2f;
            canvas.drawLine(cx, 0, cx, bitmap.getHeight(), paint);

            return bitmap;
        } catch (Throwable e) {
            AppLog.e("HudManager", "Failed to add center line overlay", e);
            return source;
        }
    }

    public boolean isSnowModeEnabled() {
        return ConfigManager.getInstance().getBoolean("hud_snow_mode", false);
    }

    /**
     * Writes and saves the flag; loadLayoutConfig reads it to pick the default text color of
     * loaded components.
     */
    public void setSnowMode(boolean enabled) {
        ConfigManager.getInstance().setBoolean("hud_snow_mode", enabled);
        ConfigManager.getInstance().saveProperties();
    }

    public void updateComponentText(String type, String text) {
        updateComponentText(type, text, false);
    }

    /**
     * On the main thread the change applies at once; from other threads it is posted, which keeps
     * component edits and rendering ordered on the main looper.
     */
    public void updateComponentText(String type, String text, boolean songInfoLyricMode) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyComponentText(type, text, null, songInfoLyricMode);
        } else {
            mainHandler.post(new CoverUpdateTask(this, type, text, songInfoLyricMode, 0));
        }
    }

    /**
     * applyComponentText never clears an image when given null, so a null image is swapped for the
     * transparent bitmap to blank the component. turn_signal is the exception: null text and image
     * are passed through unchanged.
     */
    public void updateComponentImage(String type, Bitmap image) {
        if ("turn_signal".equals(type) && image == null) {
            applyComponentText(type, null, null, false);
            return;
        }

        if (image == null) {
            if (transparentBitmap == null) {
                transparentBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                transparentBitmap.eraseColor(0); // ARGB(0,0,0,0)
                AppLog.d("HudManager", "Created TransparentBitmap: " + Integer.toHexString(transparentBitmap.hashCode()));
            }
            applyComponentText(type, null, transparentBitmap, false);
        } else {
            applyComponentText(type, null, image, false);
        }
    }

    /**
     * Central write path for component data. With no components loaded, values for known types are
     * parked in pending fields for syncHudLayout. Under the lock, an existing component of that
     * type then takes any non-null text and image, and song info components take the lyric-mode
     * flag. A HudDataUpdateTask is posted in every case.
     */
    public final void applyComponentText(String type, String text, Bitmap image, boolean songInfoLyricMode) {
        if (components.isEmpty()) {
            synchronized (this) {
                if ("song_2line".equals(type)) {
                    String old = pendingSongText;
                    pendingSongText = text;
                    pendingSongTextMode = songInfoLyricMode;
                    // Logs only when text is parked after being empty, so a stream of updates does
                    // not fill the log.
                    if (old == null && text != null) {
                        AppLog.d("HudManager", "Pending song text: " + text);
                    }
                } else if ("song_lyric".equals(type)) {
                    pendingLyric = text;
                } else if ("song_cover".equals(type)) {
                    // A null cover does not wipe a cover already parked.
                    if (image != null)
                        pendingCover = image;
                } else if ("temp_out".equals(type)) {
                    pendingTempOut = text;
                } else if ("temp_in".equals(type)) {
                    pendingTempIn = text;
                } else if ("fuel".equals(type)) {
                    pendingFuel = text;
                } else if ("range".equals(type)) {
                    pendingRange = text;
                } else if ("gear".equals(type)) {
                    pendingGear = text;
                } else if ("drive_mode".equals(type)) {
                    pendingDriveMode = text;
                }
            }
        }

        boolean updated = false;
        synchronized (this) {
            HudComponentData data;
            if (components != null && (data = components.get(type)) != null) {
                updated = true;
                if (text != null) {
                    data.text = text;
                }
                if (image != null) {
                    data.image = image;
                }
                if ("song_2line".equals(type) || "song_1line".equals(type)) {
                    data.songInfoLyricMode = songInfoLyricMode;
                }
            }
        }

        // Posted even when no component matched; the updated flag carries that fact.
        mainHandler.post(new HudDataUpdateTask(this, type, text, image, songInfoLyricMode, updated));
    }

    public PresentationManager getPresentationManager() {
        return presentationManager;
    }

    public void updateSongTextAlignment() {
        PresentationManager pm = getPresentationManager();
        if (pm != null) {
            pm.updateSongTextAlignment();
        }
    }

    /**
     * The width is clamped to 60..300 before it reaches the presentation: 350 becomes 300 and 40
     * becomes 60.
     */
    public void updateSongComponentWidth(int width) {
        int clamped = Math.max(60, Math.min(300, width));
        PresentationManager pm = getPresentationManager();
        if (pm != null) {
            pm.updateSongComponentWidth(clamped);
        }
    }

    public void updateSongLyricComponentWidth(int width) {
        int clamped = Math.max(60, Math.min(300, width));
        PresentationManager pm = getPresentationManager();
        if (pm != null) {
            pm.updateSongLyricComponentWidth(clamped);
        }
    }

    /**
     * Renders a white volume icon followed by the level number and caches it for the same level.
     * The icon is 22 px at x 0 and the text starts at x 34; the width is the text width + 38,
     * leaving 4 px after the text, and the height is the larger of 22 and the text height, plus 4.
     * A level whose text is 26 px wide gives a 64 px wide bitmap.
     */
    public Bitmap getVolumeBitmap(int volume) {
        if (cachedVolumeBitmap != null && volume == cachedVolume) {
            return cachedVolumeBitmap;
        }

        try {
            // 仅使用音量图标并用白色渲染
            Drawable d = context.getDrawable(R.drawable.icon_volume_white);
            if (d == null)
                return null;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(24);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            String text = String.valueOf(volume);
            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // 布局对齐：图标 22x22，数字紧随其后
            int iconSize = 22;
            int totalWidth = textBounds.width() + 38;
            int contentHeight = Math.max(iconSize, textBounds.height());
            int totalHeight = contentHeight + 4;

            Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 绘制图标
            int iconTop = (contentHeight - 18) / 2;
            // The vertical offset subtracts 18 rather than the 22 px icon size, so with a content
            // height of 22 the icon top is 2.
            d.setBounds(0, iconTop, iconSize, iconTop + iconSize);
            d.setTint(Color.WHITE);
            d.draw(canvas);

            // 绘制数字 (基线修正)
            float textX = 34;
            // Half the height minus the midpoint of ascent and descent gives a baseline that
            // centers the glyphs vertically.
            float textY = totalHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, textX, textY, paint);

            cachedVolumeBitmap = bitmap;
            cachedVolume = volume;
            return bitmap;
        } catch (Throwable e) {
            AppLog.e("HudManager", "Error generating volume bitmap", e);
            return null;
        }
    }

    /**
     * Only posts a task; no signal field is changed on the caller's thread.
     */
    public void updateTurnSignal(boolean isLeft, boolean on) {
        mainHandler.post(new HudVisibilityTask(this, isLeft, on));
    }

    /**
     * Cancels queued work, removes the presentation and resets live driving values to their
     * unknown states (gear -999, EV values -1), so stale readings are not shown when the HUD
     * returns. Media, lyric, fuel and temperature fields are kept.
     */
    public void enterStandbyMode() {
        AppLog.i("HudManager", "Entering Standby Mode (Destroying PresentationManager)...");

        // 移除所有尚未执行的异步动作
        mainHandler.removeCallbacks(showRunnable);
        AppLog.d("HudManager", "cancelPendingPresentation: Tasks cancelled");
        lyricHandler.removeCallbacks(blinkRunnable);
        volumeHandler.removeCallbacks(volumeHideRunnable);
        mainHandler.removeCallbacks(null);
        AppLog.d("HudManager", "enterStandbyMode: All pending tasks cancelled");

        dismissPresentation();

        // 复位状态缓存
        synchronized (this) {
            speed = 0;
            rpm = 0;
            rpmActive = false;
            highBeam = false;
            gearRaw = -999;
            evRangeKm = -1;
            evBatteryPercent = -1;
            evRangeText = "--km";
            evBatteryText = "--%";
            evRangePercentText = "--km · --%";
        }

        AppLog.i("HudManager", "Standby Mode Active: UI Dismissed, Caches Reset.");
    }

    /**
     * Skips changes under 5 rpm, except from a stored 0 (the first reading) or a drop to 0.1 or
     * below, so the return to idle is always shown. The text is rounded to 50: 1,234 gives
     * 1250rpm, and 20 gives 0rpm, which hides the component.
     */
    public void updateRpm(float value) {
        boolean wasZeroing = (value <= 0.1f && this.rpm > 0.1f);
        if (Math.abs(this.rpm - value) < 5.0f && this.rpm != 0 && !wasZeroing)
            return;
        this.rpm = value;
        int roundedRpm = Math.round(value / 50f) * 50;
        String rpmText = roundedRpm + "rpm";
        boolean shouldDisplay = roundedRpm > 0;
        // Visibility is posted only when it flips.
        if (rpmActive != shouldDisplay) {
            rpmActive = shouldDisplay;
            mainHandler.post(new HudPresentationTask(this, shouldDisplay, 3));
        }
        updateComponentText("hud_rpm", rpmText);
    }

    /**
     * Pushes a snapshot only when a listener is set.
     */
    public void forceNotifyListener() {
        if (mListener != null && components != null) {
            AppLog.d("HudManager", "forceNotifyListener: Pushing " + components.size() + " components to listener");
            notifyDataListener();
        }
    }

    /**
     * Works out the effective song, lyric, lane and traffic-light options for a layout, then
     * either saves them as the new defaults (persist) or holds them as runtime overrides.
     * Unsupported cars always use index 1.
     */
    public final void applyDisplayMode(int layoutIndex, boolean persist) {
        int sanitizedIndex = HudLayouts.isSupportedCar(context) ? layoutIndex : 1;
        String modeName = HudLayouts.layoutModeName(sanitizedIndex);
        boolean oldHasLyric = hasLyricComponent();
        ConfigManager config = ConfigManager.getInstance();

        // Each per-mode key falls back to the global key: index 0 is navi, 2 ar, 3 simple, and
        // every other index whud.
        String lyricTwoLineKey = sanitizedIndex == 0 ? "hud_song_lyric_two_line_enabled_navi"
                : (sanitizedIndex == 2 ? "hud_song_lyric_two_line_enabled_ar"
                : (sanitizedIndex == 3 ? "hud_song_lyric_two_line_enabled_simple"
                : "hud_song_lyric_two_line_enabled_whud"));
        boolean effectiveLyricTwoLine = config.getBoolean(
                lyricTwoLineKey,
                config.getBoolean("hud_song_lyric_two_line_enabled", false));
        String songMergeKey = sanitizedIndex == 0 ? "hud_song_merge_lyric_enabled_navi"
                : (sanitizedIndex == 2 ? "hud_song_merge_lyric_enabled_ar"
                : (sanitizedIndex == 3 ? "hud_song_merge_lyric_enabled_simple"
                : "hud_song_merge_lyric_enabled_whud"));
        boolean effectiveSongMerge = config.getBoolean(
                songMergeKey,
                config.getBoolean("hud_song_merge_lyric_enabled", false));
        String songWidthKey = sanitizedIndex == 0 ? "hud_song_component_width_navi"
                : (sanitizedIndex == 2 ? "hud_song_component_width_ar"
                : (sanitizedIndex == 3 ? "hud_song_component_width_simple"
                : "hud_song_component_width_whud"));
        // Widths are clamped to 60..300 and default to 200.
        int effectiveWidth = Math.max(60, Math.min(300, config.getInt(
                songWidthKey,
                config.getInt("hud_song_component_width", 200))));
        String lyricWidthKey = sanitizedIndex == 0 ? "hud_song_lyric_component_width_navi"
                : (sanitizedIndex == 2 ? "hud_song_lyric_component_width_ar"
                : (sanitizedIndex == 3 ? "hud_song_lyric_component_width_simple"
                : "hud_song_lyric_component_width_whud"));
        int effectiveLyricWidth = Math.max(60, Math.min(300, config.getInt(
                lyricWidthKey,
                config.getInt("hud_song_lyric_component_width", 200))));
        String songAlignKey = sanitizedIndex == 0 ? "hud_song_center_aligned_navi"
                : (sanitizedIndex == 2 ? "hud_song_center_aligned_ar"
                : (sanitizedIndex == 3 ? "hud_song_center_aligned_simple"
                : "hud_song_center_aligned_whud"));
        boolean effectiveSongCenter = config.getBoolean(
                songAlignKey,
                config.getBoolean("hud_song_center_aligned", false));
        int effectiveLaneThreshold = config.getInt("hud_lane_small_threshold", 7);
        boolean effectiveLaneCenter = config.getBoolean("hud_lane_center_aligned", false);
        boolean effectiveTrafficCenter = config.getBoolean("hud_traffic_light_center_aligned", false);

        // Options stored in the layout JSON itself win over the config keys above; the delay field
        // of the parse result is taken as the override set, and a parse failure means no
        // overrides.
        String layoutPrefKey = HudLayouts.layoutKey(sanitizedIndex);
        String layoutPrefJson = ConfigManager.getInstance().getString(layoutPrefKey, "[]");
        HudLayoutOverride overrides;
        try {
            overrides = (HudLayoutOverride) HudLayouts.parseLayoutJson(layoutPrefJson).delay;
        } catch (Exception e) {
            AppLog.w("HudManager", "Failed to parse HUD layout prefs: key=" + layoutPrefKey
                    + ", error=" + e.getMessage());
            overrides = new HudLayoutOverride();
        }

        if (overrides.hasSongLyricTwoLineEnabled)
            effectiveLyricTwoLine = overrides.songLyricTwoLineEnabled;
        if (overrides.hasSongMergeLyricEnabled)
            effectiveSongMerge = overrides.songMergeLyricEnabled;
        if (overrides.hasSongComponentWidth) {
            effectiveWidth = Math.max(60, Math.min(300, overrides.songComponentWidth));
        }
        if (overrides.hasSongLyricComponentWidth) {
            effectiveLyricWidth = Math.max(60, Math.min(300, overrides.songLyricComponentWidth));
        }
        if (overrides.hasSongCenterAligned)
            effectiveSongCenter = overrides.songCenterAligned;
        // The lane threshold is clamped to 5..9 only when it comes from the layout; the config
        // value is used as read.
        if (overrides.hasLaneSmallThreshold) {
            effectiveLaneThreshold = Math.max(5, Math.min(9, overrides.laneSmallThreshold));
        }
        if (overrides.hasLaneCenterAligned)
            effectiveLaneCenter = overrides.laneCenterAligned;
        if (overrides.hasTrafficLightCenterAligned)
            effectiveTrafficCenter = overrides.trafficLightCenterAligned;

        // persist clears the runtime overrides and writes the effective values to the global
        // config along with the saved mode slot. Otherwise only runtime fields and renderer
        // overrides change and nothing is written.
        if (persist) {
            this.runtimeMode = -1;
            this.songMergeOverride = null;
            this.lyricMergeOverride = null;
            HudComponentRenderer.clearRuntimeSongMediaOptionsOverride();
            HudComponentRenderer.clearRuntimeCruiseOptionsOverride();
            config.setBoolean("hud_song_lyric_two_line_enabled", effectiveLyricTwoLine);
            config.setBoolean("hud_song_merge_lyric_enabled", effectiveSongMerge);
            config.setInt("hud_song_component_width", effectiveWidth);
            config.setInt("hud_song_lyric_component_width", effectiveLyricWidth);
            config.setBoolean("hud_song_center_aligned", effectiveSongCenter);
            config.setInt("hud_lane_small_threshold", effectiveLaneThreshold);
            config.setBoolean("hud_lane_center_aligned", effectiveLaneCenter);
            config.setBoolean("hud_traffic_light_center_aligned", effectiveTrafficCenter);
            config.setInt("hud_current_mode", HudLayouts.toLayoutSlot(sanitizedIndex));
            config.saveProperties();
        } else {
            this.runtimeMode = sanitizedIndex;
            this.songMergeOverride = effectiveLyricTwoLine;
            this.lyricMergeOverride = effectiveSongMerge;
            HudComponentRenderer.setRuntimeSongMediaOptionsOverride(
                    effectiveWidth,
                    effectiveLyricWidth,
                    effectiveSongCenter);
            HudComponentRenderer.setRuntimeCruiseOptionsOverride(
                    effectiveLaneThreshold,
                    effectiveLaneCenter,
                    effectiveTrafficCenter);
        }
        // The layout is loaded before syncHudLayout rebuilds the components, and the lyric
        // settings are re-applied afterwards, so the new components get text under the new
        // options.
        loadLayoutConfig(sanitizedIndex);
        boolean newHasLyric = hasLyricComponent();
        syncHudLayout(new ArrayList<>(components.values()));
        onLyricTwoLineSettingChanged();
        onSongMergeLyricSettingChanged();
        // A rebroadcast is requested only when the lyric component appeared or disappeared.
        if (oldHasLyric != newHasLyric) {
            requestMediaRebroadcast(newHasLyric);
        }
        AppLog.i("HudManager",
                "HUD display mode layout applied: " + modeName + ", key=" + HudLayouts.layoutKey(sanitizedIndex));
    }

    public void applyHudDisplayMode(int layoutIndex) {
        applyDisplayMode(layoutIndex, true);
    }

    public void applyTemporaryHudDisplayMode(int layoutIndex) {
        applyDisplayMode(layoutIndex, false);
    }

    /**
     * A valid runtime mode from a temporary switch wins over the saved one.
     */
    public int getEffectiveHudDisplayMode() {
        if (HudLayouts.isValidLayoutIndex(runtimeMode)) {
            return runtimeMode;
        }
        return getConfiguredMode();
    }

    /**
     * Unsupported cars and invalid saved slots both yield 1; the saved slot passes through
     * rotateLayoutIndex before it is checked.
     */
    public final int getConfiguredMode() {
        if (!HudLayouts.isSupportedCar(context)) {
            return 1;
        }
        int mode = HudLayouts.rotateLayoutIndex(
                ConfigManager.getInstance().getInt("hud_current_mode", HudLayouts.toLayoutSlot(1)));
        if (HudLayouts.isValidLayoutIndex(mode)) {
            return mode;
        }
        return 1;
    }

    /**
     * Null, empty or unknown text is reported as the unknown label.
     */
    public String getCurrentDriveModeText() {
        if (driveModeText == null || driveModeText.isEmpty() || "未知".equals(driveModeText)) {
            return "未知";
        }
        return driveModeText;
    }

    /**
     * Replaces the component map with the layout stored for the slot, or for the configured mode
     * when the slot is invalid. The map is cleared before parsing, so an empty or broken config
     * leaves no components, and cachedLayoutMode records the slot either way.
     */
    public final void loadLayoutConfig(int layoutSlot) {
        int safeSlot;
        String key;
        String json;
        try {
            safeSlot = HudLayouts.isValidLayoutIndex(layoutSlot) ? layoutSlot : getConfiguredMode();
            key = HudLayouts.layoutKey(safeSlot);
            json = ConfigManager.getInstance().getString(key, "[]");
        } catch (Exception e) {
            AppLog.e("HudManager", "forceActivate: Failed to load HUD layout config", e);
            return;
        }

        try {
            components.clear();
            cachedLayoutMode = safeSlot;
            if (json == null || json.isEmpty()) {
                AppLog.i("HudManager", "forceActivate: No HUD layout config found, key=" + key);
                return;
            }

            // The adbConnection field of the parse result holds the component array.
            JSONArray array = (JSONArray) HudLayouts.parseLayoutJson(json).adbConnection;
            if (array.length() == 0) {
                return;
            }

            // Snow mode selects a different default color for every loaded component.
            int defaultColor = ConfigManager.getInstance().getBoolean("hud_snow_mode", false)
                    ? 0xFFFF7E00
                    : Color.WHITE;
            List<HudComponentData> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String type = obj.optString("type", "text");
                String name = obj.optString("text", "Text");
                float x = (float) obj.optDouble("x", 0);
                float y = (float) obj.optDouble("y", 0);
                float scale = (float) obj.optDouble("scale", 1.0);

                // Saved text is replaced per type by a placeholder or the current live value; song
                // components start empty and are filled by fillComponentFromState during
                // syncHudLayout.
                if ("time".equals(type))
                    name = "HH:mm";
                if ("gear".equals(type))
                    name = "-";
                if ("drive_mode".equals(type))
                    name = getCurrentDriveModeText();
                if ("hud_rpm".equals(type))
                    name = "0rpm";
                if ("hud_instant_fuel".equals(type))
                    name = getCurrentInstantFuelText();
                if ("ev_range".equals(type))
                    name = getCurrentEvRangeText();
                if ("ev_battery_percent".equals(type))
                    name = getCurrentEvBatteryPercentText();
                if ("ev_range_percent".equals(type))
                    name = getCurrentEvRangePercentText();
                if ("hud_high_beam".equals(type))
                    name = "远光灯";
                if ("song_2line".equals(type) || "song_1line".equals(type)
                        || "song_lyric".equals(type) || "song_cover".equals(type)) {
                    name = "";
                }

                // Saved coordinates are halved, as in appendHudComponent; a saved x of 400 becomes
                // 200.
                HudComponentData data = new HudComponentData(type, name, x * 0.5f, y * 0.5f, defaultColor);
                data.scale = scale;
                loaded.add(data);
            }

            // Types are unique keys, so a later entry of the same type replaces the value of an
            // earlier one.
            if (!loaded.isEmpty()) {
                for (HudComponentData data : loaded) {
                    components.put(data.type, data);
                }
                AppLog.i("HudManager",
                        "forceActivate: Loaded " + loaded.size() + " HUD components from config, key=" + key);
            }
        } catch (Exception e2) {
            AppLog.e("HudManager", "forceActivate: Failed to load HUD layout config", e2);
        }
    }

    /**
     * Loads saved switches and the layout, then hooks up media sources, volume changes, display
     * arrival and vehicle sensors. The media receiver, volume receiver and display listener are
     * guarded by null checks, so calling init again does not register them twice.
     */
    public void init() {
        AppLog.d("HudManager", "init() Called");
        try {
            hudEnabled = ConfigManager.getInstance().getBoolean("switch_hud", true);
            boolean floatingTrafficLight = ConfigManager.getInstance().getBoolean("floating_traffic_light_enabled", false);
            greenBgEnabled = ConfigManager.getInstance().getBoolean("hud_green_bg_enabled", false);
            autoHideGear = ConfigManager.getInstance().getBoolean("hud_auto_hide_gear", false);
            AppLog.i("HudManager", "Self-Init: Loaded State -> HUD=" + hudEnabled + ", Floating=" + floatingTrafficLight
                    + ", GreenBg=" + greenBgEnabled + ", AutoHideGear=" + autoHideGear);
            if (hudEnabled) {
                loadLayoutConfig(getConfiguredMode());
            }
        } catch (Exception e) {
            AppLog.e("HudManager", "Error in loadSavedState", e);
        }
        try {
            if (mediaReceiver == null) {
                registerMediaReceiver();
            }
            // The callbacks are set before the bridge starts, so early events have a target.
            HudMediaUpdateDispatcher.instance.hudCallback = mediaCallback;
            FlymeMediaBridge.getInstance(context).callback = flymeCallback;
            FlymeMediaBridge.getInstance(context).start();
        } catch (Throwable t) {
            AppLog.e("HudManager", "FATAL: Failed to init MediaListener", t);
        }
        try {
            if (mVolumeReceiver != null) {
                AppLog.d("HudManager", "Volume Receiver already registered, skipping duplicate init");
            } else {
                if ((mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE)) == null) {
                    AppLog.e("HudManager", "Failed to get AudioManager service");
                }
                mVolumeReceiver = new VolumeReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                if (mAudioManager != null) {
                    // Shows the current level straight away, which also starts the 3 s hide timer.
                    showVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                // Passing mainHandler makes onReceive run on the main thread.
                context.registerReceiver(mVolumeReceiver, filter, null, mainHandler);
                AppLog.i("HudManager", "Volume Receiver Registered");
            }
        } catch (Throwable t) {
            AppLog.e("HudManager", "Failed to init Volume Listener", t);
        }
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            AppLog.e("HudManager", "Failed to get DisplayManager service");
        } else if (mDisplayListener == null) {
            // A newly added display triggers an immediate presentation attempt when the HUD is on
            // and none exists yet.
            dm.registerDisplayListener(mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                    AppLog.i("HudManager", "Display added: ID=" + displayId);
                    if (hudEnabled && presentationManager == null) {
                        schedulePresentation(0);
                    }
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                    AppLog.i("HudManager", "Display removed: ID=" + displayId);
                }

                @Override
                public void onDisplayChanged(int displayId) {
                }
            }, new Handler(Looper.getMainLooper()));
        }
        VehicleSensorManager.getInstance(context).registerListener(this);
    }

    /**
     * Cancels timers, recycles the cached bitmaps and nulls their fields, dismisses the
     * presentation, detaches the media callbacks, unregisters receivers and listeners, and clears
     * the singleton so getInstance builds a fresh one.
     */
    public void destroy() {
        lyricHandler.removeCallbacks(blinkRunnable);
        volumeHandler.removeCallbacks(volumeHideRunnable);
        mainHandler.removeCallbacks(showRunnable);
        AppLog.d("HudManager", "cancelPendingPresentation: Tasks cancelled");

        if (leftSignalBitmap != null) leftSignalBitmap.recycle();
        if (rightSignalBitmap != null) rightSignalBitmap.recycle();
        if (bothSignalBitmap != null) bothSignalBitmap.recycle();
        if (cachedVolumeBitmap != null) cachedVolumeBitmap.recycle();
        if (transparentBitmap != null) transparentBitmap.recycle();

        leftSignalBitmap = rightSignalBitmap = bothSignalBitmap = cachedVolumeBitmap = transparentBitmap = null;

        dismissPresentation();
        try {
            HudMediaUpdateDispatcher.instance.hudCallback = null;
            FlymeMediaBridge.getInstance(context).callback = null;
            FlymeMediaBridge.getInstance(context).stop();
        } catch (Throwable t) {
            AppLog.e("HudManager", "Error stopping FlymeMediaBridge", t);
        }

        // IllegalArgumentException from an already unregistered receiver is logged as a warning;
        // the field is cleared in every case.
        if (mVolumeReceiver != null) {
            try {
                context.unregisterReceiver(mVolumeReceiver);
                AppLog.d("HudManager", "Volume Receiver Unregistered");
            } catch (IllegalArgumentException e) {
                AppLog.w("HudManager", "Volume Receiver already unregistered (repeated destroy call?)", e);
            } catch (Throwable t) {
                AppLog.e("HudManager", "Error unregistering volume receiver", t);
            } finally {
                mVolumeReceiver = null;
            }
        }

        if (mediaReceiver != null) {
            try {
                context.unregisterReceiver(mediaReceiver);
                AppLog.d("HudManager", "Media Receiver Unregistered");
            } catch (IllegalArgumentException e) {
                AppLog.w("HudManager", "Media Receiver already unregistered (repeated destroy call?)", e);
            } catch (Throwable t) {
                AppLog.e("HudManager", "Error unregistering media receiver", t);
            } finally {
                mediaReceiver = null;
            }
        }

        mainHandler.removeCallbacks(lyricTicker);

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null && mDisplayListener != null) {
            dm.unregisterDisplayListener(mDisplayListener);
            mDisplayListener = null;
            AppLog.d("HudManager", "Display Listener Unregistered");
        }

        VehicleSensorManager.getInstance(context).unregisterListener(this);
        MapServiceManager.getInstance(context).destroy();
        instance = null;
    }

    /**
     * Maps the raw gear to a letter: 15, 14, 13 and 11 give the same letters as the ISensor park,
     * neutral, drive and reverse constants, -1 gives M, and anything else gives an empty string. A
     * positive ptGear is appended to D and M only, so D with ptGear 4 gives "D4" while P stays
     * "P".
     */
    public final String getGearDisplayText() {
        String text;
        switch (gearRaw) {
            case 15:
            case ISensor.GEAR_PARK:
                text = "P";
                break;
            case 14:
            case ISensor.GEAR_NEUTRAL:
                text = "N";
                break;
            case 13:
            case ISensor.GEAR_DRIVE:
                text = "D";
                break;
            case 11:
            case ISensor.GEAR_REVERSE:
                text = "R";
                break;
            case -1:
                text = "M";
                break;
            default:
                text = "";
                break;
        }

        // Append PT Gear if available and in M or D
        if (ptGear > 0) {
            if ("M".equals(text) || "D".equals(text)) {
                text += ptGear;
            }
        }

        return text;
    }

    public String getCurrentDisplayGear() {
        return getGearDisplayText();
    }

    /**
     * Re-reads the HUD switch, aligns the hardware display mode with the saved mode, pushes a
     * fresh sensor snapshot through the update methods, reloads a stale layout, then shows or
     * schedules the presentation. A missing overlay permission is logged but does not stop the
     * attempt.
     */
    public void ensureUiVisible() {
        AppLog.d("HudManager", "ensureUiVisible: Request received. Current Thread: " + Thread.currentThread().getName());

        if (context == null) {
            AppLog.e("HudManager", "ensureUiVisible: Context is null! Cannot show UI.");
            return;
        }

        if (!(context instanceof Activity)) {
            boolean hasPerm = PermissionManager.getInstance(context).canDrawOverlays();
            if (!hasPerm) {
                AppLog.e("HudManager", "ensureUiVisible: FATAL - Missing SYSTEM_ALERT_WINDOW permission.");
            }
        }

        boolean hudSwitch = ConfigManager.getInstance().getBoolean("switch_hud", true);
        this.hudEnabled = hudSwitch;

        if (!hudSwitch) {
            AppLog.w("HudManager", "ensureUiVisible: Ignored. HUD is disabled (Config: HUD=" + hudSwitch + ")");
            return;
        }

        HudDisplayModeController hudModeController = HudDisplayModeController.getInstance(context);
        int targetHudMode = getConfiguredMode();
        if (HudLayouts.isSupportedCar(context) && HudLayouts.isValidLayoutIndex(targetHudMode)) {
            hudModeController.setTargetMode(targetHudMode);
            int observedMode = hudModeController.getObservedMode();
            // The mode is set again only when the observed one is invalid or differs.
            if (!HudLayouts.isValidLayoutIndex(observedMode) || observedMode != targetHudMode) {
                AppLog.i("HudManager", "ensureUiVisible: align hud mode before show, target=" + targetHudMode
                        + ", observed=" + observedMode + ", success=" + hudModeController.setHudDisplayMode(targetHudMode));
            }
        }

        // Sensor values go through the same update methods as callbacks, so their thresholds
        // apply; RPM, instant fuel and EV values below 0 and a gear of -999 are skipped as
        // unknown.
        VehicleSensorManager sensors = VehicleSensorManager.getInstance(context);
        updateFuelWithValue(sensors.getFuel());
        this.rangeKm = sensors.getRange();
        updateRange(String.format(Locale.US, "%.0fkm", this.rangeKm));
        updateTempOut(String.format(Locale.US, "%.0f°C", sensors.getTempOutdoor()));
        updateTempIn(String.format(Locale.US, "%.0f°C", sensors.getTempIndoor()));
        float rpmVal = sensors.getRpm();
        if (rpmVal >= 0) {
            updateRpm(rpmVal);
        }
        updateSpeed(sensors.getSpeed());
        int gear = sensors.getGear();
        if (gear != -999) {
            updateGear(gear);
        }
        sensors.getOdometer();
        updateTurnSignal(false, false);
        float instantFuelVal = sensors.getInstantFuelCarSignal();
        if (instantFuelVal >= 0) {
            updateInstantFuel(instantFuelVal);
        }
        int evRange = sensors.getEvRangeValue();
        if (evRange >= 0) {
            updateEvRange(evRange);
        }
        int evBattery = sensors.getEvBatteryPercent();
        if (evBattery >= 0) {
            updateEvBatteryPercent(evBattery);
        }
        updateHighBeam(sensors.isHighBeamOn());
        int driveModeValue = sensors.getDriveModeCarSignalValue();
        if (com.google.android.material.datepicker.e_2.isKnownDriveMode(driveModeValue)) {
            updateDriveMode(driveModeValue, sensors.getDriveModeCarSignalLabel());
        }

        // A reload is needed when the cached layout is empty or belongs to another mode.
        if (components == null || components.isEmpty() || cachedLayoutMode != targetHudMode) {
            AppLog.w("HudManager", "ensureUiVisible: HUD layout cache stale, reloading from disk, targetMode="
                    + targetHudMode + ", cachedMode=" + cachedLayoutMode);
            loadLayoutConfig(targetHudMode);
        }

        if (presentationManager != null) {
            showPresentation();
        } else {
            AppLog.i("HudManager", "ensureUiVisible: Scheduling UI launch IMMEDIATELY (Unified Launch)");
            schedulePresentation(0);
        }
    }

    public boolean isPreviewMode() {
        return this.previewMode;
    }

    public boolean isSongInfoDisplayingMergedLyric() {
        return shouldMergeLyric();
    }

    public void setHudShowListener(IHudShowListener l) {
        this.mShowListener = l;
    }

    /**
     * No-op when unchanged. Enabling creates the presentation if missing or makes it visible;
     * disabling dismisses it.
     */
    public void setHudEnabled(boolean enabled) {

        if (this.hudEnabled == enabled) {
            return;
        }

        this.hudEnabled = enabled;
        AppLog.event("HudManager", "HUD状态变更: " + enabled);

        AppLog.d("HudManager", "setHudEnabled: " + enabled);
        AppLog.i("HudManager", "updatePresentationManager: Updating PresentationManager visibility");
        if (this.hudEnabled) {
            if (this.presentationManager == null) {
                AppLog.i("HudManager", "updatePresentationManager: Creating PresentationManager");
                schedulePresentation(0);
            } else {
                this.presentationManager.setHudVisible(true);
            }
        } else {
            dismissPresentation();
        }
    }

    /**
     * Cancels any queued show first, so a pending retry cannot recreate what is being removed. The
     * field is nulled even if dismiss throws.
     */
    public final void dismissPresentation() {
        mainHandler.removeCallbacks(showRunnable);
        AppLog.d("HudManager", "cancelPendingPresentation: Tasks cancelled");
        PresentationManager pm = presentationManager;
        if (pm != null) {
            try {
                pm.dismiss();
            } catch (Exception e) {
                AppLog.e("HudManager", "Failed to dismiss presentation", e);
            } finally {
                presentationManager = null;
                AppLog.i("HudManager", "PresentationManager DISMISSED");
            }
        }
    }

    /**
     * Enabling above 30 km/h hides the gear at once; disabling always shows it.
     */
    public void setAutoHideGearEnabled(boolean enabled) {
        if (this.autoHideGear == enabled) {
            return;
        }
        this.autoHideGear = enabled;
        if (!enabled) {
            this.gearHidden = false;
        } else {
            this.gearHidden = this.speed > 30.0f;
        }
        AppLog.event("HudManager", "自动隐藏档位: " + enabled);
        scheduleGearRefresh();
    }

    /**
     * Preview mode makes fillComponentFromState use sample values and keeps the gear visible.
     */
    public void setPreviewMode(boolean enabled) {
        if (this.previewMode == enabled)
            return;

        this.previewMode = enabled;
        AppLog.event("HudManager", "预览模式变更: " + enabled);

        // Sync to PresentationManager if exists
        if (presentationManager != null) {
            presentationManager.setPreviewMode(enabled);
        }

        // Refresh gear visibility logic
        scheduleGearRefresh();
    }

    /**
     * Acts only when a presentation exists; the visibility decision is computed now and posted.
     */
    public final void scheduleGearRefresh() {
        if (presentationManager != null) {
            boolean show = shouldShowGearComponent();
            mainHandler.post(new HudPresentationTask(this, show, 4));
        }
    }

    public void setListener(OnHudDataChangedListener listener) {
        this.mListener = listener;
        if (listener != null) {
            // 立即触发一次通知，把当前已有的数据发给新设置的监听者
            notifyDataListener();
        }
    }

    /**
     * Coordinates are halved as in loadLayoutConfig, then the component is filled with live values
     * and inserted, replacing any component of the same type.
     */
    public void appendHudComponent(HudComponentData data) {
        if (data == null) {
            return;
        }
        data.x *= 0.5f;
        data.y *= 0.5f;
        synchronized (this) {
            fillComponentFromState(data);
            components.put(data.type, data);
        }
        PresentationManager pm = presentationManager;
        if (pm != null) {
            pm.appendHudComponent(data);
        }
        notifyDataListener();
    }

    /**
     * Coordinates are stored as given, without the halving applied on append.
     */
    public void moveHudComponent(String type, float x, float y) {
        synchronized (this) {
            HudComponentData data = components.get(type);
            if (data != null) {
                data.x = x;
                data.y = y;
            }
        }
        PresentationManager pm = presentationManager;
        if (pm != null) {
            pm.moveHudComponent(type, x, y);
        }
    }

    /**
     * The turn-signal gap depends on scale, so the bitmap is rebuilt: preview shows both arrows,
     * live mode follows the current signals.
     */
    public void scaleHudComponent(String type, float scale) {
        synchronized (this) {
            HudComponentData data = components.get(type);
            if (data != null) {
                data.scale = scale;
            }
        }
        PresentationManager pm = presentationManager;
        if (pm != null) {
            pm.scaleHudComponent(type, scale);
        }
        if ("turn_signal".equals(type)) {
            if (previewMode) {
                updateComponentImage("turn_signal", getTurnSignalBitmap(true, true, scale));
            } else {
                refreshTurnSignal();
            }
        }
    }

    public void removeHudComponent(String type) {
        if (type == null) {
            return;
        }
        synchronized (this) {
            components.remove(type);
        }
        PresentationManager pm = presentationManager;
        if (pm != null) {
            pm.removeHudComponent(type);
        }
        notifyDataListener();
    }

    public void clearHudComponents() {
        AppLog.i("HudManager", "Clearing HUD components cache");
        PresentationManager pm = presentationManager;
        if (pm != null) {
            pm.clearHudComponents();
        }
        if (components != null) {
            components.clear();
        }
    }

    /**
     * Replaces the whole component map with the list after pre-filling each entry with live
     * values, so text does not jump. Values parked while no layout existed are then replayed, and
     * the presentation and listener receive a snapshot.
     */
    public void syncHudLayout(List<HudComponentData> list) {
        if (list == null)
            return;

        boolean lyricVisibilityChanged = false;
        boolean oldHasLyric;
        boolean newHasLyric;
        synchronized (this) {
            oldHasLyric = components.containsKey("song_lyric");

            // Pre-fill entries from current state to prevent text jump/disappearance
            for (HudComponentData comp : list) {
                fillComponentFromState(comp);
            }

            components.clear();
            for (HudComponentData comp : list) {
                components.put(comp.type, comp);
            }

            newHasLyric = components.containsKey("song_lyric");
            lyricVisibilityChanged = oldHasLyric != newHasLyric;

            // Apply pending data
            if (pendingSongText != null) {
                AppLog.d("HudManager", "Applying pending song text from cache: " + pendingSongText);
                // This call runs inside the lock: on the main thread it applies at once (the lock
                // is reentrant), from other threads it is posted.
                updateComponentText("song_2line", pendingSongText, pendingSongTextMode);
                pendingSongText = null;
                pendingSongTextMode = false;
            }
            if (pendingLyric != null) {
                AppLog.d("HudManager", "Applying pending lyric text from cache: " + pendingLyric);
                updateComponentText("song_lyric", pendingLyric);
                pendingLyric = null;
            }
            if (pendingCover != null) {
                AppLog.d("HudManager", "Applying pending cover art from cache");
                updateComponentImage("song_cover", pendingCover);
                pendingCover = null;
            }

            // Apply pending temperature/fuel/range/gear/drive mode if not already in the new config
            java.util.Set<String> newTypes = new java.util.HashSet<>();
            // Parked sensor values are replayed only for types missing from the new layout; types
            // present already took their text from the live fields in fillComponentFromState, and
            // their parked values stay as they are.
            for (HudComponentData comp : list) {
                newTypes.add(comp.type);
            }
            if (pendingTempOut != null && !newTypes.contains("temp_out")) {
                AppLog.d("HudManager", "Applying pending temp_out: " + pendingTempOut);
                updateComponentText("temp_out", pendingTempOut);
                pendingTempOut = null;
            }
            if (pendingTempIn != null && !newTypes.contains("temp_in")) {
                AppLog.d("HudManager", "Applying pending temp_in: " + pendingTempIn);
                updateComponentText("temp_in", pendingTempIn);
                pendingTempIn = null;
            }
            if (pendingFuel != null && !newTypes.contains("fuel")) {
                AppLog.d("HudManager", "Applying pending fuel: " + pendingFuel);
                updateComponentText("fuel", pendingFuel);
                pendingFuel = null;
            }
            if (pendingRange != null && !newTypes.contains("range")) {
                AppLog.d("HudManager", "Applying pending range: " + pendingRange);
                updateComponentText("range", pendingRange);
                pendingRange = null;
            }
            if (pendingGear != null && !newTypes.contains("gear")) {
                AppLog.d("HudManager", "Applying pending gear: " + pendingGear);
                updateComponentText("gear", pendingGear);
                pendingGear = null;
            }
            if (pendingDriveMode != null && !newTypes.contains("drive_mode")) {
                AppLog.d("HudManager", "Applying pending drive mode: " + pendingDriveMode);
                updateComponentText("drive_mode", pendingDriveMode);
                pendingDriveMode = null;
            }
        }

        if (lyricVisibilityChanged) {
            requestMediaRebroadcast(newHasLyric);
        }

        PresentationManager pm = presentationManager;
        if (pm != null) {
            List<HudComponentData> snapshot = snapshotComponents();
            if (snapshot != null) {
                pm.syncHudLayout(snapshot);
            }

            // Preview puts the presentation in its sample state; otherwise live turn-signal, auto
            // hold, high beam and instant fuel visibility are applied again.
            if (previewMode) {
                pm.setPreviewMode(true);
            } else {
                refreshTurnSignal();
                pm.setAutoHoldVisible(autoHold);
                pm.setHighBeamVisible(highBeam);
                pm.setInstantFuelVisible(instantFuelVisible);
            }
        }

        // 同步后通知监听者重新获取组件数据
        notifyDataListener();
    }

    /**
     * Values parked by applyComponentText while the map is empty; syncHudLayout replays and clears
     * them.
     */
    public String pendingSongText = null;
    public boolean pendingSongTextMode = false;
    public String pendingLyric = null;
    public Bitmap pendingCover = null;
    public String pendingTempOut = null;
    public String pendingTempIn = null;
    public String pendingFuel = null;
    public String pendingRange = null;
    public String pendingGear = null;
    public String pendingDriveMode = null;

    public void startPresentationPipeline() {
        AppLog.i("HudManager", "startPresentationPipeline: START");
        ensureUiVisible();
        AppLog.i("HudManager", "startPresentationPipeline: END");
    }

    /**
     * Any queued show is cancelled first, so at most one is pending. A delay of 0 or less runs the
     * show task at once on the main thread, or posts it from other threads.
     */
    public final void schedulePresentation(final long delay) {
        AppLog.i("HudManager", "schedulePresentation invoked");
        mainHandler.removeCallbacks(showRunnable);

        if (delay <= 0) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                showRunnable.run();
            } else {
                mainHandler.post(showRunnable);
            }
        } else {
            AppLog.d("HudManager", "schedulePresentation: Delayed by " + delay + "ms");
            mainHandler.postDelayed(showRunnable, delay);
        }
    }

    /**
     * Shows the HUD on display 2, or on the first non-default display if 2 is missing. With no
     * display found, the attempt is retried up to 5 times at 3 s intervals (15 s in all), after
     * which the counter resets so a later call starts over.
     */
    public final void showPresentation() {
        AppLog.d("HudManager", "performShowPresentation: [Step 1] Finding Display 2");

        // 使用 context 获取 DisplayManager
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        // 尝试显示到 Display ID 2
        Display display = (dm != null) ? dm.getDisplay(2) : null;

        if (display == null && dm != null) {
            // 如果找不到 ID 2, 尝试寻找其他非默认显示器
            AppLog.w("HudManager", "Display ID 2 not found, searching for alternative displays...");
            Display[] displays = dm.getDisplays();
            for (Display d : displays) {
                if (d.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    display = d;
                    AppLog.i("HudManager", "Found alternative display: ID=" + d.getDisplayId());
                    break;
                }
            }
            if (display == null) {
                AppLog.e("HudManager", "No secondary display found");
            }
        }

        if (display != null) {
            // An existing presentation is shown again if hidden and never recreated.
            if (presentationManager != null) {
                AppLog.w("HudManager", "showPresentationManager: PresentationManager already exists! Skipping creation.");
                if (!presentationManager.isShowing()) {
                    AppLog.i("HudManager",
                            "showPresentationManager: PresentationManager is not showing! Showing...");
                    presentationManager.show();
                }
                return;
            }
            mPresentationRetryCount = 0; // 已找到显示器，重置计数器

            // 使用目标显示器的 Display Context 创建 Presentation
            try {
                AppLog.d("HudManager", "performShowPresentation: [Step 2] Creating PresentationManager Window");

                // Create a context for the target display
                Context displayContext = context.createDisplayContext(display);
                AppLog.d("HudManager",
                        "performShowPresentation: Created DisplayContext for Display " + display.getDisplayId());

                // On API 30 and above the constructor also gets the overlay type; below, the
                // window type is forced to the same overlay type in both cases.
                presentationManager = android.os.Build.VERSION.SDK_INT >= 30
                        ? new PresentationManager(displayContext, display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                        : new PresentationManager(displayContext, display);

                AppLog.d("HudManager",
                        "performShowPresentation: [Step 3] Presentation Object Created (DisplayContext Mode)");
                if (presentationManager.getWindow() != null) {
                    presentationManager.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    AppLog.i("HudManager",
                            "performShowPresentation: Forced Window Type to TYPE_APPLICATION_OVERLAY (2038)");

                    WindowManager.LayoutParams lp = presentationManager.getWindow().getAttributes();
                    AppLog.d("HudManager", "Dialog Window Type: " + lp.type);
                    AppLog.d("HudManager", "Dialog Window Flags: 0x" + Integer.toHexString(lp.flags));
                    AppLog.d("HudManager", "Dialog Window Token: " + lp.token);
                    AppLog.d("HudManager", "Dialog Window Format: " + lp.format);
                }

                presentationManager.setOnShowListener(new HudShowListener(this));

                presentationManager.show();

                AppLog.i("HudManager", "PresentationManager SHOWN on Display 2");
                if (mShowListener != null) {
                    mShowListener.onHudShown();
                }
            } catch (Exception | LinkageError e) {
                AppLog.e("HudManager", "Failed to show presentation", e);
                // Nulling the field lets a later schedulePresentation try creation again.
                presentationManager = null;
            }
        } else {
            if (mPresentationRetryCount < 5) {
                mPresentationRetryCount++;
                AppLog.w("HudManager",
                        "Display ID 2 not found yet. Retrying in 3s... (Attempt " + mPresentationRetryCount + "/5)");
                schedulePresentation(3000);
            } else {
                AppLog.e("HudManager", "Display ID 2 check timed out after 15s. Background UI start failed.");
                mPresentationRetryCount = 0;
            }
        }
    }

    /**
     * Takes a snapshot under the lock and delivers it through a posted task.
     */
    public final void notifyDataListener() {
        if (mListener == null)
            return;
        final ArrayList<HudComponentData> snapshot = snapshotComponents();
        if (snapshot == null)
            return;

        mainHandler.post(new UiActionTask(this, 7, snapshot));
    }

    /**
     * Returns a new list, so callers can iterate while the map changes; null only if components is
     * null.
     */
    public final ArrayList<HudComponentData> snapshotComponents() {
        synchronized (this) {
            if (components != null) {
                return new ArrayList<>(components.values());
            }
        }
        return null;
    }

    /**
     * Auto hide uses hysteresis: above 30 km/h the gear hides, at 10 km/h or less it returns, and
     * between the two the previous state stays, so speed noise near one limit does not cause
     * flicker. Preview mode always shows it. gearHidden is updated as a side effect.
     */
    public boolean shouldShowGearComponent() {
        boolean show = true;
        if (this.autoHideGear) {
            if (this.speed > 30.0f) {
                this.gearHidden = true;
            } else if (this.speed <= 10.0f) {
                this.gearHidden = false;
            }
        } else {
            this.gearHidden = false;
        }

        if (!this.previewMode && this.autoHideGear && this.gearHidden) {
            show = false;
        }
        return show;
    }

    /**
     * Fills a component from live state before it enters the map. In preview, text and image are
     * first copied from the existing component of the same type; then live values are set per
     * type; finally the old image is kept if the new one still has none.
     */
    public final void fillComponentFromState(HudComponentData comp) {
        // Fallback: If in preview mode, try to grab text/image from the current component list
        if (this.previewMode) {
            HudComponentData defComp = this.components.get(comp.type);
            if (defComp != null) {
                // An empty text or the placeholder "P" counts as unset and takes the existing
                // text.
                if (comp.text == null || comp.text.isEmpty() || "P".equals(comp.text)) {
                    comp.text = defComp.text;
                }
                if (comp.image == null) {
                    comp.image = defComp.image;
                }
            }
        }

        if ("volume".equals(comp.type)) {
            comp.image = getVolumeBitmap(this.volume);
            comp.text = String.valueOf(this.volume);
        } else if ("turn_signal".equals(comp.type)) {
            comp.image = getTurnSignalBitmap(this.leftSignalOn, this.rightSignalOn);
            comp.text = "L:" + leftSignalOn + ",R:" + rightSignalOn;
        } else if ("gear".equals(comp.type)) {
            // App manages state, ignore config string entirely when live
            if (gearRaw == -999) {
                // No gear reading yet shows "-".
                comp.text = "-";
            } else {
                comp.text = getGearDisplayText();
            }
        } else if ("drive_mode".equals(comp.type)) {
            comp.text = getCurrentDriveModeText();
        } else {
            if ("song_2line".equals(comp.type)) {
                // song_2line is blank outside lyric mode when the title is empty or null;
                // song_1line below checks only for null.
                boolean synced = shouldMergeLyric();
                // Synced Lyric Mode -> always show; Song Info Mode -> show only if Title exists
                if (!synced && TextUtils.isEmpty(currentMedia.title)) {
                    comp.text = "";
                    comp.songInfoLyricMode = false;
                } else {
                    comp.text = getSongLine2(synced);
                    comp.songInfoLyricMode = synced;
                }
            } else if ("song_1line".equals(comp.type)) {
                boolean synced = shouldMergeLyric();
                // Only show if Title exists, unless in Synced Lyric Mode
                if (!synced && currentMedia.title == null) {
                    comp.text = "";
                    comp.songInfoLyricMode = false;
                } else {
                    comp.text = getSongLine1(synced);
                    comp.songInfoLyricMode = synced;
                }
            } else if ("song_lyric".equals(comp.type)) {
                if (this.displayLyric != null) {
                    comp.text = this.displayLyric;
                } else if (this.pendingLyric != null) {
                    comp.text = this.pendingLyric;
                } else {
                    comp.text = "";
                }
            } else if ("song_cover".equals(comp.type)) {

                if (currentMedia.art != null) {
                    comp.image = currentMedia.art;
                }
            } else if ("fuel".equals(comp.type)) {
                if (this.fuelText != null) {
                    comp.text = this.fuelText;
                }
            } else if ("range".equals(comp.type)) {
                if (this.rangeText != null) {
                    comp.text = this.rangeText;
                }
            } else if ("temp_out".equals(comp.type)) {
                if (this.tempOutText != null) {
                    comp.text = this.tempOutText;
                }
            } else if ("temp_in".equals(comp.type)) {
                if (this.tempInText != null) {
                    comp.text = this.tempInText;
                }
            } else if ("fuel_range".equals(comp.type)) {
                comp.text = buildFuelRangeText();
            } else if ("hud_rpm".equals(comp.type)) {
                // Uses the default locale, unlike the Locale.US formats used elsewhere.
                comp.text = String.format(Locale.getDefault(), "%.0frpm", Float.valueOf(this.rpm));
            } else if ("hud_instant_fuel".equals(comp.type)) {
                // Preview shows fixed sample values.
                if (this.previewMode) {
                    comp.text = "19.9L";
                } else {
                    comp.text = (this.instantFuelText != null && !this.instantFuelText.isEmpty())
                            ? this.instantFuelText : "0.0L";
                }
            } else if ("ev_range".equals(comp.type)) {
                comp.text = this.previewMode ? "999km" : this.evRangeText;
            } else if ("ev_battery_percent".equals(comp.type)) {
                comp.text = this.previewMode ? "100%" : this.evBatteryText;
            } else if ("ev_range_percent".equals(comp.type)) {
                comp.text = this.previewMode ? "999km · 100%" : this.evRangePercentText;
            } else if ("hud_high_beam".equals(comp.type)) {
                comp.text = "远光灯";
            }

        }

        // Final fallback: if still no image, use the cached component's image
        if (comp.image == null) {
            HudComponentData oldComp = this.components.get(comp.type);
            if (oldComp != null && oldComp.image != null) {
                comp.image = oldComp.image;
                AppLog.d("HudManager", "Restored image for " + comp.type + " during sync");
            }
        }
    }

    /**
     * Fuel has one decimal and range is rounded: 32.46 L and 410.4 km give "32.5L · 410km", and a
     * range of 0 or less gives "--km".
     */
    public final String buildFuelRangeText() {
        String remainLabel = rangeKm <= 0 ? "--km" : String.format(Locale.US, "%.0fkm", rangeKm);
        return String.format(Locale.US, "%.1fL · %s", fuelLiters, remainLabel);
    }

    public String getCurrentFuelText() {
        return String.format(Locale.US, "%.1fL", VehicleSensorManager.getInstance(context).getFuel());
    }

    /**
     * Falls back to the cached rangeKm when the sensor reports 0 or less.
     */
    public String getCurrentRangeText() {
        float range = VehicleSensorManager.getInstance(context).getRange();
        if (range <= 0 && rangeKm > 0) {
            range = rangeKm;
        }
        return range <= 0 ? "--km" : String.format(Locale.US, "%.0fkm", range);
    }

    public String getCurrentRpmText() {
        return String.format(Locale.US, "%.0fRPM", VehicleSensorManager.getInstance(context).getRpm());
    }

    /**
     * Also refreshes fuelLiters and rangeKm from the sensors, keeping the cached range when the
     * sensor has none.
     */
    public String getCurrentTotalFuelRangeText() {
        VehicleSensorManager sensors = VehicleSensorManager.getInstance(context);
        fuelLiters = sensors.getFuel();
        float range = sensors.getRange();
        if (range <= 0 && rangeKm > 0) {
            range = rangeKm;
        }
        rangeKm = range;
        return buildFuelRangeText();
    }

    public String getCurrentTempOutText() {
        return tempOutKnown && tempOutText != null && !tempOutText.isEmpty() ? tempOutText : "--°C";
    }

    public String getCurrentTempInText() {
        return tempInKnown && tempInText != null && !tempInText.isEmpty() ? tempInText : "--°C";
    }

    /**
     * Values under 0.1 are shown as "0.0L".
     */
    public String getCurrentInstantFuelText() {
        float instantFuelVal = VehicleSensorManager.getInstance(context).getInstantFuelCarSignal();
        return instantFuelVal >= 0.1f ? String.format(Locale.US, "%.1f", instantFuelVal) + "L" : "0.0L";
    }

    public String getCurrentEvRangeText() {
        return evRangeText;
    }

    public String getCurrentEvBatteryPercentText() {
        return evBatteryText;
    }

    public String getCurrentEvRangePercentText() {
        return evRangePercentText;
    }

    public void setHudGreenBgEnabled(boolean enabled) {
        this.greenBgEnabled = enabled;
        if (getPresentationManager() != null) {
            mainHandler.post(new HudPresentationTask(this, enabled, 0));
        }
    }

    /**
     * A range of 0 or less and a percent below 0 become dashes, and the percent is capped at 100:
     * 0 km and 105 give "--km · 100%".
     */
    public final void updateEvText() {
        int km = evRangeKm;
        int pct = evBatteryPercent;
        String kmStr = km <= 0 ? "--km" : (km + "km");
        String pctStr = pct < 0 ? "--%" : (Math.min(100, pct) + "%");
        evRangePercentText = kmStr + " · " + pctStr;
    }

    /**
     * Changes under 0.1 L are ignored; because fuelLiters starts at 0, a first reading under 0.1 L
     * leaves the text at "0.0L". fuel_range is updated before fuel.
     */
    public void updateFuelWithValue(float val) {
        if (Math.abs(fuelLiters - val) < 0.1f) return; // threshold
        fuelLiters = val;
        updateComponentText("fuel_range", buildFuelRangeText());

        String text = String.format(Locale.US, "%.1fL", val);
        fuelText = text;
        AppLog.d("HudManager", "updateFuelWithValue: liters=" + val + ", text='" + text + "'");
        updateComponentText("fuel", text);
    }

    /**
     * Only a changed speed re-evaluates gear visibility.
     */
    public void updateSpeed(float speed) {
        if (this.speed == speed)
            return;
        this.speed = speed;

        scheduleGearRefresh();
    }

    public void updateGear(int val) {
        AppLog.i("HudManager", "[GearDiag] updateGear raw=" + val + ", prevRaw=" + this.gearRaw
                + ", cachedPt=" + this.ptGear + ", cachedRpm=" + this.rpm);
        this.gearRaw = val;
        refreshGearDisplay();
    }

    public void updateHighBeam(boolean on) {
        if (this.highBeam == on)
            return;
        this.highBeam = on;
        mainHandler.post(new HudPresentationTask(this, on, 2));
    }

    /**
     * Modes the known-mode check rejects are dropped, and an update with the same mode and text is
     * skipped. Missing text is replaced by the name looked up for the mode.
     */
    public void updateDriveMode(int mode, String text) {
        if (!com.google.android.material.datepicker.e_2.isKnownDriveMode(mode)) {
            return;
        }
        if (this.driveMode == mode && text != null && text.equals(this.driveModeText)) {
            return;
        }

        this.driveMode = mode;
        this.driveModeText = (text == null || text.isEmpty())
                ? com.google.android.material.datepicker.e_2.driveModeName(mode) : text;
        updateComponentText("drive_mode", this.driveModeText);
    }

    /**
     * Pushes the gear text to the component, rechecks visibility, and posts the text to the
     * presentation when one exists.
     */
    public final void refreshGearDisplay() {
        // Decode Raw to Display with PT suffix
        String gearStr = getGearDisplayText();

        AppLog.i("HudManager", "[GearDiag] refreshGearDisplay raw=" + gearRaw
                + ", pt=" + ptGear + ", rpm=" + rpm + ", display='" + gearStr
                + "', thread=" + Thread.currentThread().getName());
        updateComponentText("gear", gearStr);
        scheduleGearRefresh();

        if (presentationManager != null) {
            mainHandler.post(new UiActionTask(this, 8, gearStr));
        }
    }

    /**
     * Shown from 0.1 upward; changes under 0.1 are skipped unless they cross that threshold, so
     * 0.15 to 0.05 passes and hides the component.
     */
    public void updateInstantFuel(float liters) {
        boolean shouldShow = liters >= 0.1f;
        boolean toggleChanged = (instantFuel >= 0.1f) != shouldShow;
        if (Math.abs(instantFuel - liters) < 0.1f && !toggleChanged)
            return;
        instantFuel = liters;
        String text = shouldShow ? String.format(Locale.US, "%.1f", liters) + "L" : "";
        instantFuelText = text;
        if (instantFuelVisible != shouldShow) {
            instantFuelVisible = shouldShow;
            final boolean show = shouldShow;
            mainHandler.post(new HudPresentationTask(this, show, 1));
        }
        updateComponentText("hud_instant_fuel", text);
    }

    /**
     * Rebuilds the lyric display under the new two-line setting: synced lyrics re-apply the stored
     * lines and then re-evaluate timing, while plain lyrics show their first line. Nothing happens
     * while the title is null.
     */
    public void onLyricTwoLineSettingChanged() {
        MediaInfo m = currentMedia;
        if (m.title == null) {
            return;
        }
        List<LyricLine> synced = syncedLyrics;
        if (synced != null && !synced.isEmpty()) {
            applyLyricText(currentLyricLine, nextLyricLine);
            if (m.playing) {
                scheduleLyricTick();
            } else {
                updateSyncedLyric();
            }
        } else if (!TextUtils.isEmpty(plainLyric)) {
            applyLyricText(firstNonEmptyLine(plainLyric), "");
        }
    }

    /**
     * If merging is on but no lyric is loaded for a known title, a rebroadcast is requested so a
     * lyric can arrive.
     */
    public void onSongMergeLyricSettingChanged() {
        refreshSongComponents();
        List<LyricLine> synced = syncedLyrics;
        boolean hasSynced = synced != null && !synced.isEmpty();
        MediaInfo m = currentMedia;
        if (hasSynced && m.playing) {
            scheduleLyricTick();
            return;
        }

        boolean hasLyric = hasSynced || !TextUtils.isEmpty(plainLyric);
        boolean mergeEnabled = lyricMergeOverride != null
                ? lyricMergeOverride
                : ConfigManager.getInstance().getBoolean("hud_song_merge_lyric_enabled", false);
        if (mergeEnabled && !hasLyric && m.title != null) {
            requestMediaRebroadcast(true);
        }
    }

    public MediaInfo getCurrentMediaInfo() {
        return currentMedia;
    }

    /**
     * rangeKm is not changed here, so fuel_range keeps the last numeric range.
     */
    public void updateRange(String range) {
        this.rangeText = range;

        updateComponentText("range", range);
        updateComponentText("fuel_range", buildFuelRangeText());
    }

    public void updateTempOut(String temp) {
        this.tempOutText = temp;
        updateComponentText("temp_out", temp);
    }

    public void updateTempIn(String temp) {
        this.tempInText = temp;

        updateComponentText("temp_in", temp);
    }

    // === 音量 ===

    public final void showVolume(int volume) {
        // Stores the level, writes text and bitmap straight through applyComponentText, makes the
        // component visible, and restarts the 3 s hide timer, so each change postpones the hide.
        this.volume = volume;
        Bitmap bitmap = getVolumeBitmap(volume);
        applyComponentText("volume", String.valueOf(volume), bitmap, false);

        PresentationManager pm = getPresentationManager();
        if (pm != null) {
            pm.setVolumeVisible(true);
        }

        volumeHandler.removeCallbacks(volumeHideRunnable);
        volumeHandler.postDelayed(volumeHideRunnable, 3000);
    }

    /**
     * Replaces the context used for drawables, services and broadcasts; otherwise the application
     * context from the constructor stays in use.
     */
    public void updateContext(Context context) {
        this.context = context;
        AppLog.i("HudManager", "HudManager Context updated to: " + context.getClass().getName());
    }

    /**
     * A range of 0 or less shows "--km"; both ev_range and the combined range and percent text are
     * refreshed.
     */
    public void updateEvRange(int km) {
        AppLog.d("HudManager", "[EVRange] update, cached=" + this.evRangeKm + " -> " + km);
        this.evRangeKm = km;
        evRangeText = km <= 0 ? "--km" : (km + "km");
        updateEvText();
        updateComponentText("ev_range", evRangeText);
        updateComponentText("ev_range_percent", evRangePercentText);
    }

    public void updateEvBatteryPercent(int pct) {
        AppLog.d("HudManager", "[EVBatteryPercent] update, cached=" + this.evBatteryPercent + " -> " + pct);
        this.evBatteryPercent = pct;
        evBatteryText = pct < 0 ? "--%" : (Math.min(100, pct) + "%");
        updateEvText();
        updateComponentText("ev_battery_percent", evBatteryText);
        updateComponentText("ev_range_percent", evRangePercentText);
    }

    /**
     * Updates only when RPM is above 0.1 now or was before, so repeated zero readings at rest are
     * dropped while the drop to zero still reaches updateRpm.
     */
    @Override
    public void onRpmChanged(float rpm) {
        boolean hasRpm = rpm > 0.1f;
        boolean hadRpm = this.rpm > 0.1f || this.rpmActive;
        if (hasRpm || hadRpm) {
            updateRpm(rpm);
        }
    }

    @Override
    public void onFuelChanged(float fuel, float levelPct) {
        updateFuelWithValue(fuel);

    }

    /**
     * Marks both temperatures as known, which getCurrentTempOutText and getCurrentTempInText
     * require.
     */
    @Override
    public void onTemperatureChanged(float indoorC, float outdoorC) {
        tempInKnown = true;
        tempOutKnown = true;
        tempInText = String.format(Locale.US, "%.0f°C", indoorC);
        tempOutText = String.format(Locale.US, "%.0f°C", outdoorC);
        updateComponentText("temp_in", tempInText);
        updateComponentText("temp_out", tempOutText);
    }

    /**
     * Only real changes are forwarded to updateTurnSignal.
     */
    @Override
    public void onTurnSignalChanged(boolean isLeft, boolean isOn) {
        if (isLeft) {
            if (leftSignalOn != isOn) {
                AppLog.d("HudManager", "TurnSignal (VSM): Left Changed -> " + isOn);
                updateTurnSignal(true, isOn);
            }
        } else {
            if (rightSignalOn != isOn) {
                AppLog.d("HudManager", "TurnSignal (VSM): Right Changed -> " + isOn);
                updateTurnSignal(false, isOn);
            }
        }
    }

    @Override
    public void onOdometerChanged(float odo) {
    }

    // === Vehicle Listeners ===

    @Override
    public void onRangeChanged(float rangeKm) {
        // Unlike updateRange, this stores the numeric range that fuel_range uses.
        this.rangeKm = rangeKm;
        String text = String.format(Locale.US, "%.0fkm", rangeKm);
        updateComponentText("range", text);
        updateComponentText("fuel_range", buildFuelRangeText());
    }

    @Override
    public void onSpeedChanged(float speedKmh) {
        updateSpeed(speedKmh);
    }

    /**
     * Unchanged values are skipped; a change redraws the gear text, since ptGear is appended
     * there.
     */
    @Override
    public void onPtGearActChanged(int gear) {
        AppLog.i("HudManager", "[GearDiag] onPtGearActChanged incoming=" + gear
                + ", prevPt=" + this.ptGear + ", cachedRaw=" + this.gearRaw
                + ", cachedRpm=" + this.rpm + ", thread=" + Thread.currentThread().getName());
        if (this.ptGear == gear) {
            AppLog.i("HudManager", "[GearDiag] onPtGearActChanged skip unchanged ptGear=" + gear);
            return;
        }
        this.ptGear = gear;
        refreshGearDisplay();
    }

    /**
     * The state field is updated either way; the change is posted only when a presentation exists,
     * and syncHudLayout applies it again later.
     */
    @Override
    public void onAutoHoldChanged(boolean isOn) {
        AppLog.i("HudManager", "[AutoHoldDiag] onAutoHoldChanged recv active=" + isOn
                + ", prev=" + this.autoHold);
        if (this.autoHold == isOn) {
            AppLog.i("HudManager", "[AutoHoldDiag] onAutoHoldChanged skip, no change");
            return;
        }
        this.autoHold = isOn;
        AppLog.i("HudManager", "[AutoHoldDiag] onAutoHoldChanged APPLY active=" + isOn
                + ", hasPresentationManager=" + (presentationManager != null));
        if (presentationManager != null) {
            mainHandler.post(new HudActionTask(this, 0));
        }
    }

    @Override
    public void onHighBeamChanged(boolean isOn) {
        updateHighBeam(isOn);
    }

    @Override
    public void onEvRangeChanged(int rangeKm) {
        updateEvRange(rangeKm);
    }

    @Override
    public void onEvBatteryPercentChanged(int currentLevelPct) {
        updateEvBatteryPercent(currentLevelPct);
    }

    @Override
    public void onDriveModeChanged(int mode, String modeName) {
        updateDriveMode(mode, modeName);
    }

    @Override
    public void onFuelConsumptionChanged(float avgConsumL100, float staticConsumL100) {
    }

    @Override
    public void onInstantFuelChanged(float consumL100) {
        updateInstantFuel(consumL100);
    }

    @Override
    public void onTireDataChanged(int wheel, float pressure, float temp) {
    }

    /**
     * Every raw gear update, even an unchanged one, goes through updateGear and redraws.
     */
    @Override
    public void onGearChanged(int gear) {
        AppLog.i("HudManager", "[GearDiag] onGearChanged raw=" + gear
                + ", prevRaw=" + this.gearRaw + ", cachedPt=" + this.ptGear
                + ", thread=" + Thread.currentThread().getName());
        updateGear(gear);
    }

}
