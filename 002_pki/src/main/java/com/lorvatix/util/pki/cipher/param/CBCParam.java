/*
 * Carries the CBC IV; EnvelopedHelper encrypts with it and also writes it into the content
 * algorithm.
 */
package com.lorvatix.util.pki.cipher.param;

public class CBCParam {
    private byte[] iv;

    public CBCParam() {
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
