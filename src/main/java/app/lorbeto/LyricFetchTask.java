/*
 * Looks up lyrics for one track through the lrclib API in up to four tiers, then caches the
 * outcome and delivers it through the shared LyricFetcher. Each tier runs only while the task's
 * request id still equals the fetcher's currentRequestId, so after a cancel or a newer request the
 * later tiers, the parsing and the callbacks fall through. Network access, scoring and the cache
 * are in LyricFetcher. This class sets the tier order and decides what counts as a hit, then posts
 * either a DispatchTask with the lyrics or a miss to the handler's thread.
 */
package app.lorbeto;

import android.os.Handler;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.lyric.LyricRequest;
import app.picker.AppClickListener;
import cn.velmetra.managers.DispatchTask;

public final class LyricFetchTask implements Runnable
{
  public final LyricFetcher fetcher;
  public final String requestId;
  public final String artist;
  public final String track;
  public final String album;
  public final long durationMs;
  public final Handler handler;
  public final AppClickListener callback;

  public LyricFetchTask(final LyricFetcher lyricFetcher, final String requestId,
      final String artist, final String track, final String album,
      final long durationMs, final Handler handler,
      final AppClickListener callback)
  {
    this.fetcher = lyricFetcher;
    this.requestId = requestId;
    this.artist = artist;
    this.track = track;
    this.album = album;
    this.durationMs = durationMs;
    this.handler = handler;
    this.callback = callback;
  }

  /** Reports a miss to the waiting request on the handler's thread. */
  public final void reportMiss(final String reason)
  {
    // Only a callback whose listener is a LyricRequest gets the miss; with no handler, a null
    // callback or any other listener type, nothing is reported.
    final Object request = callback != null ? callback.listener : null;
    if (handler != null && request instanceof LyricRequest)
    {
      handler.post(() -> ((LyricRequest) request).onMiss(reason));
    }
  }

  @Override
  public final void run()
  {
    final LyricFetcher lyricFetcher = fetcher;
    final String fetchRequestId = requestId;
    final String fetchArtist = artist;
    final String fetchTrack = track;
    final String fetchAlbum = album;
    final long fetchDurationMs = durationMs;
    final Handler fetchHandler = handler;
    final AppClickListener fetchCallback = callback;

    // A task queued before a cancel or a newer request does no network work at all.
    if (!fetchRequestId.equals(lyricFetcher.currentRequestId))
    {
      AppLog.debug(LyricFetcher.TAG,
          "Skip stale fetch: " + fetchRequestId);
      return;
    }
    // Reset on each run because fetchWithRetry only ever sets it to true; the final branch reads
    // it to choose between caching a negative result and leaving the track uncached.
    lyricFetcher.networkError = false;
    String result = null;

    // Tier 1: exact match via /api/get (requires artist)
    if (!TextUtils.isEmpty(fetchArtist))
    {
      try
      {
        final StringBuilder urlBuilder = new StringBuilder(
            "https://lrclib.net/api/get?artist_name=")
            .append(URLEncoder.encode(fetchArtist, "UTF-8"))
            .append("&track_name=")
            .append(URLEncoder.encode(fetchTrack, "UTF-8"));
        // Duration is sent in whole seconds, truncated, so 215900 ms becomes 215.
        if (fetchDurationMs > 0L)
        {
          urlBuilder.append("&duration=").append(fetchDurationMs / 1000L);
        }
        final String body = lyricFetcher.fetchWithRetry(urlBuilder.toString(), fetchRequestId);
        if (body != null)
        {
          final JSONObject json = new JSONObject(body);
          final String synced = json.isNull("syncedLyrics") ? "" : json.optString("syncedLyrics", "");
          // An exact match that has only plain lyrics is not accepted, so the search tiers still
          // get a chance to find synced lyrics.
          if (!synced.isEmpty())
          {
            result = body;
          }
        }
      }
      catch (Exception e)
      {
        // A cancel disconnects the live connection, and that shows up here as an exception; the id
        // check keeps it from being logged as a failure.
        if (!fetchRequestId.equals(lyricFetcher.currentRequestId))
        {
          AppLog.debug(LyricFetcher.TAG,
              "Get cancelled: " + fetchRequestId);
        }
        else
        {
          AppLog.warn(LyricFetcher.TAG,
              "Get failed for " + fetchRequestId + ": " + e.getMessage());
        }
      }
    }

    // Tier 2: search with artist (fuzzy match, no duration needed)
    if (result == null && fetchRequestId.equals(lyricFetcher.currentRequestId)
        && !TextUtils.isEmpty(fetchArtist))
    {
      AppLog.debug(LyricFetcher.TAG,
          "Exact match failed, trying search for: " + fetchRequestId);
      result = lyricFetcher.search(fetchArtist, fetchTrack, fetchAlbum,
          fetchDurationMs, fetchRequestId);
    }

    // Tier 3: search without artist (title-only)
    if (result == null && fetchRequestId.equals(lyricFetcher.currentRequestId))
    {
      AppLog.debug(LyricFetcher.TAG,
          "Search with artist failed, trying title-only for: " + fetchRequestId);
      result = lyricFetcher.search(null, fetchTrack, null,
          fetchDurationMs, fetchRequestId);
    }

    // Tier 4: search with stripped title (parenthetical parts removed)
    if (result == null && fetchRequestId.equals(lyricFetcher.currentRequestId))
    {
      // Removes every part enclosed in ASCII or fullwidth parentheses, so "Song (Live Version)"
      // becomes "Song". The tier runs only when stripping changed the title and left some text.
      final String baseTrack = fetchTrack == null ? fetchTrack
          : fetchTrack.replaceAll("[\\(（][^\\)）]*[\\)）]", "").trim();
      if (baseTrack != null && !baseTrack.isEmpty() && !baseTrack.equals(fetchTrack))
      {
        AppLog.debug(LyricFetcher.TAG,
            "Trying stripped title: " + baseTrack);
        result = lyricFetcher.search(null, baseTrack, null,
            fetchDurationMs, fetchRequestId);
      }
    }

    // Parse result and cache + callback
    if (result != null && fetchRequestId.equals(lyricFetcher.currentRequestId))
    {
      try
      {
        final JSONObject root = new JSONObject(result);
        String plain = root.isNull("plainLyrics") ? null
            : root.optString("plainLyrics", null);
        String synced = root.isNull("syncedLyrics") ? null
            : root.optString("syncedLyrics", null);

        if (plain != null && !plain.isEmpty())
        {
          plain = lyricFetcher.transliterator.transliterate(plain);
        }
        if (synced != null && !synced.isEmpty())
        {
          // Strips inline tags of the form <mm:ss.xx> or <mm:ss.xxx> before transliteration.
          synced = synced.replaceAll("<\\d{2}:\\d{2}\\.\\d{2,3}>", "");
          synced = lyricFetcher.transliterator.transliterate(synced);
        }

        // Only synced text counts as content, so a result with plain lyrics alone is still cached
        // but reported as a miss.
        final boolean hasContent = synced != null && !synced.isEmpty();
        lyricFetcher.cacheLyrics(fetchRequestId, plain, synced);

        if (!hasContent)
        {
          AppLog.debug(LyricFetcher.TAG,
              "No lyric content for: " + fetchRequestId);
          reportMiss("lrclib lyric empty");
        }
        else if (fetchRequestId.equals(lyricFetcher.currentRequestId))
        {
          if (fetchHandler != null)
          {
            fetchHandler.post(new DispatchTask(fetchCallback,
                fetchArtist, fetchTrack, plain, synced, 5));
          }
          AppLog.info(LyricFetcher.TAG,
              "Lyric fetched for: " + fetchRequestId
                  + ", plainLen=" + (plain != null ? plain.length() : 0)
                  + ", syncedLen=" + (synced != null ? synced.length() : 0));
        }
      }
      catch (Exception e)
      {
        // A malformed body is neither cached nor delivered, and the waiting request just gets a
        // miss.
        AppLog.warn(LyricFetcher.TAG,
            "Lyric parse failed for " + fetchRequestId + ": " + e.getMessage());
        reportMiss("lrclib parse failed");
      }
    }
    else
    {
      // A failed lookup is cached as an empty entry only when no network error occurred, so a
      // passing outage does not mark the track as having no lyrics.
      if (result == null && fetchRequestId.equals(lyricFetcher.currentRequestId)
          && !lyricFetcher.networkError)
      {
        lyricFetcher.cacheLyrics(fetchRequestId, null, null);
      }
      if (lyricFetcher.networkError)
      {
        AppLog.warn(LyricFetcher.TAG,
            "Fetch had network error, not caching: " + fetchRequestId);
      }
      // The resolver moves on to its next provider and then lets the same track be asked again.
      if (result == null && fetchRequestId.equals(lyricFetcher.currentRequestId))
      {
        reportMiss(lyricFetcher.networkError ? "lrclib network error" : "lrclib not found");
      }
    }
  }
}
