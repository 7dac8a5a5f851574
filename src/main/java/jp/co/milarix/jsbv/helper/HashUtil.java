/*
 * Turns a string into its lowercase hex SHA-1 digest: the string is encoded as UTF-8 and hashed,
 * then each byte is written as two hex characters; checked failures surface as an unchecked
 * RuntimeException.
 */
package jp.co.milarix.jsbv.helper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    private static final char[] HEX_DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String sha1Hex(String str) {
        try {
            return toHex(sha1(str.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException | HashException e) {
            throw new RuntimeException("failed to get hash.", e);
        }
    }

    private static byte[] sha1(byte[] input) throws HashException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(input, 0, input.length);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new HashException(e);
        }
    }

    private static String toHex(byte[] data) {
        int j = 0;
        // SHA-1 yields 20 bytes at two characters each, so 40 fills the buffer exactly.
        char[] buf = new char[40];
        for (byte b : data) {
            // High nibble then low nibble, with the mask dropping sign bits; e.g. byte 0xAB (-85)
            // gives 'a' then 'b'.
            buf[j++] = HEX_DIGITS[(b >> 4) & 0xf];
            buf[j++] = HEX_DIGITS[b & 0xf];
        }
        return new String(buf);
    }

    public static class HashException extends Exception {

        public HashException(Throwable throwable) {
            super(throwable);
        }
    }
}
