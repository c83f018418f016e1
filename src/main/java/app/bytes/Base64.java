package app.bytes;

import app.sync.ByteStrings;

public abstract class Base64 {
    public static final byte[] BASE64_ALPHABET;

    static {
        // Touches ByteString so that its static state is initialized first
        ByteString empty = ByteString.EMPTY;
        // Standard alphabet: values 0 to 63 map to A–Z, a–z, 0–9, '+' and '/'.
        BASE64_ALPHABET = ByteStrings.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").data;
        ByteStrings.encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
