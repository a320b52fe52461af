/*
 * Thrown by PKCS7EnvelopedData.encrypt when CMS generation fails for a reason other than key
 * wrapping.
 */
package cn.com.brivotia.jce.exception;

/**
 * 明文加密错误
 */
public class EncryptDataException extends Exception {
	public EncryptDataException() {
		super();
	}

	public EncryptDataException(String msg) {
		super(msg);
	}
}
