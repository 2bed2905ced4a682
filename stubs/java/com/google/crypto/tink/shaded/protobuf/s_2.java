package com.google.crypto.tink.shaded.protobuf;

/**
 * Stand-in for Tink's shaded protobuf ExtensionRegistryLite (renamed s_2; not served here): only
 * the empty registry (a) exists.
 */
public final class s_2 {
    public static final s_2 EMPTY = new s_2();

    private s_2() {
    }

    public static s_2 a() {
        return EMPTY;
    }
}
