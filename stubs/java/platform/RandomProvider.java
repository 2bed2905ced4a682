package platform;

import java.util.Random;

/**
 * Stand-in for Kotlin's PlatformRandom base (renamed platform.RandomProvider; not served here).
 */
public abstract class RandomProvider {
    public abstract Random createRandom();

    public int nextInt(int bound) {
        return createRandom().nextInt(bound);
    }
}
