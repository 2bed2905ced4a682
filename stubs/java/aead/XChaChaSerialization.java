package aead;

import serialization.ParserHandle;

/**
 * Stand-in for Tink's XChaCha20Poly1305KeyProtoSerialization (renamed aead.XChaChaSerialization; not served here).
 */
public final class XChaChaSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key");

    private XChaChaSerialization() {
    }
}
