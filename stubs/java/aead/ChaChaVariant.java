package aead;

/**
 * Stand-in for Tink's ChaCha Parameters.Variant (renamed aead.ChaChaVariant; not served here).
 */
public enum ChaChaVariant {
    TINK, CRUNCHY, NO_PREFIX
}
