package app.ui;

/**
 * Holds the object a later task works on: the MainActivity for the notice fetch (kind 25), the
 * FlymeMediaBridge for the Flyme connector (kind 26). Also named Q_2 and SnapshotHolder.
 */
public final class ActivityHolder {
    public final int kind;
    public final Object target;

    public ActivityHolder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
