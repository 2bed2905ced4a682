package androidx.activity;

import android.window.BackEvent;

/**
 * Thin wrappers over the BackEvent constructor and getters. BackEvent exists only from API 34, so
 * callers must check the platform level first.
 */
public final class a_2 {
    public static final a_2 a = new a_2();

    public final BackEvent a(float f, float f2, float f3, int i) {
        return new BackEvent(f, f2, f3, i);
    }

    public final float b(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        return backEvent.getTouchY();
    }
}
