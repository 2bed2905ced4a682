package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for AndroidX's LifecycleRegistry (not served here): keeps the last event and tells the
 * observers of each event handled (e).
 */
public final class LifecycleRegistry {
    public l_2 lastEvent;
    public final List<Consumer<l_2>> observers = new ArrayList<>();

    public final void e(l_2 event) {
        this.lastEvent = event;
        for (Consumer<l_2> observer : new ArrayList<>(this.observers)) {
            observer.accept(event);
        }
    }
}
