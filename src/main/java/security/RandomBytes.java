/*
 * Fills a new byte array of the requested length using a SecureRandom taken from the shared
 * randomPool.
 */
package security;

import util.ObjectPool;

import java.security.SecureRandom;

public abstract class RandomBytes {
    // Supplies the SecureRandom instance used for random bytes
    public static final ObjectPool randomPool = new ObjectPool(5);

    public static byte[] randomBytes(int length) {
        // A negative length throws NegativeArraySizeException before the pool is used.
        var buffer = new byte[length];
        var random = (SecureRandom) randomPool.get();
        random.nextBytes(buffer);
        return buffer;
    }
}
