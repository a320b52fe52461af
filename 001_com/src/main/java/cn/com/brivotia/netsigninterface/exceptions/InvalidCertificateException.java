/*
 * Checked exception with an optional message; both constructors just pass through to Exception.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class InvalidCertificateException extends Exception {
    public InvalidCertificateException() {
    }

    public InvalidCertificateException(String msg) {
        super(msg);
    }
}
