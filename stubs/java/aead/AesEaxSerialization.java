package aead;

import serialization.ParserHandle;

/**
 * Stand-in for Tink's AesEaxKeyProtoSerialization (renamed aead.AesEaxSerialization; not served here).
 */
public final class AesEaxSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.AesEaxKey");

    private AesEaxSerialization() {
    }
}
