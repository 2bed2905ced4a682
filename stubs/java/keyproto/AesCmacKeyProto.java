package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto AesCmacKey (renamed keyproto.AesCmacKeyProto; not served here): version = 1,
 * key_value = 2, params = 3.
 */
public final class AesCmacKeyProto extends KeyProto {
    public static AesCmacKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new AesCmacKeyProto(), data.toByteArray(), 2, 3);
    }
}
