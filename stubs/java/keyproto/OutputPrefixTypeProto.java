package keyproto;

/**
 * Stand-in for Tink's proto OutputPrefixType (renamed keyproto; not served here).
 */
public enum OutputPrefixTypeProto {
    UNKNOWN_PREFIX(0), TINK(1), LEGACY(2), RAW(3), CRUNCHY(4), UNRECOGNIZED(-1);

    public final int number;

    OutputPrefixTypeProto(int number) {
        this.number = number;
    }

    public int getNumber() {
        return this.number;
    }

    public static OutputPrefixTypeProto forNumber(int number) {
        for (OutputPrefixTypeProto type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        // Unknown numbers give UNRECOGNIZED here; protobuf's generated forNumber returns null.
        return UNRECOGNIZED;
    }
}
