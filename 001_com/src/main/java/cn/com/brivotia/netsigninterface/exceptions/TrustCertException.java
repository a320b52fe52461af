/*
 * Checked exception with an optional message; its constructors simply delegate to Exception.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class TrustCertException extends Exception {
    public TrustCertException() {
        super();
    }
    public TrustCertException(String message){
        super(message);
    }

}
