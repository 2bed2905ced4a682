package adb;

import keys.KeyParams;

/**
 * Stand-in for Tink's AesCmacParameters.
 */
public final class AesCmacParameters extends KeyParams {
    public enum Variant {
        TINK, CRUNCHY, LEGACY, NO_PREFIX
    }

    public final int keySize;
    public final int tagSize;

    /**
     * No size checks here; Tink's builder rejects invalid key and tag sizes.
     */
    public AesCmacParameters(int keySize, int tagSize, Variant variant) {
        super(variant);
        this.keySize = keySize;
        this.tagSize = tagSize;
    }
}
