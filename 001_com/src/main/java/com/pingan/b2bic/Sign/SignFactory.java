/*
 * Accepts only the two PFX-file types, loads the PFX with the given password and wraps it in a
 * SoftSign, which also checks that the key type matches. The stream is closed in finally even when
 * loading or SoftSign construction throws. The param map is ignored, and a null password fails on
 * toCharArray.
 */
package com.pingan.b2bic.Sign;

import cn.com.brivotia.netsigninterface.ServerKeyStoreFactory;

import com.pingan.b2bic.Sign.sign.ISign;
import com.pingan.b2bic.Sign.sign.ISignFactory;
import com.pingan.b2bic.Sign.sign.SoftSign;
import com.pingan.b2bic.Sign.sign.usbkey.IUKeyType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * 签名工具工厂：RSA_SOFT（RSA密钥的PFX文件）和 SM2_SOFT（SM2密钥的PFX文件）
 */
public class SignFactory implements ISignFactory {

	/**
	 * @param type        签名工具类型 IUKeyType.SOFT 或 IUKeyType.SM2_FILE
	 * @param param       不使用
	 * @param pfxPath     PFX文件路径
	 * @param pfxPassword PFX口令
	 */
	public ISign createSignTool(String type, Map param, String pfxPath, String pfxPassword) throws Exception {
		if (!IUKeyType.SOFT.equals(type) && !IUKeyType.SM2_FILE.equals(type))
			throw new Exception("不支持的签名工具类型:" + type);
		InputStream in = new FileInputStream(pfxPath);
		try {
			return new SoftSign(type, ServerKeyStoreFactory.generatePKCS12ServerKeyStore(in,
					pfxPassword.toCharArray()));
		} finally {
			in.close();
		}
	}
}
