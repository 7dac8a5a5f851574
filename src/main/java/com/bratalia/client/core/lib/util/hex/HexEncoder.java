package com.bratalia.client.core.lib.util.hex;

public class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    // lower-case hex text, two digits per byte
    public static String encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
