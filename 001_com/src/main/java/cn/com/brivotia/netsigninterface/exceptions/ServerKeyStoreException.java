/*
 * Checked exception thrown by ServerKeyStore getters other than getSignCert, and by the PKCS12
 * factory.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class ServerKeyStoreException extends Exception {
    public ServerKeyStoreException() {
        super();
    }
    public ServerKeyStoreException(String msg) {
        super(msg);
    }
}
