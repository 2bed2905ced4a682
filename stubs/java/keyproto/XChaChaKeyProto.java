package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

/**
 * Stand-in for Tink's proto XChaCha20Poly1305Key (renamed keyproto.XChaChaKeyProto; not served here): version = 1,
 * key_value = 3.
 */
public final class XChaChaKeyProto extends KeyProto {
    public static XChaChaKeyProto parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return read(new XChaChaKeyProto(), data.toByteArray(), 3, 0);
    }
}
