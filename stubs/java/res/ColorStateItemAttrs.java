package res;

/**
 * Stand-in for AndroidX's R.styleable.ColorStateListItem (renamed res.ColorStateItemAttrs; not
 * served here): color, alpha, lStar, then the app's alpha and lStar attrs (ids aapt can't pin).
 */
public final class ColorStateItemAttrs {
    public static final int[] ATTRS = {16843173, 16843551, 16844359, 2130968622, 2130969187};

    private ColorStateItemAttrs() {
    }
}
