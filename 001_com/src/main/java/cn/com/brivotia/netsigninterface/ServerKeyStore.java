package cn.com.brivotia.netsigninterface;

import cn.com.brivotia.netsigninterface.exceptions.ServerKeyStoreException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * 服务器端密钥库，提供服务器端私钥和证书
 */
public interface ServerKeyStore {

	/**
	 * 获取证书链
	 */
	X509Certificate[] getCertChain() throws ServerKeyStoreException;

	/**
	 * 获取私钥
	 */
	PrivateKey getPrivateKey() throws ServerKeyStoreException;
	
	/**
	 * 获取证书主题
	 */
	String getCertDN() throws ServerKeyStoreException;
	
	/**
	 * 获取签名证书 <br>
	 * usage: X509Certificate cert = (X509Certificate) serverkeystore.getSignCert();
	 **/
	public X509Certificate getSignCert() ;

}
