package adb;

import keys.KeyParams;

/**
 * Stand-in for Tink's AesCmacParameters (renamed adb.AdbPushTask; not served here).
 */
public final class AdbPushTask extends KeyParams {
    public enum Variant {
        TINK, CRUNCHY, LEGACY, NO_PREFIX
    }

    public final int keySize;
    public final int tagSize;

    public AdbPushTask(int keySize, int tagSize, Variant variant) {
        super(variant);
        this.keySize = keySize;
        this.tagSize = tagSize;
    }
}
