/*
 * Holds the current track's metadata and playback state and fills them from the music app's
 * payloads. parseSongInfo and parseState first try strict JSON. If building the object or any
 * later step throws, they fall back to regex scanning of the raw text. Each field accepts several
 * alternative key names and takes the first usable one in list order. Raw key/value pairs seen
 * along the way are also copied into extras with a "flyme:" prefix.
 */
package app.flyme.music;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MediaInfo {

    /**
     * Matches the key, optionally quoted, then ':' or '='. It returns the quoted value, or else
     * the unquoted text up to a comma, brace or line end. For example, songName="Hello" yields
     * Hello and duration: 215,x yields 215.
     */
    public static String findValue(String text, String key) {
        if (text == null || key == null) {
            return null;
        }

        Pattern pattern = Pattern.compile("(?:\\\"?" + Pattern.quote(key) + "\\\"?)\\s*[:=]\\s*(?:\\\"([^\\\"]*)\\\"|([^,}\\n\\r]*))");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        String quoted = matcher.group(1);
        String plain = matcher.group(2);
        return quoted != null ? quoted : plain;
    }

    /**
     * Long.MIN_VALUE marks an optLong miss. The string branch then retries with Long.parseLong,
     * and an unparseable value moves on to the next key.
     */
    public static long optLongAny(JSONObject object, long fallback, String... keys) {
        for (String key : keys) {
            if (object.has(key)) {
                long value = object.optLong(key, Long.MIN_VALUE);
                if (value != Long.MIN_VALUE) {
                    return value;
                }
                String text = object.optString(key, "");
                if (!text.isEmpty()) {
                    try {
                        return Long.parseLong(text);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Scans the raw text with findValue for each key in order; a blank or non-numeric value such
     * as duration=abc moves on to the next key.
     */
    public static long findLong(String text, long fallback, String... keys) {
        for (String key : keys) {
            String value = findValue(text, key);
            if (value != null && !value.trim().isEmpty()) {
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    public static String findString(String text, String fallback, String... keys) {
        for (String key : keys) {
            String value = findValue(text, key);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return fallback;
    }

    /**
     * Unlike findString, this returns the value untrimmed. It returns an empty string, not a
     * caller fallback, when no key has content, so the JSON path blanks fields that the payload
     * omits.
     */
    public static String optStringAny(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = object.optString(key, "");
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String albumPic = "";
    public long songId;
    public long duration;
    public long position;
    public boolean playing;

    /**
     * Entries are added or overwritten but never removed here, so keys from earlier payloads
     * persist into later snapshots.
     */
    public final HashMap<String, String> extras = new HashMap<>();

    public void parseLooseKeyValues(String text) {
        if (text == null) {
            return;
        }

        // Uses the same value syntax as findValue, but the key is any run of letters, digits, '_',
        // ':' or '-', so every pair in the text is collected.
        Pattern pattern = Pattern.compile("(?:\\\"?([A-Za-z0-9_:-]+)\\\"?)\\s*[:=]\\s*(?:\\\"([^\\\"]*)\\\"|([^,}\\n\\r]*))");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if (value == null) {
                value = matcher.group(3);
            }
            if (key == null || value == null) {
                continue;
            }
            extras.put("flyme:" + key, value.trim());
        }
    }

    public void putExtras(JSONObject object) {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = object.opt(key);
            // Nested objects and arrays are stored as their JSON text, and JSON null values
            // stringify to "null".
            extras.put("flyme:" + key, value == null ? "null" : String.valueOf(value));
        }
        // A positive songId overwrites the raw flyme:songId entry, so the number found under any
        // alias wins.
        if (songId > 0) {
            extras.put("flyme:songId", String.valueOf(songId));
        }
    }

    public void parseSongInfo(String json) {
        try {
            JSONObject object = new JSONObject(json);
            title = optStringAny(object, "songName", "title", "name", "musicName");
            artist = optStringAny(object, "singerName", "artist", "artistName", "singer");
            album = optStringAny(object, "albumName", "album", "albumTitle");
            albumPic = optStringAny(object, "albumPic", "albumPicUrl", "pic", "picUrl", "cover");
            songId = optLongAny(object, 0L, "songId", "songid", "id", "song_id", "musicId", "songID");

            // Values below one hour are taken as seconds and converted to milliseconds
            long parsedDuration = optLongAny(object, duration, "songPlayTime", "duration", "durationMs", "playTime", "interval");
            // For example, 215 becomes 215000 ms, 215000 stays as it is, and zero or negative
            // clears the duration; a payload with no duration key re-applies this rule to the
            // previous value.
            if (parsedDuration <= 0L) {
                duration = 0L;
            } else if (parsedDuration < 3600L) {
                duration = parsedDuration * 1000L;
            } else {
                duration = parsedDuration;
            }
            putExtras(object);
        } catch (Exception ignored) {
            // Not valid JSON: fall back to loose key/value scanning
            title = findString(json, title, "songName", "title", "name", "musicName");
            artist = findString(json, artist, "singerName", "artist", "artistName", "singer");
            album = findString(json, album, "albumName", "album", "albumTitle");
            albumPic = findString(json, albumPic, "albumPic", "albumPicUrl", "pic", "picUrl", "cover");
            songId = findLong(json, songId, "songId", "songid", "id", "song_id", "musicId", "songID");

            long parsedDuration = findLong(json, duration, "songPlayTime", "duration", "durationMs", "playTime", "interval");
            if (parsedDuration <= 0L) {
                duration = 0L;
            } else if (parsedDuration < 3600L) {
                duration = parsedDuration * 1000L;
            } else {
                duration = parsedDuration;
            }
            parseLooseKeyValues(json);
            if (songId > 0) {
                extras.put("flyme:songId", String.valueOf(songId));
            }
        }
    }

    public void parseState(String json) {
        try {
            JSONObject object = new JSONObject(json);
            long state = object.optLong("state", -1L);
            // A missing or negative state leaves playing unchanged, and only state 4 counts as
            // playing.
            if (state >= 0) {
                playing = state == 4L;
            }
            long p = optLongAny(object, -1L, "playTime", "currTime", "curTime", "currentTime", "currentPlayTime",
                    "currentPosition", "position", "progress", "playProgress");
            if (p >= 0) {
                // Position is capped at a known duration: p=250000 with duration 215000 gives
                // 215000, and with duration 0 it is stored as is.
                position = p <= 0 ? 0L : (duration > 0 ? Math.min(p, duration) : p);
            }
            putExtras(object);
        } catch (Exception ignored) {
            long state = findLong(json, -1L, "state");
            if (state >= 0) {
                playing = state == 4L;
            }
            long p = findLong(json, -1L, "playTime", "currTime", "curTime", "currentTime", "currentPlayTime",
                    "currentPosition", "position", "progress", "playProgress");
            if (p >= 0) {
                position = p <= 0 ? 0L : (duration > 0 ? Math.min(p, duration) : p);
            }
            parseLooseKeyValues(json);
        }
    }
}
