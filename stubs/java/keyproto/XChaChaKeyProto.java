package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.G_2;
import com.google.crypto.tink.shaded.protobuf.s_2;

/**
 * Stand-in for Tink's proto XChaCha20Poly1305Key (renamed keyproto.XChaChaKeyProto; not served here): version = 1,
 * key_value = 3.
 */
public final class XChaChaKeyProto extends KeyProto {
    public static XChaChaKeyProto parseFrom(ByteString data, s_2 registry) throws G_2 {
        return read(new XChaChaKeyProto(), data.k(), 3, 0);
    }
}
