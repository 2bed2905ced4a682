package com.google.crypto.tink.shaded.protobuf;

import java.io.IOException;

/**
 * Stand-in for Tink's shaded protobuf InvalidProtocolBufferException (renamed G_2; not served
 * here).
 */
public class G_2 extends IOException {
    public G_2(String message) {
        super(message);
    }
}
