package drawablestate;

import android.content.res.ColorStateList;

/**
 * Stand-in for AndroidX's tint state of a wrapped drawable (renamed drawablestate.TintState; not
 * served here).
 */
public class TintState {
    public ColorStateList tintList;
    public int[] stateSet = new int[0];
}
