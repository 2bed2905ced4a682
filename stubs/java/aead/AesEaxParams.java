package aead;

import keys.KeyParams;

/**
 * Stand-in for Tink's AesEaxParameters (renamed aead.AesEaxParams; not served here).
 */
public final class AesEaxParams extends KeyParams {
    public final int keySize;
    public final int ivSize;
    public final int tagSize;

    public AesEaxParams(int keySize, int ivSize, int tagSize, AesEaxVariant variant) {
        super(variant);
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.tagSize = tagSize;
    }
}
