/*
 * Checked exception that carries an optional message and nothing else.
 */
package cn.com.brivotia.jce.exception;

/**
 * 对称密钥解密错误
 */
public class DecryptKeyException extends Exception {
	public DecryptKeyException() {
		super();
	}

	public DecryptKeyException(String msg) {
		super(msg);
	}
}
