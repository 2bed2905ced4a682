package app.reflect;

/**
 * Stand-in for Kotlin's Reflection (renamed app.reflect.ReflectionSupport; not served here): the
 * factory without kotlin-reflect.
 */
public final class ReflectionSupport {
    public static final Object factory = new Object();

    private ReflectionSupport() {
    }
}
