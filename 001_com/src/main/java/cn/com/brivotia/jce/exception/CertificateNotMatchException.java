/*
 * Thrown by PKCS7EnvelopedData.decrypt when no recipient entry matches the given certificate.
 */
package cn.com.brivotia.jce.exception;

/**
 * 证书不匹配
 */
public class CertificateNotMatchException extends Exception {
	public CertificateNotMatchException() {
		super();
	}

	public CertificateNotMatchException(String msg) {
		super(msg);
	}
}
