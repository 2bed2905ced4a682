package E0;

import keys.SecretAccess;

/**
 * Stand-in for Tink's SecretBytes (not served here).
 */
public final class SecretBytes {
    /**
     * Public here; Tink's SecretBytes keeps its bytes private, readable only via toByteArray.
     */
    public final byte[] bytes;

    private SecretBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** SecretBytes.copyFrom */
    public static SecretBytes copyFrom(byte[] value, SecretAccess access) {
        if (access == null) {
            throw new NullPointerException("SecretKeyAccess required");
        }
        return new SecretBytes(value.clone());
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
