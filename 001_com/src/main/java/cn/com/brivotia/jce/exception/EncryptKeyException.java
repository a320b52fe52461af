/*
 * Thrown by PKCS7EnvelopedData.encrypt when CMS generation fails with an OperatorException cause.
 */
package cn.com.brivotia.jce.exception;

/**
 * 对称密钥加密错误
 */
public class EncryptKeyException extends Exception {
	public EncryptKeyException() {
		super();
	}

	public EncryptKeyException(String msg) {
		super(msg);
	}
}
