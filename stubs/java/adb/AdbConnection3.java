package adb;

import java.security.GeneralSecurityException;

import keyproto.OutputPrefixTypeProto;
import serialization.ParserHandle;

/**
 * Stand-in for Tink's AesCmacProtoSerialization (renamed adb.AdbConnection3; not served here).
 */
public final class AdbConnection3 {
    public static final ParserHandle handle = new ParserHandle("type.googleapis.com/google.crypto.tink.AesCmacKey");

    private AdbConnection3() {
    }

    public static AdbPushTask.Variant toVariant(OutputPrefixTypeProto type) throws GeneralSecurityException {
        switch (type) {
            case TINK:
                return AdbPushTask.Variant.TINK;
            case CRUNCHY:
                return AdbPushTask.Variant.CRUNCHY;
            case LEGACY:
                return AdbPushTask.Variant.LEGACY;
            case RAW:
                return AdbPushTask.Variant.NO_PREFIX;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + type.getNumber());
        }
    }
}
