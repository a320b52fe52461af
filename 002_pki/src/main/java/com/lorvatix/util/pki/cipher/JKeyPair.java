/*
 * Pairs the public and private JKey returned by Session key-pair generation; both are kept exactly
 * as passed to the constructor and have no setters.
 */
package com.lorvatix.util.pki.cipher;

public class JKeyPair {
    private JKey publicKey;
    private JKey privateKey;

    public JKeyPair(JKey publicKey, JKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public JKey getPublicKey() {
        return publicKey;
    }

    public JKey getPrivateKey() {
        return privateKey;
    }
}
