package aead;

import keys.KeyParams;

/**
 * Stand-in for Tink's AesGcmSivParameters (renamed aead.AesGcmSivParams; not served here).
 */
public final class AesGcmSivParams extends KeyParams {
    public final int keySize;

    public AesGcmSivParams(int keySize, AesGcmSivVariant variant) {
        super(variant);
        this.keySize = keySize;
    }
}
