package aead;

import java.security.GeneralSecurityException;

import E0.SecretBytes;
import keys.KeyParams;
import keys.ParsedKey;

/**
 * Stand-in for Tink's ChaCha20Poly1305Key (renamed aead.ChaChaKey; not served here): a 32-byte key.
 */
public final class ChaChaKey extends ParsedKey {
    public ChaChaKey(KeyParams parameters, SecretBytes keyBytes, Integer idRequirement) throws GeneralSecurityException {
        super(parameters, keyBytes, idRequirement, 32);
    }

    public static ChaChaKey create(ChaChaVariant variant, SecretBytes keyBytes, Integer idRequirement) throws GeneralSecurityException {
        // Wraps the variant in an anonymous KeyParams, unlike Tink, which builds
        // ChaCha20Poly1305Parameters.
        return new ChaChaKey(new KeyParams(variant) {
        }, keyBytes, idRequirement);
    }
}
