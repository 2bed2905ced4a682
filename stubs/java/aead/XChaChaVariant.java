package aead;

/**
 * Stand-in for Tink's XChaCha Parameters.Variant (renamed aead.XChaChaVariant; not served here).
 */
public enum XChaChaVariant {
    TINK, CRUNCHY, NO_PREFIX
}
