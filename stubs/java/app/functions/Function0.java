package app.functions;

/**
 * Stand-in for Kotlin's kotlin.jvm.functions.Function0 (renamed; not served here).
 */
public interface Function0<R> {
    R invoke();
}
