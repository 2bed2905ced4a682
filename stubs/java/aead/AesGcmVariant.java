package aead;

/**
 * Stand-in for Tink's AesGcm Parameters.Variant (renamed aead.AesGcmVariant; not served here).
 */
public enum AesGcmVariant {
    TINK, CRUNCHY, NO_PREFIX
}
