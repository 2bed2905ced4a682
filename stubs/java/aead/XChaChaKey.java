package aead;

import java.security.GeneralSecurityException;

import E0.SecretBytes;
import keys.KeyParams;
import keys.ParsedKey;

/**
 * Stand-in for Tink's XChaCha20Poly1305Key (renamed aead.XChaChaKey; not served here): a 32-byte key.
 */
public final class XChaChaKey extends ParsedKey {
    public XChaChaKey(KeyParams parameters, SecretBytes keyBytes, Integer idRequirement) throws GeneralSecurityException {
        super(parameters, keyBytes, idRequirement, 32);
    }

    public static XChaChaKey create(XChaChaVariant variant, SecretBytes keyBytes, Integer idRequirement) throws GeneralSecurityException {
        return new XChaChaKey(new KeyParams(variant) {
        }, keyBytes, idRequirement);
    }
}
