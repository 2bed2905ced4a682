package E0;

import keys.SecretAccess;

/**
 * Stand-in for Tink's SecretBytes (renamed E0.b_2; not served here).
 */
public final class b_2 {
    public final byte[] bytes;

    private b_2(byte[] bytes) {
        this.bytes = bytes;
    }

    /** SecretBytes.copyFrom */
    public static b_2 b(byte[] value, SecretAccess access) {
        if (access == null) {
            throw new NullPointerException("SecretKeyAccess required");
        }
        return new b_2(value.clone());
    }

    public byte[] toByteArray(SecretAccess access) {
        if (access == null) {
            throw new NullPointerException("SecretKeyAccess required");
        }
        return this.bytes.clone();
    }

    public int size() {
        return this.bytes.length;
    }
}
