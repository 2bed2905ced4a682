package com.google.crypto.tink.shaded.protobuf;

import java.util.Arrays;

/**
 * Stand-in for Tink's shaded protobuf ByteString (not served here): immutable bytes; k() copies
 * them out.
 */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    public final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    public static ByteString copyFrom(byte[] bytes, int offset, int length) {
        // A range past the end is padded with zeros here, unlike protobuf, which throws
        // IndexOutOfBoundsException.
        return new ByteString(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public int size() {
        return this.bytes.length;
    }

    /** toByteArray */
    public byte[] toByteArray() {
        return this.bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(((ByteString) o).bytes, this.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
