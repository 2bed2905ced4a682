package app.util;

/**
 * Stand-in for Kotlin's UNINITIALIZED_VALUE marker of lazy values (renamed; not served here).
 */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
