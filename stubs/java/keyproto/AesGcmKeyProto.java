package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.G_2;
import com.google.crypto.tink.shaded.protobuf.s_2;

/**
 * Stand-in for Tink's proto AesGcmKey (renamed keyproto.AesGcmKeyProto; not served here): version = 1,
 * key_value = 3.
 */
public final class AesGcmKeyProto extends KeyProto {
    public static AesGcmKeyProto parseFrom(ByteString data, s_2 registry) throws G_2 {
        return read(new AesGcmKeyProto(), data.k(), 3, 0);
    }
}
