package serialization;

/**
 * Stand-in for Tink's Serialization (renamed serialization.SerializedData; not served here).
 */
public interface SerializedData {
}
