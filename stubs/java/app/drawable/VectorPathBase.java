package app.drawable;

/**
 * Stand-in for AndroidX's VectorDrawableCompat.VObject (renamed app.drawable.VectorPathBase; not
 * served here).
 */
public abstract class VectorPathBase {
    public boolean isStateful() {
        return false;
    }

    public boolean onStateChanged(int[] stateSet) {
        return false;
    }
}
