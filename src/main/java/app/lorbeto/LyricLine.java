/*
 * Immutable lyric line holding its text and start time in milliseconds, ordered by time so that
 * sorting yields playback order.
 */
package app.lorbeto;

public final class LyricLine implements Comparable<LyricLine> {
    public final long timeMs;
    public final String text;

    public LyricLine(String text, long timeMs) {
        this.timeMs = timeMs;
        this.text = text;
    }

    @Override
    public final int compareTo(LyricLine other) {
        return Long.compare(this.timeMs, other.timeMs);
    }
}
