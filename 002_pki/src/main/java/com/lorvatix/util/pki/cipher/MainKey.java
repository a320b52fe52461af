/*
 * Groups four JKey slots for a working master key set, as returned by Session.getMainKeyInfo;
 * every slot starts null and each setter fills one slot, so callers must check for null on slots
 * that were never set.
 */
package com.lorvatix.util.pki.cipher;

/**
 * 工作主密钥：应用密钥、加密密钥、KMU 密钥、MAC 密钥。
 */
public class MainKey {
    private JKey acKey;
    private JKey encKey;
    private JKey kmuKey;
    private JKey macKey;

    public MainKey() {
    }

    public JKey getAcKey() {
        return acKey;
    }

    public void setAcKey(JKey acKey) {
        this.acKey = acKey;
    }

    public JKey getEncKey() {
        return encKey;
    }

    public void setEncKey(JKey encKey) {
        this.encKey = encKey;
    }

    public JKey getKmuKey() {
        return kmuKey;
    }

    public void setKmuKey(JKey kmuKey) {
        this.kmuKey = kmuKey;
    }

    public JKey getMacKey() {
        return macKey;
    }

    public void setMacKey(JKey macKey) {
        this.macKey = macKey;
    }
}
