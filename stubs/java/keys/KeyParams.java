package keys;

/**
 * Stand-in for Tink's Parameters (not served here): a variant other than NO_PREFIX needs an id.
 */
public abstract class KeyParams {
    public final Object variant;

    protected KeyParams(Object variant) {
        this.variant = variant;
    }

    public boolean hasIdRequirement() {
        return !"NO_PREFIX".equals(String.valueOf(this.variant));
    }
}
