package app.reflect;

/**
 * Stand-in for Kotlin's ClassBasedDeclarationContainer (renamed app.reflect.AdbTaskRunner; not
 * served here).
 */
public interface AdbTaskRunner {
    Class getJClass();
}
