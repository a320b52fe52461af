/*
 * Holds the encryption and MAC key-encrypting keys of a transport key, as returned by
 * Session.getTransKeyInfo; both stay null until set.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 传输密钥：加密密钥和 MAC 密钥。
 */
public class TransKey {
    private JKey kekEnc;
    private JKey kekMac;

    public TransKey() {
    }

    public JKey getKekEnc() {
        return kekEnc;
    }

    public void setKekEnc(JKey kekEnc) {
        this.kekEnc = kekEnc;
    }

    public JKey getKekMac() {
        return kekMac;
    }

    public void setKekMac(JKey kekMac) {
        this.kekMac = kekMac;
    }
}
