/*
 * Runnable that calls FlymeMediaBridge.activateSource for its bridge. The int given to the
 * constructor is stored but does not change what runs.
 */
package app.media;

public final class SourceActivationTask implements Runnable {
    public final FlymeMediaBridge bridge;
    public final int id;

    public SourceActivationTask(FlymeMediaBridge bridge, int token) {
        this.id = token;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        int result = this.id;
        FlymeMediaBridge.activateSource(bridge);
    }
}
