package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.G_2;
import com.google.crypto.tink.shaded.protobuf.s_2;

/**
 * Stand-in for Tink's proto AesCmacKey (renamed keyproto.AesCmacKeyProto; not served here): version = 1,
 * key_value = 2, params = 3.
 */
public final class AesCmacKeyProto extends KeyProto {
    public static AesCmacKeyProto parseFrom(ByteString data, s_2 registry) throws G_2 {
        return read(new AesCmacKeyProto(), data.k(), 2, 3);
    }
}
