package com.calbevo.lib.image.urlimage;

import java.nio.charset.Charset;

/**
 * String helpers for the disk caches' keys.
 */
public final class Strings {
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    private Strings() {
    }

    /**
     * Two hex digits per byte, high nibble first: {0x0f, 0xa0} gives "0fa0", or "0FA0" with
     * upperCase.
     */
    public static String bytesToHexString(byte[] bytes, boolean upperCase) {
        final char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
        final char[] buf = new char[bytes.length * 2];
        int c = 0;
        for (byte b : bytes) {
            buf[c++] = digits[(b >> 4) & 0xf];
            buf[c++] = digits[b & 0xf];
        }
        return new String(buf);
    }

    public static byte[] getBytes(String s, Charset charset) {
        return s.getBytes(charset);
    }
}
