/*
 * Holds one static CRL Hashtable shared by all instances; loading the class registers
 * InfosecProvider with Security.
 */
package cn.com.brivotia.netsigninterface.util;

import cn.com.brivotia.jce.provider.InfosecProvider;

import java.security.Security;
import java.util.Hashtable;

public class Crls {
	static {
		// 加密算法验证算法初始化
		Security.addProvider(new InfosecProvider());
	}// static code

	private static Hashtable crls = new Hashtable();

	/**
	 * Passing a different table empties the old one first, so a reference earlier taken from
	 * getCRLs also becomes empty.
	 */
	public void setCRLs(Hashtable crlnew) {
		if (crlnew != crls) {
			crls.clear();
		}
		crls = crlnew;
	}

	public Hashtable getCRLs() {
		return crls;
	}
}
