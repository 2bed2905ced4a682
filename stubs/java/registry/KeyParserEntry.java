package registry;

/**
 * Stand-in for Tink's registry entry of a key parser (renamed registry.KeyParserEntry; not served
 * here).
 */
public interface KeyParserEntry {
}
