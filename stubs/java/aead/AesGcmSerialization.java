package aead;

import serialization.ParserHandle;

/**
 * Stand-in for Tink's AesGcmKeyProtoSerialization (renamed aead.AesGcmSerialization; not served here).
 */
public final class AesGcmSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.AesGcmKey");

    private AesGcmSerialization() {
    }
}
