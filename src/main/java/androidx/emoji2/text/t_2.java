package androidx.emoji2.text;

/**
 * One /proc/stat CPU sample: a is the total jiffies, b the idle jiffies.
 */
public final class t_2 {
    public final long a;
    public final long b;

    public t_2(long total, long idle) {
        this.a = total;
        this.b = idle;
    }
}
