/*
 * Stand-in for com.wireguard.android:tunnel, which no registry here serves: a WireGuard key,
 * 32 bytes, written as standard base64.
 */
package com.wireguard.crypto;

import java.util.Base64;

public final class Key {
    public static final int LENGTH = 32;
    private final byte[] bytes;

    Key(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** @throws IllegalArgumentException when the text is not base64 of 32 bytes */
    public static Key fromBase64(String text) {
        byte[] bytes = Base64.getDecoder().decode(text.trim());
        if (bytes.length != LENGTH) throw new IllegalArgumentException("key is not 32 bytes");
        return new Key(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
