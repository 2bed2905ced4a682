package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto AesGcmKey (renamed keyproto.AesGcmKeyProto; not served here): version = 1,
 * key_value = 3.
 */
public final class AesGcmKeyProto extends KeyProto {
    public static AesGcmKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new AesGcmKeyProto(), data.toByteArray(), 3, 0);
    }
}
