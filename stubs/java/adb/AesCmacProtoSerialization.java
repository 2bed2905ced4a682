/*
 * Maps proto output-prefix types to AES-CMAC variants as Tink does; Tink keeps toVariant private.
 */
package adb;

import java.security.GeneralSecurityException;

import keyproto.OutputPrefixTypeProto;
import serialization.ParserHandle;

/**
 * Stand-in for Tink's AesCmacProtoSerialization.
 */
public final class AesCmacProtoSerialization {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.AesCmacKey");

    private AesCmacProtoSerialization() {
    }

    public static AesCmacParameters.Variant toVariant(OutputPrefixTypeProto type) throws GeneralSecurityException {
        switch (type) {
            case TINK:
                return AesCmacParameters.Variant.TINK;
            case CRUNCHY:
                return AesCmacParameters.Variant.CRUNCHY;
            case LEGACY:
                return AesCmacParameters.Variant.LEGACY;
            case RAW:
                return AesCmacParameters.Variant.NO_PREFIX;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + type.getNumber());
        }
    }
}
