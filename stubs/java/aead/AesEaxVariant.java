package aead;

/**
 * Stand-in for Tink's AesEax Parameters.Variant (renamed aead.AesEaxVariant; not served here).
 */
public enum AesEaxVariant {
    TINK, CRUNCHY, NO_PREFIX
}
