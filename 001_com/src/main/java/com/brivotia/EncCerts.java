/*
 * Loads every X.509 certificate file in one directory into a table keyed by subject DN. The
 * constructor checks the directory once. getCerts re-reads the directory's contents on each call
 * and parses them with the provider registered in the static block.
 */
package com.brivotia;

import cn.com.brivotia.jce.provider.InfosecProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class EncCerts {
	static {
		// getCerts asks CertificateFactory for this provider by name, so it is added once, when
		// the class loads.
		Security.addProvider(new InfosecProvider());
	}
	private String _certDirPath;

	public EncCerts(String certDirPath) {
		System.out.println("Enc certs path :" + certDirPath);
		if (certDirPath == null || certDirPath.equals("")) {
			throw new InvalidParameterException("没有下载CRL的存放目录");
		}
		File file = new File(certDirPath);
		if (!file.isDirectory()) {
			throw new InvalidParameterException("信任证书路径错误");
		}
		if (!file.canRead()) {
			throw new InvalidParameterException("不能读取指定的CRL的目录");
		}
		this._certDirPath = certDirPath;
	}
	
	public Hashtable getCerts(){
		Hashtable ht = new Hashtable();
		
		X509Certificate cert = null;
		String dn = null;
		
		File certDir = new File(_certDirPath);
		File[] certFiles = certDir.listFiles();
		for (int i=0; i<certFiles.length; i++) {
			cert = null;
			dn = null;
			try{
				FileInputStream fis = new FileInputStream(certFiles[i]);
				CertificateFactory certFact = CertificateFactory.getInstance("X.509", "INFOSEC");
				cert = (X509Certificate)certFact.generateCertificate(fis);
				fis.close();
				if(cert != null){
					dn = cert.getSubjectDN().getName();
				}
				System.out.println("EncCert : " + dn);
			}catch(NoSuchProviderException e) {
			}catch(IOException e){
			}catch(CertificateException e){
			}
			// Files that fail to parse are skipped without a message. When two files share a
			// subject DN, the file listed later replaces the earlier one.
			if(cert != null && dn != null)
				ht.put(dn, cert);
		}
		return ht;
	}
}
