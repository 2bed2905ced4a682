package aead;

import serialization.ParserHandle;

/**
 * Stand-in for Tink's ChaCha20Poly1305KeyProtoSerialization (renamed aead.ChaChaSerialization; not served here).
 */
public final class ChaChaSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key");

    private ChaChaSerialization() {
    }
}
