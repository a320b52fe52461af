/*
 * Optional-message throwable; because it extends Throwable directly, a catch of Exception does not
 * catch it.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class PKCS7ParseException extends Throwable {
    public PKCS7ParseException() {
        super();
    }

    public PKCS7ParseException(String message) {
        super(message);
    }
}
