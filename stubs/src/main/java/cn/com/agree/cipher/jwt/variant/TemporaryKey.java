/*
 * Stand-in for the third-party cipher library's cn.com.agree.cipher.jwt.variant.TemporaryKey (no
 * public artifact): an SM4 key as hex and the same key wrapped with an SM2 public key, as hex.
 */
package cn.com.agree.cipher.jwt.variant;

public class TemporaryKey {

    private final String symmetricKey;
    private final String encryptedSymmetricKey;

    public TemporaryKey(String symmetricKey, String encryptedSymmetricKey) {
        this.symmetricKey = symmetricKey;
        this.encryptedSymmetricKey = encryptedSymmetricKey;
    }

    public String getSymmetricKey() {
        return symmetricKey;
    }

    public String getEncryptedSymmetricKey() {
        return encryptedSymmetricKey;
    }
}
