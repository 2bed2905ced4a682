/*
 * Immutable pair of plain and synced lyric texts, stamped with the wall-clock time at which it was
 * built.
 */
package app.lorbeto;

public final class CachedLyrics
{
  public final long timestamp;
  public final String plainLyrics;
  public final String syncedLyrics;

  public CachedLyrics(final String plain, final String synced)
  {
    plainLyrics = plain;
    syncedLyrics = synced;
    timestamp = System.currentTimeMillis();
  }
}
