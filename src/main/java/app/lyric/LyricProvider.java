/*
 * Looks up song lyrics for a playing track from one of two web sources, chosen once by the kind
 * value given to the constructor. Each public method switches on kind. The kind-0 path turns a
 * songId from the track metadata into a song mid, then requests the lyric for that mid. The other
 * path tries a hash lookup first and falls back to a title and artist search, which itself
 * resolves to a hash. Both paths check and fill the shared LyricCache before and after going to
 * the network, and report every outcome through the LyricRequest callback.
 */
package app.lyric;

import android.content.Context;
import android.util.Base64;

import app.lorbeto.AppLog;
import app.net.ConnectionTagger;
import app.ui.LyricCache;
import com.google.android.material.datepicker.e_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves both sources: kind 0 uses the QQ endpoints and any other value uses the Kugou
 * endpoints.
 */
public final class LyricProvider implements LyricSource {

    /**
     * Built in the constructor with the name from getName, so it receives "flyme_qq" or "kugou"
     * depending on kind.
     */
    public final LyricCache cache;
    // 0 = Flyme QQ Music, any other value = Kugou
    public final int kind;

    public LyricProvider(Context context, int kind) {
        // kind must be assigned before the cache is created, because getName reads this.kind to
        // pick the name passed to LyricCache.
        this.kind = kind;
        this.cache = new LyricCache(context, getName());
    }

    @Override
    public boolean isAvailable(TrackMetadata t) {
        // Kind 0 needs an exact package match and a songId greater than zero. The other kind
        // accepts three exact package names, or any package containing either kuwo fragment; for
        // example "cn.kuwo.player.lite" matches through contains.
        switch (this.kind) {
            case 0:
                return "com.flyme.auto.music".equals(t.packageName) && extractSongId(t) > 0;
            default:
                String pkg = t.packageName;
                return "com.kugou.android.auto".equals(pkg)
                        || "com.kugou.android".equals(pkg)
                        || "com.kugou".equals(pkg)
                        || (pkg != null && (pkg.contains("cn.kuwo.kwmusiccar")
                        || pkg.contains("cn.kuwo.player")));
        }
    }

    @Override
    public String getName() {
        switch (this.kind) {
            case 0:
                return "flyme_qq";
            default:
                return "kugou";
        }
    }

    @Override
    public void fetch(TrackMetadata t, LyricRequest callback) {
        // Every outcome is reported through onResult, onMiss or onError, and each branch returns
        // right after its callback. Exceptions from network or JSON calls are caught and passed to
        // onError.
        switch (this.kind) {
            case 0:
                try {
                    // The songId is read again here rather than trusted from isAvailable, so fetch
                    // also rejects zero, negative or unparseable ids on its own.
                    long songId = extractSongId(t);
                    if (songId <= 0) {
                        AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MISS] reason=songId missing, title=" + t.title);
                        callback.onMiss("songId missing");
                        return;
                    }

                    // Cache entries for this kind are keyed by song id; for example songId 12345
                    // gives "songId:12345". The package, title and artist are also passed to the
                    // cache lookup.
                    String cacheKey = "songId:" + songId;
                    String cachedPkg = t.packageName;
                    String cachedTitle = t.title;
                    String cachedArtist = t.artist;

                    LyricResult cached = cache.get(cacheKey, cachedPkg, cachedTitle, cachedArtist);
                    if (cached != null) {
                        AppLog.info("FlymeQQLyricProvider", "[FLYME_QQ_CACHE_HIT] songId=" + songId
                                + ", title=" + cachedTitle
                                + ", plainLen=" + (cached.plainText != null ? cached.plainText.length() : 0)
                                + ", syncedLen=" + (cached.syncedText != null ? cached.syncedText.length() : 0));
                        callback.onResult(t, cached);
                        return;
                    }

                    AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_START] songId=" + songId + ", title=" + cachedTitle + ", artist=" + cachedArtist);

                    // A lyric needs two requests: songId to mid first, then mid to lyric. A null
                    // mid or an empty mid from a response without a "mid" field both end as a
                    // miss.
                    String mid = fetchQqMid(songId);
                    if (mid == null || mid.isEmpty()) {
                        AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MISS] reason=songMid missing, songId=" + songId);
                        callback.onMiss("songMid missing");
                        return;
                    }
                    AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MID_OK] songId=" + songId + ", mid=" + mid);

                    String lyric = fetchQqLyric(mid);
                    // A lyric made only of whitespace counts as a miss, so blank text is never
                    // cached or delivered.
                    if (lyric == null || lyric.trim().isEmpty()) {
                        AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MISS] reason=lyric empty, songId=" + songId + ", mid=" + mid);
                        callback.onMiss("lyric empty");
                        return;
                    }

                    // The result keeps both the raw LRC as synced text and the plain text produced
                    // by e_2.lrcToPlainText.
                    String plain = e_2.lrcToPlainText(lyric);
                    LyricResult result = new LyricResult(
                            t.packageName, t.title, t.artist, getName(), plain, lyric, false);
                    // Only successful lookups are stored. A miss or error leaves nothing in the
                    // cache, so the next fetch for the same song goes to the network again.
                    cache.put(cacheKey, result);
                    AppLog.info("FlymeQQLyricProvider", "[FLYME_QQ_HIT] songId=" + songId
                            + ", mid=" + mid
                            + ", title=" + cachedTitle
                            + ", plainLen=" + (plain != null ? plain.length() : 0)
                            + ", syncedLen=" + lyric.length());
                    callback.onResult(t, result);
                } catch (Exception e) {
                    // The track may be null when the exception came from the first line that read
                    // it, so the title used for logging falls back to "".
                    String title = t != null ? t.title : "";
                    AppLog.warn("FlymeQQLyricProvider", "[FLYME_QQ_ERR] title=" + title + ", error=" + e.getMessage());
                    callback.onError(e);
                }
                return;
            default:
                try {

                    // The hash hint is never null: findMetaValue returns "" when no matching extra
                    // is found, and the emptiness checks below rely on that.
                    String hint = findMetaValue(t, "hash", "HASH", "song_hash", "android.media.metadata.HASH");
                    // The key prefers the hash, then the media id, then title, artist and
                    // duration; see cacheKey.
                    String key = cacheKey(t, hint);

                    String fbPkg = t.packageName;
                    String title = t.title;
                    String artist = t.artist;

                    LyricResult cached = cache.get(key, fbPkg, title, artist);
                    if (cached != null) {
                        callback.onResult(t, cached);
                        return;
                    }

                    AppLog.debug("KugouLyricProvider", "[KUGOU_START] title=" + title
                            + ", artist=" + artist
                            + ", mediaId=" + t.mediaId
                            + ", hash=" + (hint.isEmpty() ? "missing" : hint)
                            + ", rawMeta=" + (t.extras != null ? t.extras.size() : 0));

                    String lyric = null;

                    // Without a hash the lookup goes straight to the title search below.
                    if (!hint.isEmpty()) {
                        lyric = fetchByHash(hint);
                    }

                    // The title search runs only when the hash lookup gave nothing and there is a
                    // title to search for.
                    if ((lyric == null || lyric.isEmpty()) && !title.isEmpty()) {
                        AppLog.debug("KugouLyricProvider", "[KUGOU_FALLBACK_SEARCH] title=" + title + ", artist=" + artist);
                        lyric = fetchByTitle(title, artist);
                    }

                    if (lyric == null || lyric.trim().isEmpty()) {
                        callback.onMiss("kugou lyric empty");
                        return;
                    }

                    // The count is used only in the log line and covers non-blank lines; "a\n\n b"
                    // counts 2.
                    int lineCount = 0;
                    if (!lyric.isEmpty()) {
                        for (String line : lyric.split("\\n")) {
                            if (line != null && !line.trim().isEmpty()) lineCount++;
                        }
                    }
                    AppLog.info("KugouLyricProvider", "[KUGOU_HIT] title=" + title
                            + ", artist=" + artist
                            + ", lrcLen=" + lyric.length()
                            + ", lineCount=" + lineCount);

                    String plain = e_2.lrcToPlainText(lyric);
                    LyricResult result = new LyricResult(
                            t.packageName, t.title, t.artist, getName(), plain, lyric, false);
                    cache.put(key, result);
                    callback.onResult(t, result);
                } catch (Exception e) {
                    callback.onError(e);
                }
                return;
        }
    }

    /**
     * Looks up lyrics by hash in two steps: a search request gives candidate id and accesskey
     * values, then a download request returns the lyric for the first candidate. Any missing body,
     * bad status or empty field returns null, while I/O and JSON parse failures are thrown to
     * fetch.
     */
    public final String fetchByHash(String hash) throws IOException, JSONException {
        AppLog.debug("KugouLyricProvider", "[KUGOU_HASH_SEARCH] hash=" + hash);

        String searchUrl = "https://krcs.kugou.com/search?ver=1&man=yes&client=mobi&hash="
                + URLEncoder.encode(hash, "UTF-8");
        String searchBody = httpGet(searchUrl);
        if (searchBody == null) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_HASH_SEARCH_MISS] body=null");
            return null;
        }

        JSONObject json = new JSONObject(searchBody);
        int status = json.optInt("status", -1);
        // Both 1 and 200 are accepted as success; any other value, including the -1 default when
        // "status" is absent, is a miss.
        if (status != 1 && status != 200) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_HASH_SEARCH_MISS] status=" + status);
            return null;
        }

        JSONArray candidates = json.optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_HASH_SEARCH_MISS] candidates=0");
            return null;
        }

        // Only the first candidate is tried, even when the search returns several.
        JSONObject first = candidates.getJSONObject(0);
        String id = first.optString("id", "");
        String accesskey = first.optString("accesskey", "");
        AppLog.debug("KugouLyricProvider", "[KUGOU_HASH_SEARCH_OK] candidates=" + candidates.length()
                + ", id=" + id
                + ", accesskey=" + (accesskey.isEmpty() ? "missing" : "present"));

        // The id is required, but an empty accesskey is still sent as "accesskey=" in the download
        // request.
        if (id.isEmpty()) return null;

        AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD] id=" + id + ", accesskey=" + (accesskey.isEmpty() ? "missing" : "present"));

        String downloadUrl = "https://lyrics.kugou.com/download?ver=1&client=pc&id="
                + URLEncoder.encode(id, "UTF-8")
                + "&accesskey=" + URLEncoder.encode(accesskey, "UTF-8")
                + "&fmt=lrc&charset=utf8";
        String downloadBody = httpGet(downloadUrl);
        if (downloadBody == null) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD_MISS] body=null");
            return null;
        }

        JSONObject dl = new JSONObject(downloadBody);
        int dlStatus = dl.optInt("status", -1);
        if (dlStatus != 1 && dlStatus != 200) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD_MISS] status=" + dlStatus);
            return null;
        }

        String content = dl.optString("content", "");
        if (content.isEmpty()) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD_MISS] content=empty");
            return null;
        }

        // Content is usually Base64; fall back to the raw text if decoding fails
        try {
            // Base64.decode throws IllegalArgumentException on input that is not valid Base64,
            // which sends control to the raw-content branch below.
            String decoded = new String(Base64.decode(content, Base64.DEFAULT), StandardCharsets.UTF_8);
            AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD_OK] decodedBase64=true, lrcLen=" + decoded.length());
            return decoded;
        } catch (Exception e) {

            AppLog.debug("KugouLyricProvider", "[KUGOU_DOWNLOAD_OK] decodedBase64=false, lrcLen=" + content.length());
            return content;
        }
    }

    /**
     * Builds a keyword from the title and a cleaned artist, takes the hash of the first search
     * result and hands it to fetchByHash. A title search can therefore cost up to three requests.
     */
    public final String fetchByTitle(String title, String artist) throws IOException, JSONException {
        // Runs of the listed separator characters become single spaces; for example "A/B" becomes
        // "A B", so title "Song" gives the keyword "Song A B".
        String artClean = artist != null
                ? artist.replaceAll("[/,\u3001&\u00b7\u2022|\uff5c\uff1b;\uff1a:\uff0c\u3002\uff0e.]+", " ").trim()
                : "";
        String keyword = (title != null ? title : "") + " " + artClean;

        AppLog.debug("KugouLyricProvider", "[KUGOU_TITLE_SEARCH] keyword=" + keyword.trim());

        String url = "https://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword="
                + URLEncoder.encode(keyword.trim(), "UTF-8")
                + "&page=1&pagesize=3&showtype=1";
        String body = httpGet(url);
        if (body == null) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_TITLE_SEARCH_MISS] body=null");
            return null;
        }

        JSONObject json = new JSONObject(body);
        JSONObject data = json.optJSONObject("data");
        JSONArray info = data != null ? data.optJSONArray("info") : null;
        if (info == null || info.length() == 0) {
            AppLog.debug("KugouLyricProvider", "[KUGOU_TITLE_SEARCH_MISS] results=0");
            return null;
        }

        // A first result with no hash ends the search as null instead of calling fetchByHash with
        // an empty hash.
        String hash = info.getJSONObject(0).optString("hash", "");
        AppLog.debug("KugouLyricProvider", "[KUGOU_TITLE_SEARCH_OK] results=" + info.length()
                + ", firstSong=" + info.getJSONObject(0).optString("songname", "")
                + ", firstSinger=" + info.getJSONObject(0).optString("singername", "")
                + ", hash=" + hash);
        return hash.isEmpty() ? null : fetchByHash(hash);
    }

    /**
     * Performs a GET with 8-second connect and read timeouts and returns the body decoded as
     * UTF-8. It returns null on any non-200 status instead of throwing, and the connection is
     * disconnected in finally on every path.
     */
    public final String httpGet(String url) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11)");
            conn.setRequestProperty("Referer", "https://www.kugou.com/");
            ConnectionTagger.tag(conn, getName());

            int code = conn.getResponseCode();

            // The accesskey value is masked before logging; "accesskey=abc&fmt=lrc" is logged as
            // "accesskey=***&fmt=lrc".
            String safeUrl = url != null ? url.replaceAll("accesskey=[^&]*", "accesskey=***") : "";
            AppLog.debug("KugouLyricProvider", "[KUGOU_HTTP] code=" + code + ", url=" + safeUrl);

            // The body is only read after a 200 status; other codes return null without reading
            // anything.
            if (code != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[4096];
                int n;
                while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
            }
            AppLog.debug("KugouLyricProvider", "[KUGOU_HTTP_BODY] len=" + sb.length() + ", url=" + (url != null ? url.replaceAll("accesskey=[^&]*", "accesskey=***") : ""));
            return sb.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Resolves a numeric songId to the song's mid string. It returns null on a non-200 status, a
     * "code" other than 0, or an empty "data" array, and "" when the first entry has no "mid".
     */
    public final String fetchQqMid(long songId) throws IOException, JSONException {
        String url = "https://c.y.qq.com/v8/fcg-bin/fcg_play_single_song.fcg?songid=" + songId + "&tpl=yqq_song_detail&format=json";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Referer", "https://y.qq.com/");
            ConnectionTagger.tag(conn, getName());

            int code = conn.getResponseCode();

            AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_HTTP] code=" + code + ", url=" + url);

            if (code != HttpURLConnection.HTTP_OK) {
                AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MID_HTTP_MISS] songId=" + songId);
                return null;
            }
            String body = readResponse(conn);

            JSONObject json = new JSONObject(body);
            // A missing "code" falls back to -1 and is therefore treated as a failure, like any
            // other non-zero value.
            int c = json.optInt("code", -1);
            if (c != 0) {
                AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MID_MISS] songId=" + songId + ", code=" + c);
                return null;
            }
            JSONArray data = json.optJSONArray("data");
            if (data == null || data.length() == 0) {
                AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_MID_MISS] songId=" + songId + ", data=empty");
                return null;
            }
            return data.getJSONObject(0).optString("mid", "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * POSTs the mid as a form body and returns the "lyric" field, or "" when that field is absent.
     * It returns null on a non-200 status or a non-zero "retcode".
     */
    public final String fetchQqLyric(String mid) throws IOException, JSONException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg").openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Referer", "https://y.qq.com/");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            ConnectionTagger.tag(conn, getName());

            String postData = "songmid=" + mid + "&format=json&nobase64=1";
            // The form body has to be written and closed before getResponseCode, since that call
            // is what completes the request and reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData.getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();

            AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_LYRIC_HTTP] code=" + code + ", mid=" + mid);

            if (code != HttpURLConnection.HTTP_OK) return null;
            String body = readResponse(conn);

            JSONObject json = new JSONObject(body);
            int c = json.optInt("retcode", -1);
            if (c != 0) {
                AppLog.debug("FlymeQQLyricProvider", "[FLYME_QQ_LYRIC_MISS] mid=" + mid + ", retcode=" + c);
                return null;
            }
            return json.optString("lyric", "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole response stream as UTF-8 in 4096-char chunks. Only the reader is closed
     * here; the caller still owns the connection and disconnects it.
     */
    public static String readResponse(HttpURLConnection conn) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) != -1) sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Tries the candidate keys in order and returns the first value that parses as a long. A value
     * that fails to parse is skipped and the next key is tried; for example "flyme:songId"="abc"
     * with "songid"="42" gives 42. It returns 0 when nothing parses, and negative ids come back
     * unchanged, which callers reject with their greater-than-zero checks.
     */
    public static long extractSongId(TrackMetadata t) {
        if (t == null || t.extras == null) return 0;
        String[] cands = {"flyme:songId", "flyme:songid", "flyme:id", "flyme:song_id",
                "flyme:musicId", "flyme:songID", "songId", "songid"};
        for (String k : cands) {
            String v = t.extras.get(k);
            if (v != null && !v.trim().isEmpty())
                try {
                    return Long.parseLong(v.trim());
                } catch (NumberFormatException ignored) {
                }
        }
        return 0;
    }

    /**
     * Prefers "hash:<hint>", then "media:<package>:<mediaId>", then
     * "meta:<title>:<artist>:<seconds>". For example, title X, artist Y and durationMs 215500 give
     * "meta:X:Y:215". A non-positive duration gives 0 seconds, and a null title or artist shows up
     * as "null".
     */
    public static String cacheKey(TrackMetadata t, String hashHint) {
        if (hashHint != null && !hashHint.isEmpty()) return "hash:" + hashHint;
        if (t != null && t.mediaId != null && !t.mediaId.isEmpty())
            return "media:" + t.packageName + ":" + t.mediaId;
        long durSec = t != null && t.durationMs > 0 ? t.durationMs / 1000 : 0;
        return "meta:" + (t != null ? t.title : "") + ":" + (t != null ? t.artist : "") + ":" + durSec;
    }

    /**
     * Returns the trimmed value of the first matching extra, or "" when none matches. An exact
     * pass over all keys runs before any partial match is tried, so an exact hit always wins.
     */
    public static String findMetaValue(TrackMetadata t, String... keys) {
        if (t == null || t.extras == null) return "";
        for (String k : keys) {
            String v = t.extras.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        // Fall back to a case-insensitive partial match on the metadata keys
        for (String k : keys) {
            String lower = k.toLowerCase();
            // The partial pass compares in lower case and checks containment; for example "hash"
            // matches an extra named "Song_HASH_v2". Keys are tried in the order given, and extras
            // in the map's iteration order.
            for (String ek : t.extras.keySet()) {
                String v = t.extras.get(ek);
                if (ek != null && ek.toLowerCase().contains(lower) && v != null && !v.trim().isEmpty())
                    return v.trim();
            }
        }
        return "";
    }
}
