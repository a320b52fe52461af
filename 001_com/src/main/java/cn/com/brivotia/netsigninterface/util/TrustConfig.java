/*
 * Holds one trust anchor: a root certificate, its CRL directory and a CRL-distribution-point flag.
 * A null flag is stored as an empty string, so iscrldp never returns null.
 */
package cn.com.brivotia.netsigninterface.util;

import java.security.cert.X509Certificate;

/**
 * 信任证书配置项：根证书、CRL目录及是否按证书的CRL发布点选取CRL文件（"0"为是）
 */
public class TrustConfig {
	private X509Certificate rootcert;
	private String crldir;
	private String crldpflag;

	public TrustConfig(X509Certificate rootcert, String crldir, String crldpflag) {
		this.rootcert = rootcert;
		this.crldir = crldir;
		this.crldpflag = crldpflag == null ? "" : crldpflag;
	}

	public X509Certificate getrootcert() {
		return rootcert;
	}

	public String getcrldir() {
		return crldir;
	}

	public String iscrldp() {
		return crldpflag;
	}
}
