/*
 * Returns the interface version string, then CRLF, then the base library version from
 * Version.getVersion(), as one two-line string.
 */
package com.lorvatix.util.pki.api;

import com.lorvatix.util.pki.Version;

/**
 * 工具包接口版本：接口版本号，换行后为基础库版本号（Version.getVersion()）。
 */
public class APIVersion {

	private static final String API_VERSION = "PKIAPI-1.1.5.2";

	public static String getVersion() {
		return API_VERSION + "\r\n" + Version.getVersion();
	}
}
