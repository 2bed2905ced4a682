/*
 * Computes a value once on the first getValue call and caches it. It uses double-checked locking
 * on a volatile field, with UninitializedValue as the not-yet-computed marker.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Lazy implements Serializable {
    public Function0 initializer;
    public volatile Object value = UninitializedValue.INSTANCE;

    public final Object lock = this;

    public Lazy(Function0 initializer) {
        this.initializer = initializer;
    }

    public final Object getValue() {
        Function0 function0;
        Object obj = this.value;
        UninitializedValue uninitializedValue = UninitializedValue.INSTANCE;
        if (obj != uninitializedValue) {
            return obj;
        }
        synchronized (this.lock) {
            obj = this.value;
            if (obj == uninitializedValue) {
                function0 = this.initializer;
                Intrinsics.checkNotNull(function0);
                // If invoke throws, the value stays unset and the initializer is kept, so the next
                // call retries.
                obj = function0.invoke();
                this.value = obj;
                // Dropped after success so objects it captured can be collected; later calls
                // return at the first check.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        Object value = this.value;
        UninitializedValue uninitializedValue = UninitializedValue.INSTANCE;
        // Reads the cached value without forcing initialization.
        return value != uninitializedValue ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
