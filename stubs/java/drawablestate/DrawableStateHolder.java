package drawablestate;

/**
 * Stand-in for AndroidX's animated-drawable state holder (renamed drawablestate; not served here).
 */
public class DrawableStateHolder {
    public final TintState tintState;

    public DrawableStateHolder(TintState tintState) {
        this.tintState = tintState;
    }
}
