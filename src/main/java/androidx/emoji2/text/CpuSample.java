package androidx.emoji2.text;

/**
 * One /proc/stat CPU sample: the total and the idle jiffies.
 */
public final class CpuSample {
    public final long total;
    public final long idle;

    public CpuSample(long total, long idle) {
        this.total = total;
        this.idle = idle;
    }
}
