package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for AndroidX's LifecycleRegistry (not served here): keeps the last event and tells the
 * observers of each event handled.
 */
public final class LifecycleRegistry {
    public Lifecycle.Event lastEvent;
    public final List<Consumer<Lifecycle.Event>> observers = new ArrayList<>();

    public final void handleLifecycleEvent(Lifecycle.Event event) {
        this.lastEvent = event;
        for (Consumer<Lifecycle.Event> observer : new ArrayList<>(this.observers)) {
            observer.accept(event);
        }
    }
}
