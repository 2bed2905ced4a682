package androidx.lifecycle;

/**
 * Stand-in for AndroidX's ProcessLifecycleOwner (lifecycle-process, not served here): the started
 * and resumed counts, whether ON_PAUSE and ON_STOP were sent, and the registry.
 */
public final class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
