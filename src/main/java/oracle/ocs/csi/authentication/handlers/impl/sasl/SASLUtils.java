package oracle.ocs.csi.authentication.handlers.impl.sasl;

import java.util.Base64;
import java.util.HexFormat;

public class SASLUtils {

    /**
     * @return the lowercase hex digits of b, no separators.
     */
    public static String toHexString(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    /**
     * @return the lowercase hex digits of b, left-padded with '0' to width digits.
     */
    public static String toHexString(byte[] b, int width) {
        return pad(toHexString(b), width);
    }

    public static String toHexString(int v, int width) {
        return pad(Integer.toHexString(v), width);
    }

    private static String pad(String hex, int width) {
        StringBuilder buf = new StringBuilder();
        for (int i = hex.length(); i < width; i++) {
            buf.append('0');
        }
        return buf.append(hex).toString();
    }

    public static int toInt(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * @return the bytes of the hex string (either case); null for null,
     *         odd-length or non-hex input.
     */
    public static byte[] toBytes(String hex) {
        try {
            return (hex != null) ? HexFormat.of().parseHex(hex) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] xorIpad(byte[] k) {
        return xor(k, (byte) 0x36);
    }

    public static byte[] xorOpad(byte[] k) {
        return xor(k, (byte) 0x5c);
    }

    /* A new 64-byte block: the key zero-padded, XOR pad. */
    private static byte[] xor(byte[] k, byte pad) {
        byte[] result = new byte[64];
        for (int i = 0; i < 64; i++) {
            result[i] = (byte) ((i < k.length ? k[i] : 0) ^ pad);
        }
        return result;
    }

    /**
     * @return true if s is non-empty, holds no '\0' and decodes as Base64
     *         (whitespace allowed).
     */
    public static boolean isEncoded(String s) {
        if (s == null || s.length() == 0 || s.indexOf('\0') >= 0) {
            return false;
        }
        try {
            Base64.getDecoder().decode(s.replaceAll("\\s", ""));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
