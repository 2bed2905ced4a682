package app.common;

/** A lyric found in the local metadata: the text, a kind marker and the source label. */
public final class LyricHit {
    public final Object text;
    public final int kind;
    public final Object source;

    public LyricHit(Object text, int kind, Object source) {
        this.text = text;
        this.kind = kind;
        this.source = source;
    }
}
