/*
 * Checked exception that holds only an optional message, with no extra state.
 */
package cn.com.brivotia.jce.exception;

/**
 * 密文解密错误
 */
public class DecryptDataException extends Exception {
	public DecryptDataException() {
		super();
	}

	public DecryptDataException(String msg) {
		super(msg);
	}
}
