/*
 * Finds lyric text already present in a track's raw metadata map, without any network access.
 * findLyric scans the standard keys first and the notification keys second. searchKeys returns the
 * first value that is non-empty after normalize and gets no skip reason from getSkipReason,
 * labelled with the source string of the list it came from. isAvailable runs the same search
 * silently, while fetch repeats it with logging and turns the hit into a LyricResult or an onMiss
 * on the request.
 */
package app.lyric;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.LyricHit;
import app.lorbeto.AppLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 从 Android MediaMetadata 中提取歌词。
 *
 * 识别优先级：
 * 1. android.media.metadata.LYRIC / LYRICS 及 lyric、lyrics、lrc 等 key
 * 2. notif:lyric / notif:lyrics / notif:android.* — 兼容兜底
 *
 * 注意：
 * - 本地 metadata 是否有歌词是动态的，不能只根据 package 判断。
 * - 不主动请求网络。
 */
public final class LocalMetadataLyricProvider implements LyricSource {

    private static final String TAG = "LocalMetadataLyricProvider";

    /**
     * Matches an LRC time tag with one to three minute digits, two second digits and an optional
     * two- or three-digit fraction after "." or ":", such as "[01:23.45]" or "[3:05]"; a single
     * match anywhere makes the text count as synced.
     */
    public static final Pattern timestampPattern =
            Pattern.compile("\\[\\d{1,3}:\\d{2}([.:]\\d{2,3})?]");

    public static final List<String> lyricKeys = Arrays.asList(
            "android.media.metadata.LYRIC",
            "android.media.metadata.LYRICS",
            "lyric",
            "lyrics",
            "lrc"
    );

    public static final List<String> notificationKeys = Arrays.asList(
            "notif:lyric",
            "notif:lyrics",
            "notif:lrc",
            "notif:android.lyrics",
            "notif:extra_lyric",
            "notif:android.textLines",
            "notif:android.bigText"
    );

    /**
     * Compared against the whole trimmed text, so a placeholder phrase inside longer lyrics is not
     * a match here.
     */
    public static final HashSet<String> placeholderTexts = new HashSet<>(Arrays.asList(
            "正在加载歌词",
            "暂无歌词",
            "纯音乐，请欣赏",
            "歌词加载中",
            "无歌词"))
    ;

    @Override
    public final String getName() {
        return "local_metadata";
    }

    @Override
    public final boolean isAvailable(@NonNull TrackMetadata metadata) {
        return findLyric(metadata, false) != null;
    }

    @Override
    public final void fetch(@NonNull TrackMetadata metadata, @NonNull LyricRequest request) {
        // Logging is on for every fetch, unlike the silent search in isAvailable, so each skipped
        // key, the hit or the final miss is written to the log.
        boolean debug = true;

        LyricHit hit = findLyric(metadata, debug);
        if (hit == null) {
            request.onMiss("local lyric missing");
            return;
        }

        // A synced hit fills both fields: the timestamped text goes to syncedText and its
        // lrcToPlainText conversion to plainText. Unsynced text goes to plainText only, with
        // syncedText null, and fromCache is false.
        boolean synced = isSynced((String) hit.text);

        request.onResult(metadata, new LyricResult(
                metadata.packageName,
                metadata.title,
                metadata.artist,
                (String) hit.source,
                synced ? com.google.android.material.datepicker.e_2.lrcToPlainText((String) hit.text) : (String) hit.text,
                synced ? (String) hit.text : null,
                false
        ));
    }

    @Nullable
    public static LyricHit findLyric(@Nullable TrackMetadata metadata,
                                     boolean logSkip) {
        if (metadata == null || metadata.metadata == null || metadata.metadata.isEmpty()) {
            if (logSkip) {
                logDebug("[LOCAL_LYRIC_MISS] reason=rawMetadata_empty");
            }
            return null;
        }

        LyricHit standard = searchKeys(metadata, lyricKeys,
                "local_metadata",
                logSkip);
        if (standard != null) {
            return standard;
        }

        // Notification keys are tried only when no standard key produced a usable lyric, so a
        // usable standard key always wins.
        LyricHit notification = searchKeys(metadata, notificationKeys,
                "local_metadata_notification",
                logSkip);

        if (notification != null) {
            return notification;
        }

        if (logSkip) {
            logDebug("[LOCAL_LYRIC_MISS]"
                    + " pkg=" + safe(metadata.packageName)
                    + ", title=" + safe(metadata.title)
                    + ", rawKeys=" + metadata.metadata.keySet());
        }

        return null;
    }

    @Nullable
    public static LyricHit searchKeys(
            @NonNull TrackMetadata metadata,
            @NonNull List<String> keys,
            @NonNull String source,
            boolean logSkip) {
        for (String key : keys) {
            String rawValue = (String) metadata.metadata.get(key);

            if (isBlank(rawValue)) {
                continue;
            }

            String lyric = normalize(rawValue);
            // A value of only whitespace passes the raw blank check but becomes empty after
            // normalize, and is then skipped with reason "empty".
            String skipReason = isBlank(lyric) ? "empty" : getSkipReason(lyric, metadata);
            if (skipReason != null) {
                if (logSkip && !isBlank(rawValue)) {
                    logDebug("[LOCAL_LYRIC_SKIP]"
                            + " pkg=" + safe(metadata.packageName)
                            + ", key=" + key
                            + ", reason=" + skipReason
                            + ", len=" + normalize(rawValue).length());
                }
                continue;
            }

            if (logSkip) {
                logInfo("[LOCAL_LYRIC_HIT]"
                        + " pkg=" + safe(metadata.packageName)
                        + ", key=" + key
                        + ", source=" + source
                        + ", synced=" + isSynced(lyric)
                        + ", len=" + lyric.length());
            }

            return new LyricHit(
                    lyric,
                    7,
                    source
            );
        }

        return null;
    }

    @Nullable
    private static String getSkipReason(@NonNull String lyric,
                                        @NonNull TrackMetadata metadata) {
        String s = lyric.trim();
        String lower = s.toLowerCase(Locale.ROOT);

        // The lowercase checks catch English placeholders anywhere in the text, e.g. "No lyrics
        // available" contains "no lyric".
        if (placeholderTexts.contains(s)
                || lower.contains("loading lyric")
                || lower.contains("no lyric")) {
            return "placeholder";
        }

        // Synced text, and unsynced text with two or more non-blank lines, pass straight through;
        // only single-line plain text gets the length test.
        if (!isSynced(s)) {
            int nonBlankLines = 0;
            for (String line : s.split("\\n")) {
                // Lines holding only whitespace are trimmed to empty and not counted.
                if (!isBlank(line != null ? line.trim() : "")) {
                    nonBlankLines++;
                }
            }

            if (nonBlankLines < 2) {
                String cleaned = s;

                // Removing the title and artist exposes a line that only repeats track info. For
                // example, title "Hello" and artist "Adele" turn "Hello - Adele" into " - ", which
                // is 1 character after trim.
                if (!isBlank(metadata.title)) {
                    cleaned = cleaned.replace(metadata.title, "");
                }
                if (!isBlank(metadata.artist)) {
                    cleaned = cleaned.replace(metadata.artist, "");
                }

                // Either condition suffices. Any single line of 20 characters or fewer is too
                // short. A longer one is too short when five or fewer characters remain after
                // removing the title and artist.
                if (cleaned.trim().length() <= 5 || s.length() <= 20) {
                    return "too_short";
                }
            }
        }

        return null;
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /** 是否包含 LRC 时间戳。 */
    public static boolean isSynced(@Nullable String s) {
        return s != null && timestampPattern.matcher(s).find();
    }

    /** 统一换行符为 \n 并去除首尾空白；null 返回空串。 */
    @NonNull
    public static String normalize(@Nullable String s) {
        if (s == null) {
            return "";
        }
        // A lone "\r" also becomes "\n", so such line endings split into lines like the others;
        // e.g. "a\r\nb\rc " becomes "a\nb\nc".
        return s.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    @NonNull
    private static String safe(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * Any Throwable from logging is swallowed, so a logging failure cannot interrupt a lookup.
     */
    private static void logDebug(String message) {
        try {
            AppLog.debug(TAG, message);
        } catch (Throwable ignored) {
        }
    }

    private static void logInfo(String message) {
        try {
            AppLog.info(TAG, message);
        } catch (Throwable ignored) {
        }
    }
}
