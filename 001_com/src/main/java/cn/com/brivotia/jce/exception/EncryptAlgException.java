/*
 * Thrown by PKCS7EnvelopedData.encrypt when the algorithm index lies outside its table.
 */
package cn.com.brivotia.jce.exception;

/**
 * 加密算法错误
 */
public class EncryptAlgException extends Exception {
	public EncryptAlgException() {
		super();
	}

	public EncryptAlgException(String msg) {
		super(msg);
	}
}
