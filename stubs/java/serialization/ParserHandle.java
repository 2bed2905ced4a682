package serialization;

/**
 * Stand-in for Tink's KeyParser handle (renamed serialization.ParserHandle; not served here): the
 * type URL a parser is registered for.
 */
public final class ParserHandle {
    public final String typeUrl;

    public ParserHandle(String typeUrl) {
        this.typeUrl = typeUrl;
    }
}
