package androidx.lifecycle;

/**
 * Stand-in for AndroidX's ProcessLifecycleOwner (renamed D_2; not served here): a started count
 * (a), a resumed count (b), whether ON_PAUSE (c) and ON_STOP (d) were sent, the registry (f) and
 * the process-wide instance (i).
 */
public final class D_2 {
    public static final D_2 i = new D_2();
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry();
}
