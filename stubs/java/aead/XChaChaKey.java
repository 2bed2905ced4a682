package aead;

import java.security.GeneralSecurityException;

import E0.b_2;
import keys.KeyParams;
import keys.ParsedKey;

/**
 * Stand-in for Tink's XChaCha20Poly1305Key (renamed aead.XChaChaKey; not served here): a 32-byte key.
 */
public final class XChaChaKey extends ParsedKey {
    public XChaChaKey(KeyParams parameters, b_2 keyBytes, Integer idRequirement) throws GeneralSecurityException {
        super(parameters, keyBytes, idRequirement, 32);
    }

    public static XChaChaKey create(XChaChaVariant variant, b_2 keyBytes, Integer idRequirement) throws GeneralSecurityException {
        return new XChaChaKey(new KeyParams(variant) {
        }, keyBytes, idRequirement);
    }
}
