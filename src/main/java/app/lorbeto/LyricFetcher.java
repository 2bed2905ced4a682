/*
 * Owns the worker thread, the lyric cache and the HTTP calls used by LyricFetchTask.
 * currentRequestId acts as the cancellation token: each network step compares its own id against
 * it. cancel() sets it to null, disconnects the live connection and drops queued work, so a
 * blocked task returns quickly. The cache is loaded from a JSON file in the app's files directory
 * at construction, updated through cacheLyrics under its own lock, and written back by saveCache.
 * search() picks the best-scoring lrclib search result that has synced lyrics, and
 * fetchWithRetry() performs single GETs with a bounded number of retries.
 */
package app.lorbeto;

import android.content.Context;
import android.icu.text.Transliterator;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.d_2;
import app.lyric.LruMap;
import app.net.ConnectionTagger;
import app.text.NotificationCompatHelper;

public final class LyricFetcher
{
  static final String TAG = "LyricFetcher";
  private static final String LRCLIB_SEARCH = "https://lrclib.net/api/search?";
  public final HandlerThread workerThread = new HandlerThread("LyricFetcherWorker");
  public final Handler workerHandler;
  public final LruMap lyricCache;
  public final File cacheFile;
  public final Transliterator transliterator;
  /**
   * Volatile so that a write from another thread, such as the one in cancel(), is seen by the
   * worker's checks between network steps.
   */
  public volatile String currentRequestId;
  /**
   * Plain field that fetchWithRetry sets after its retries run out and each task run resets, so it
   * describes only the most recent run.
   */
  public boolean networkError;
  /**
   * Kept so cancel() can disconnect a request that is blocked in connect or read.
   */
  public volatile HttpURLConnection activeConnection;

  public LyricFetcher(final Context context)
  {
    // The thread must be started before getLooper() so the handler can bind to its looper.
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
    transliterator = NotificationCompatHelper.createTransliterator();
    cacheFile = new File(context.getFilesDir(), "lyric_cache.json");
    final LruMap cache = new LruMap(this, 1);
    lyricCache = cache;
    if (cacheFile.exists())
    {
      try
      {
        final FileInputStream fis = new FileInputStream(cacheFile);
        final byte[] buf = new byte[(int) cacheFile.length()];
        fis.read(buf);
        fis.close();
        final JSONObject root = new JSONObject(new String(buf, StandardCharsets.UTF_8));
        Iterator<String> keys = root.keys();
        while (keys.hasNext())
        {
          final String key = keys.next();
          // Entries are keyed by request id. The saved ts is not read back, so every loaded entry
          // gets the load time as its timestamp.
          final JSONObject entry = root.getJSONObject(key);
          final String plain = entry.isNull("plain") ? null : entry.optString("plain", null);
          final String synced = entry.isNull("synced") ? null : entry.optString("synced", null);
          cache.put(key, new CachedLyrics(plain, synced));
        }
        AppLog.info(TAG,
            "Loaded "
                + cache.size()
                + " cached lyrics from disk");
      }
      catch (Exception e)
      {
        // A corrupt or unreadable file is only logged, and any entries put before the failure stay
        // in the cache.
        AppLog.warn(TAG,
            "Failed to load lyric cache: "
                + e.getMessage());
      }
    }
  }

  public final void cancel()
  {
    // The id is set to null first so every check in flight fails; the disconnect below then shows
    // up in the worker as a cancelled exception that is not logged as a failure, and no retry
    // follows.
    currentRequestId = null;
    HttpURLConnection conn = activeConnection;
    if (conn != null)
    {
      try
      {
        conn.disconnect();
      }
      catch (Exception ignored)
      {
      }
      activeConnection = null;
    }
    // Clears all pending work on the worker, including queued fetch tasks and anything posted by
    // cacheLyrics.
    workerHandler.removeCallbacksAndMessages(null);
  }

  public final void cacheLyrics(final String requestId, final String plain, final String synced)
  {
    // The lock keeps this put from overlapping saveCache's iteration of the same map.
    synchronized (lyricCache)
    {
      lyricCache.put(requestId, new CachedLyrics(plain, synced));
    }
    workerHandler.post(new d_2(18, this));
  }

  public final String search(final String artist, final String track, final String album,
      final long durationMs, final String requestId)
  {
    try
    {
      final StringBuilder urlBuilder = new StringBuilder(LRCLIB_SEARCH);
      // The track name is always sent; artist and album are added only when non-empty, which is
      // how the title-only tiers leave them out.
      urlBuilder.append("track_name=").append(URLEncoder.encode(track, "UTF-8"));
      if (!TextUtils.isEmpty(artist))
      {
        urlBuilder.append("&artist_name=")
            .append(URLEncoder.encode(artist, "UTF-8"));
      }
      if (!TextUtils.isEmpty(album))
      {
        urlBuilder.append("&album_name=")
            .append(URLEncoder.encode(album, "UTF-8"));
      }
      final String body = fetchWithRetry(urlBuilder.toString(), requestId);
      if (body == null)
      {
        return null;
      }
      final JSONArray results = new JSONArray(body);
      if (results.length() == 0)
      {
        AppLog.debug(TAG,
            "Search returned empty for: " + requestId);
        return null;
      }
      JSONObject best = null;
      int bestScore = -1;
      final String trackLower = track.toLowerCase();
      for (int i = 0; i < results.length(); i++)
      {
        if (!requestId.equals(currentRequestId))
        {
          return null;
        }
        final JSONObject item = results.getJSONObject(i);
        final String resultTrack = item.optString("trackName", "");
        final String resultArtist = item.optString("artistName", "");
        final String synced = item.isNull("syncedLyrics") ? ""
            : item.optString("syncedLyrics", "");
        // A result without synced lyrics is never a candidate, however well it matches.
        if (synced.isEmpty())
        {
          continue;
        }
        // Points: exact title 10 or a substring match in either direction 5, artist substring in
        // either direction 3, duration equal 6 or within 2 seconds 4. For example, exact title and
        // artist with a 1-second gap scores 10+3+4=17.
        int score = 0;
        if (resultTrack.equalsIgnoreCase(track))
        {
          score += 10;
        }
        else if (resultTrack.toLowerCase().contains(trackLower)
            || trackLower.contains(resultTrack.toLowerCase()))
        {
          score += 5;
        }
        if (!TextUtils.isEmpty(artist)
            && (resultArtist.toLowerCase().contains(artist.toLowerCase())
                || artist.toLowerCase().contains(resultArtist.toLowerCase())))
        {
          score += 3;
        }
        if (durationMs > 0L && item.has("duration"))
        {
          // The result's duration is truncated to whole seconds before comparing, so 215.8 against
          // 215400 ms gives |215-215| = 0.
          final long dur = Math.abs((long) (item.optDouble("duration", 0.0)) - durationMs / 1000L);
          if (dur == 0L)
          {
            score += 6;
          }
          else if (dur <= 2L)
          {
            score += 4;
          }
        }
        // The strict comparison keeps the earliest result when scores tie.
        if (score > bestScore)
        {
          bestScore = score;
          best = item;
        }
      }
      // A match needs at least 5 points. A title substring alone passes, and artist plus a near
      // duration (3+4=7) passes even with no title match.
      if (best != null && bestScore >= 5)
      {
        final long dur = Math.round(best.optDouble("duration", 0.0));
        AppLog.debug(TAG,
            "Search best match: score=" + bestScore
                + ", track=" + best.optString("trackName")
                + ", artist=" + best.optString("artistName")
                + ", album=" + best.optString("albumName")
                + ", duration=" + dur + "s");
        // Returned as JSON text so the caller parses it the same way as an /api/get body.
        return best.toString();
      }
      AppLog.debug(TAG,
          "Search no good match for: " + requestId
              + ", bestScore=" + bestScore);
      return null;
    }
    catch (Exception e)
    {
      if (!requestId.equals(currentRequestId))
      {
        AppLog.debug(TAG,
            "Search cancelled: " + requestId);
      }
      else
      {
        AppLog.warn(TAG,
            "Search failed for " + requestId + ": " + e.getMessage());
      }
      return null;
    }
  }

  public final String fetchWithRetry(final String urlStr, final String requestId)
  {
    // At most three attempts, 1.5 seconds apart; a 404 ends at once, with no retry and no network
    // error flagged.
    int maxRetries = 2;
    final int retryDelayMs = 1500;
    for (int attempt = 0; attempt <= maxRetries; attempt++)
    {
      if (!requestId.equals(currentRequestId))
      {
        return null;
      }
      HttpURLConnection conn = null;
      try
      {
        conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", "VelmeTra/1.0");
        ConnectionTagger.tag(conn, "lrclib");
        // Stored before the blocking call so cancel() can interrupt it.
        activeConnection = conn;
        final String logPrefix = attempt == 0 ? "HTTP GET: "
            : ("HTTP GET retry " + attempt + ": ");
        AppLog.debug(TAG, logPrefix + urlStr);
        final int status = conn.getResponseCode();
        // Checked again after the blocking call because a cancel may have arrived while waiting.
        if (!requestId.equals(currentRequestId))
        {
          return null;
        }
        if (status == 404)
        {
          return null;
        }
        if (status != 200)
        {
          AppLog.debug(TAG,
              "HTTP " + status + " for: " + urlStr);
          if (attempt < maxRetries)
          {
            try
            {
              Thread.sleep(retryDelayMs);
            }
            catch (InterruptedException ie)
            {
              return null;
            }
            continue;
          }
          // A network error is flagged only when retries run out on a status other than 200 or
          // 404, or on an IOException; interruptions and cancels leave it unset.
          networkError = true;
          return null;
        }
        final StringBuilder sb = new StringBuilder();
        final BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), "UTF-8"));
        try
        {
          final char[] buf = new char[4096];
          int len;
          while ((len = reader.read(buf)) != -1)
          {
            // Checked for each chunk so a cancel in the middle of the body stops the read.
            if (!requestId.equals(currentRequestId))
            {
              return null;
            }
            sb.append(buf, 0, len);
          }
        }
        finally
        {
          reader.close();
        }
        return sb.toString();
      }
      catch (IOException e)
      {
        if (!requestId.equals(currentRequestId))
        {
          return null;
        }
        AppLog.debug(TAG,
            "IOException (attempt " + (attempt + 1)
                + "): " + e.getMessage());
        if (attempt >= maxRetries)
        {
          networkError = true;
          return null;
        }
        try
        {
          Thread.sleep(retryDelayMs);
        }
        catch (InterruptedException ie)
        {
          return null;
        }
      }
      finally
      {
        if (conn != null)
        {
          conn.disconnect();
          // Cleared only when it still refers to this connection, because cancel() may already
          // have set it to null.
          if (activeConnection == conn)
          {
            activeConnection = null;
          }
        }
      }
    }
    return null;
  }

  public final void saveCache()
  {
    try
    {
      final JSONObject root = new JSONObject();
      // The snapshot is built under the cache lock and written outside it. org.json drops null
      // values, so a null plain or synced text is stored as a missing key, and the loader reads
      // that back as null.
      synchronized (lyricCache)
      {
        for (Map.Entry entry : (Set<Map.Entry>) lyricCache.entrySet())
        {
          final JSONObject lyricEntry = new JSONObject();
          lyricEntry.put("plain", ((CachedLyrics) entry.getValue()).plainLyrics);
          lyricEntry.put("synced", ((CachedLyrics) entry.getValue()).syncedLyrics);
          lyricEntry.put("ts", ((CachedLyrics) entry.getValue()).timestamp);
          root.put((String) entry.getKey(), lyricEntry);
        }
      }
      // Overwrites the whole file on every save.
      final FileOutputStream fos = new FileOutputStream(cacheFile);
      try
      {
        fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
      }
      finally
      {
        fos.close();
      }
    }
    catch (Exception e)
    {
      AppLog.warn(TAG,
          "Failed to save lyric cache: "
              + e.getMessage());
    }
  }
}
