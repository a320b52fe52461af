/*
 * Value holder that can only be created inside its package, by PKCS7SignedDataParser. The digest
 * algorithm stays an OID string, and callers such as the jce PKCS7SignedData map it to a name.
 */
package cn.com.brivotia.netsign.der.util;

import java.security.cert.X509Certificate;

/**
 * PKCS7SignedDataParser 的解析结果：第一个签名者的证书、摘要算法、签名值，及签名包中的原文
 */
public class PKCS7SignedData {
	private X509Certificate signCert;
	private String digestAlgOid;
	private byte[] content;
	private byte[] signature;

	PKCS7SignedData(X509Certificate signCert, String digestAlgOid, byte[] content, byte[] signature) {
		this.signCert = signCert;
		this.digestAlgOid = digestAlgOid;
		this.content = content;
		this.signature = signature;
	}

	public X509Certificate getSignCert() {
		return signCert;
	}

	public String getDigestAlgOid() {
		return digestAlgOid;
	}

	/**
	 * @return 原文；分离方式的签名包返回null
	 */
	public byte[] getContent() {
		return content;
	}

	public byte[] getSignature() {
		return signature;
	}
}
