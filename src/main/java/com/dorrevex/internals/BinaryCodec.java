/*
 * Turns binary payloads into one-line Base64 (NO_WRAP) for sendBinary, and back again for deliver.
 */
package com.dorrevex.internals;

import android.util.Base64;

/**
 * Wire form of binary payloads: Base64.
 */
public final class BinaryCodec {

    private BinaryCodec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String wire) {
        return Base64.decode(wire, Base64.NO_WRAP);
    }
}
