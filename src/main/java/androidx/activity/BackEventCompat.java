/*
 * Holds the touch position, progress and swipe edge of a platform back gesture, read once through
 * Api34Impl when the object is built.
 */
package androidx.activity;

import android.window.BackEvent;

public final class BackEventCompat {
    public final float progress;
    public final int swipeEdge;
    public final float touchX;
    public final float touchY;

    /**
     * All four fields are final and are set only here, so later changes to the BackEvent do not
     * reach this object.
     */
    public BackEventCompat(BackEvent backEvent) {
        this.touchX = Api34Impl.INSTANCE.touchX(backEvent);
        this.touchY = Api34Impl.INSTANCE.touchY(backEvent);
        this.progress = Api34Impl.INSTANCE.progress(backEvent);
        this.swipeEdge = Api34Impl.INSTANCE.swipeEdge(backEvent);
    }

    @Override
    public final String toString() {
        return "BackEventCompat{touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + "}";
    }
}
