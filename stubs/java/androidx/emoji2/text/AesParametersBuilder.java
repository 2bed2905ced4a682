package androidx.emoji2.text;

import java.security.GeneralSecurityException;

import aead.AesEaxParams;
import aead.AesEaxVariant;
import aead.AesGcmParams;
import aead.AesGcmVariant;

/**
 * Stand-in for Tink's AesEaxParameters.Builder (kind 9) and AesGcmParameters.Builder (kind 10),
 * merged under one name.
 */
public final class AesParametersBuilder {
    public final int kind;
    public Integer keySizeBytes;
    public Integer ivSizeBytes;
    public Integer tagSizeBytes;
    public Object variant;

    public AesParametersBuilder(int kind) {
        this.kind = kind;
    }

    private void check() throws GeneralSecurityException {
        if (this.keySizeBytes == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (this.ivSizeBytes == null) {
            throw new GeneralSecurityException("IV size is not set");
        }
        if (this.tagSizeBytes == null) {
            throw new GeneralSecurityException("Tag size is not set");
        }
        if (this.variant == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
    }

    /**
     * Tink's EAX builder accepts only 16 or 32-byte keys and 12 or 16-byte IVs; neither size is
     * checked here.
     */
    public AesEaxParams buildAesEax() throws GeneralSecurityException {
        check();
        if (this.tagSizeBytes < 0 || this.tagSizeBytes > 16) {
            throw new GeneralSecurityException("Invalid tag size in bytes " + this.tagSizeBytes + "; value must be at most 16 bytes");
        }
        return new AesEaxParams(this.keySizeBytes, this.ivSizeBytes, this.tagSizeBytes, (AesEaxVariant) this.variant);
    }

    /**
     * Key and IV sizes pass unchecked here, while Tink accepts only 16, 24 or 32-byte AES-GCM
     * keys.
     */
    public AesGcmParams buildAesGcm() throws GeneralSecurityException {
        check();
        if (this.tagSizeBytes < 12 || this.tagSizeBytes > 16) {
            throw new GeneralSecurityException("Invalid tag size in bytes " + this.tagSizeBytes + "; value must be between 12 and 16 bytes");
        }
        return new AesGcmParams(this.keySizeBytes, this.ivSizeBytes, this.tagSizeBytes, (AesGcmVariant) this.variant);
    }
}
