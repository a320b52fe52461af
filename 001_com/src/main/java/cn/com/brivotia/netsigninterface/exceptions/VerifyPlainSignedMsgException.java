/*
 * Checked exception carrying an optional message; both constructors only delegate to the Exception
 * superclass.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class VerifyPlainSignedMsgException extends Exception {
	
    public VerifyPlainSignedMsgException() {
        super();
    }
    
    public VerifyPlainSignedMsgException(String msg) {
        super(msg);
    }
}
