package aead;

/**
 * Stand-in for Tink's AesGcmSiv Parameters.Variant (renamed aead.AesGcmSivVariant; not served here).
 */
public enum AesGcmSivVariant {
    TINK, CRUNCHY, NO_PREFIX
}
