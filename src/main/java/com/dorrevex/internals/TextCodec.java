/*
 * Converts text to and from its UTF-8 Base64 form without line breaks; null passes through
 * unchanged in both directions.
 */
package com.dorrevex.internals;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Wire form of text payloads and custom data: UTF-8, then Base64.
 */
public final class TextCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private TextCodec() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    /** A value that is not valid wire text comes back as it is. */
    public static String decode(String wire) {
        if (wire == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding, and such
            // input is returned unchanged; valid Base64 that is not UTF-8 decodes to replacement
            // characters instead.
            return new String(Base64.decode(wire, Base64.NO_WRAP), UTF8);
        } catch (IllegalArgumentException e) {
            return wire;
        }
    }
}
