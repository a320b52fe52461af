/*
 * Supplies a fixed default salt and 2048 iterations for password-based key derivation; with no
 * setters, every instance carries these same values.
 */
package com.lorvatix.util.pki.cipher.param;

/**
 * PBE 参数：盐和迭代次数，无参构造时取默认值。
 */
public class PBEParam {
    private byte[] salt = new byte[] {(byte) 0x7d, (byte) 0x60, (byte) 0x43, (byte) 0x5f,
            (byte) 0x02, (byte) 0xe9, (byte) 0xe0, (byte) 0xae};
    private int iterations = 2048;

    public PBEParam() {
    }

    public byte[] getSalt() {
        return salt;
    }

    public int getIterations() {
        return iterations;
    }
}
