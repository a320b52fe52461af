package com.lorvatix.util.pki.pkcs;

/*******************************************************************************
 * PKCS#7 加密数据的内容类型常量。
 */
public class PKCS7EncryptedData {
	/** 内容类型 data，1.2.840.113549.1.7.1 */
	public final static String DATA = PKCS7SignedData.DATA;
}
