package androidx.emoji2.text;

import java.security.GeneralSecurityException;

import aead.AesEaxParams;
import aead.AesEaxVariant;
import aead.AesGcmParams;
import aead.AesGcmVariant;

/**
 * Stand-in for Tink's AesEaxParameters.Builder (kind 9, g) and AesGcmParameters.Builder (kind 10,
 * h), merged as androidx.emoji2.text.p_2 (not served here): key size a, IV size b, tag size c,
 * variant d.
 */
public final class p_2 {
    public final int kind;
    public Integer a;
    public Integer b;
    public Integer c;
    public Object d;

    public p_2(int kind) {
        this.kind = kind;
    }

    private void check() throws GeneralSecurityException {
        if (this.a == null) {
            throw new GeneralSecurityException("Key size is not set");
        }
        if (this.b == null) {
            throw new GeneralSecurityException("IV size is not set");
        }
        if (this.c == null) {
            throw new GeneralSecurityException("Tag size is not set");
        }
        if (this.d == null) {
            throw new GeneralSecurityException("Variant is not set");
        }
    }

    public AesEaxParams g() throws GeneralSecurityException {
        check();
        if (this.c < 0 || this.c > 16) {
            throw new GeneralSecurityException("Invalid tag size in bytes " + this.c + "; value must be at most 16 bytes");
        }
        return new AesEaxParams(this.a, this.b, this.c, (AesEaxVariant) this.d);
    }

    public AesGcmParams h() throws GeneralSecurityException {
        check();
        if (this.c < 12 || this.c > 16) {
            throw new GeneralSecurityException("Invalid tag size in bytes " + this.c + "; value must be between 12 and 16 bytes");
        }
        return new AesGcmParams(this.a, this.b, this.c, (AesGcmVariant) this.d);
    }
}
