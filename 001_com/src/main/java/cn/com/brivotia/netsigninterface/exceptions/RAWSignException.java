/*
 * Checked exception whose two constructors hand an optional message to Exception.
 */
package cn.com.brivotia.netsigninterface.exceptions;

public class RAWSignException extends Exception {
	public RAWSignException() {
		super();
	}
    public RAWSignException(String msg) {
        super(msg);
    }
}
