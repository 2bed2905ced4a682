package serialization;

import com.google.crypto.tink.shaded.protobuf.ByteString;

import keyproto.OutputPrefixTypeProto;

/**
 * Stand-in for Tink's ProtoKeySerialization (renamed serialization.ProtoKeyData; not served here).
 */
public final class ProtoKeyData implements SerializedData {
    public final String typeUrl;
    public final ByteString value;
    public final OutputPrefixTypeProto outputPrefixType;
    public final Integer idRequirement;

    /**
     * No check, unlike Tink's create, that only RAW keys lack an id.
     */
    public ProtoKeyData(String typeUrl, ByteString value, OutputPrefixTypeProto outputPrefixType, Integer idRequirement) {
        this.typeUrl = typeUrl;
        this.value = value;
        this.outputPrefixType = outputPrefixType;
        this.idRequirement = idRequirement;
    }
}
