package aead;

import keys.KeyParams;

/**
 * Stand-in for Tink's AesGcmParameters (renamed aead.AesGcmParams; not served here).
 */
public final class AesGcmParams extends KeyParams {
    public final int keySize;
    public final int ivSize;
    public final int tagSize;

    public AesGcmParams(int keySize, int ivSize, int tagSize, AesGcmVariant variant) {
        super(variant);
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.tagSize = tagSize;
    }
}
