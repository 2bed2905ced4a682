package app.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Tink's MonitoringAnnotations (renamed app.model.AdbTaskRunner; not served here).
 */
public final class AdbTaskRunner {
    public static final AdbTaskRunner EMPTY = new AdbTaskRunner(new HashMap<>());
    public final Map<String, String> entries;

    /**
     * Copies the map and wraps it read-only; Tink's MonitoringAnnotations has no public
     * constructor and is built through its builder instead.
     */
    public AdbTaskRunner(Map<String, String> entries) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AdbTaskRunner && ((AdbTaskRunner) obj).entries.equals(this.entries);
    }

    @Override
    public int hashCode() {
        return this.entries.hashCode();
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }
}
