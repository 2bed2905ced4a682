package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto AesEaxKey (renamed keyproto.AesEaxKeyProto; not served here): version = 1,
 * key_value = 3, params = 2.
 */
public final class AesEaxKeyProto extends KeyProto {
    public static AesEaxKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new AesEaxKeyProto(), data.toByteArray(), 3, 2);
    }
}
