package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto ChaCha20Poly1305Key (renamed keyproto.ChaChaKeyProto; not served here): version = 1,
 * key_value = 2.
 */
public final class ChaChaKeyProto extends KeyProto {
    public static ChaChaKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new ChaChaKeyProto(), data.toByteArray(), 2, 0);
    }
}
