package keys;

/**
 * Stand-in for Tink's SecretKeyAccess (renamed keys.SecretAccess; not served here).
 */
public final class SecretAccess {
    public static final SecretAccess TOKEN = new SecretAccess();

    private SecretAccess() {
    }
}
