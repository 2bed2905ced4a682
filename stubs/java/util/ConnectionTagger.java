package util;

/**
 * Stand-in for AndroidX's MathUtils (renamed util.ConnectionTagger; not served here).
 */
public final class ConnectionTagger {
    private ConnectionTagger() {
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
