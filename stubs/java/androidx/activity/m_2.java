package androidx.activity;

/**
 * Stand-in for AndroidX's ComponentActivity report-fully-drawn executor (renamed m_2; not served
 * here): holds the next runnable to run (b).
 */
public final class m_2 {
    public Runnable b;
}
