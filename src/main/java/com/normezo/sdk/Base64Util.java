/*
 * Converts bytes to standard Base64 text with '=' padding, and back again. Decoding keeps a
 * running bit buffer instead of working in fixed groups of four characters.
 */
package com.normezo.sdk;

/**
 * The bundled Base64 codec for API level 7, which lacks android.util.Base64. Flag 2 (NO_WRAP) is
 * the only mode callers use, so lines are never wrapped.
 */
final class Base64Util {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64Util() {
    }

    static String encode(byte[] data, int flags) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into a 24-bit number, with missing bytes as zero; each
            // output character takes the next six bits from the top. Character j is written only
            // while i + j - 1 is still inside the data. So a single last byte gives two characters
            // and "==": 'M' (77) gives "TQ==".
            int n = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
            for (int j = 0; j < 4; j++) {
                sb.append(i + j - 1 < data.length ? ALPHABET.charAt(n >> (18 - 6 * j) & 63) : '=');
            }
        }
        return sb.toString();
    }

    static byte[] decode(byte[] data, int flags) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Padding, line breaks and any other character outside the alphabet are skipped. Each
            // full 8 bits in the buffer give one byte, and leftover bits are dropped: "TQ=="
            // yields 19 then 16, which is 12 bits, so one byte, 77.
            int v = ALPHABET.indexOf(b);
            if (v < 0) {
                continue;
            }
            buffer = buffer << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }
}
