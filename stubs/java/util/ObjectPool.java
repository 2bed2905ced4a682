package util;

import java.security.SecureRandom;

/**
 * Stand-in for renamed library thread-locals (util.ObjectPool; not served here): kind 5 holds
 * each thread's SecureRandom.
 */
public final class ObjectPool extends ThreadLocal<Object> {
    public final int kind;

    public ObjectPool(int kind) {
        this.kind = kind;
    }

    @Override
    protected Object initialValue() {
        switch (this.kind) {
            case 5:
                SecureRandom random = new SecureRandom();
                random.nextLong();
                return random;
            default:
                return null;
        }
    }
}
