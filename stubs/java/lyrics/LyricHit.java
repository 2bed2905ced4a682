package lyrics;

import java.security.GeneralSecurityException;

import aead.AesGcmSivParams;
import aead.AesGcmSivVariant;

/**
 * Stand-in for Tink's AesGcmSivParameters.Builder (renamed lyrics.LyricHit; not served here).
 */
public final class LyricHit {
    /**
     * Unlike Tink's setKeySizeBytes, no check limits this to 16 or 32.
     */
    public Integer keySize;
    public AesGcmSivVariant variant = AesGcmSivVariant.NO_PREFIX;

    public AesGcmSivParams build() throws GeneralSecurityException {
        if (this.keySize == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (this.variant == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
        return new AesGcmSivParams(this.keySize, this.variant);
    }
}
