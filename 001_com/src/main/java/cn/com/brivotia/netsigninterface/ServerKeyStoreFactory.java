package cn.com.brivotia.netsigninterface;

import cn.com.brivotia.netsigninterface.exceptions.ServerKeyStoreException;
import cn.com.brivotia.netsigninterface.util.PKCS12KeyStore;

import java.io.InputStream;
import java.security.InvalidParameterException;

/**
 * Builds ServerKeyStore instances; holds no state, so every call yields a separate key store.
 */
public class ServerKeyStoreFactory {
    
	/**
	 * 产生基于 PKCS12 格式的服务器证书keystore<br>
	 * 用法举例：<br>
	 * InputStream certp12 = new FileInputStream("/usr/local/cert/server.p12");<br>
	 * ServerKeyStore serverkeystore=ServerKeyStoreFactory<br>
	 * .generatePKCS12ServerKeyStore(certp12, "server".toCharArray());<br>
	 * @param PKCS12Store PKCS12格式的输入流
	 * @param password    私钥保护口令
	 * @return 基于PKCS12格式输入流的ServerKeyStore
	 */
	public static ServerKeyStore generatePKCS12ServerKeyStore(
			InputStream PKCS12Store, char[] password) throws ServerKeyStoreException {
		// Null arguments fail with an unchecked InvalidParameterException rather than
		// ServerKeyStoreException, so callers catching only the declared exception will not see
		// them.
		if (PKCS12Store == null) {                  
			throw new InvalidParameterException("用来产生keystore的 pfx 输入流不能为空");
		}
		if (password == null) {
			throw new InvalidParameterException("用来产生keystore的私钥保护口令不能为空");
		}
		// An empty password array passes the checks and is handed on unchanged.
		return new PKCS12KeyStore(PKCS12Store, password);
	}

}
