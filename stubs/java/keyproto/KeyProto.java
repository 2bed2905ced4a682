package keyproto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the shared shape of Tink's key protos (not served here): a version (field 1), the
 * key bytes and an optional params message with one size field (field 1 inside), read from the
 * protobuf wire format.
 */
public class KeyProto {
    public int version;
    public ByteString keyValue = ByteString.EMPTY;
    public final Params params = new Params();

    public int getVersion() {
        return this.version;
    }

    public ByteString getKeyValue() {
        return this.keyValue;
    }

    public Params getParams() {
        return this.params;
    }

    /** The params message: iv_size or tag_size, as the key type has it. */
    public static final class Params {
        public int size;

        public int getIvSize() {
            return this.size;
        }

        public int getTagSize() {
            return this.size;
        }
    }

    public static <T extends KeyProto> T read(T proto, byte[] data, int keyField, int paramsField) throws InvalidProtocolBufferException {
        Reader reader = new Reader(data, 0, data.length);
        while (reader.more()) {
            // A tag of 0 is read here and then skipped as a varint field, while protobuf's parser
            // rejects field number 0 as an invalid tag.
            int tag = (int) reader.varint();
            int field = tag >>> 3;
            int wire = tag & 7;
            if (field == 1 && wire == 0) {
                proto.version = (int) reader.varint();
            } else if (field == keyField && wire == 2) {
                proto.keyValue = ByteString.copyFrom(reader.bytes());
            } else if (field == paramsField && wire == 2) {
                byte[] sub = reader.bytes();
                Reader inner = new Reader(sub, 0, sub.length);
                while (inner.more()) {
                    int innerTag = (int) inner.varint();
                    if (innerTag >>> 3 == 1 && (innerTag & 7) == 0) {
                        proto.params.size = (int) inner.varint();
                    } else {
                        inner.skip(innerTag & 7);
                    }
                }
            } else {
                // Group wire types 3 and 4 make skip throw in this stub, whereas protobuf's parser
                // skips a whole start-group field; unknown fields are also dropped here rather
                // than kept with the message.
                reader.skip(wire);
            }
        }
        return proto;
    }

    /** Writes version, params and key bytes in the wire format (for the key data the app holds). */
    public static byte[] write(int version, int paramsField, int paramSize, int keyField, byte[] key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, 1 << 3);
        writeVarint(out, version);
        if (paramsField > 0) {
            ByteArrayOutputStream sub = new ByteArrayOutputStream();
            writeVarint(sub, 1 << 3);
            writeVarint(sub, paramSize);
            writeVarint(out, paramsField << 3 | 2);
            writeVarint(out, sub.size());
            out.write(sub.toByteArray(), 0, sub.size());
        }
        writeVarint(out, keyField << 3 | 2);
        writeVarint(out, key.length);
        out.write(key, 0, key.length);
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    static final class Reader {
        final byte[] data;
        int pos;
        final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        boolean more() {
            return this.pos < this.end;
        }

        long varint() throws InvalidProtocolBufferException {
            long result = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (this.pos >= this.end) {
                    throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly");
                }
                byte b = this.data[this.pos++];
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return result;
                }
            }
            throw new InvalidProtocolBufferException("CodedInputStream encountered a malformed varint.");
        }

        byte[] bytes() throws InvalidProtocolBufferException {
            int length = (int) varint();
            if (length < 0 || this.pos + length > this.end) {
                throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly");
            }
            byte[] out = new byte[length];
            System.arraycopy(this.data, this.pos, out, 0, length);
            this.pos += length;
            return out;
        }

        void skip(int wire) throws InvalidProtocolBufferException {
            switch (wire) {
                case 0 -> varint();
                case 1 -> advance(8);
                case 2 -> bytes();
                case 5 -> advance(4);
                default -> throw new InvalidProtocolBufferException("Protocol message tag had invalid wire type.");
            }
        }

        void advance(int n) throws InvalidProtocolBufferException {
            if (this.pos + n > this.end) {
                throw new InvalidProtocolBufferException("While parsing a protocol message, the input ended unexpectedly");
            }
            this.pos += n;
        }
    }
}
