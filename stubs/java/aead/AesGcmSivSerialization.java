package aead;

import serialization.ParserHandle;

/**
 * Stand-in for Tink's AesGcmSivKeyProtoSerialization (renamed aead.AesGcmSivSerialization; not served here).
 */
public final class AesGcmSivSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.AesGcmSivKey");

    private AesGcmSivSerialization() {
    }
}
