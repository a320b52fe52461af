/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.utils.Util (no public artifact):
 * hex text to and from bytes, and the empty-string test.
 */
package cn.com.agree.cipher.utils;

public final class Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Util() {
    }

    public static String byteToHex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[b[i] & 0xf];
        }
        return new String(out);
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("not a hex string: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static byte[] hexToByte(String hex) {
        return hexStringToBytes(hex);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
