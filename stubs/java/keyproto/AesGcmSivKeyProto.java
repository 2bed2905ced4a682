package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto AesGcmSivKey (renamed keyproto.AesGcmSivKeyProto; not served here): version = 1,
 * key_value = 3.
 */
public final class AesGcmSivKeyProto extends KeyProto {
    public static AesGcmSivKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new AesGcmSivKeyProto(), data.toByteArray(), 3, 0);
    }
}
