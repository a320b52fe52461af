/*
 * Two-way lookup over one table of digest OIDs and names. Both directions return their input
 * unchanged when it is not in the table.
 */
package cn.com.brivotia.netsigninterface;

/**
 * 摘要算法OID与算法名称的对照
 */
public class OIDUtil {
	private static final String[][] DIGESTS = {
		{ "1.3.14.3.2.26", "SHA1" },
		{ "2.16.840.1.101.3.4.2.1", "SHA256" },
		{ "1.2.156.10197.1.401", "SM3" },
		{ "1.2.840.113549.2.5", "MD5" } };

	/**
	 * @return 摘要算法名称；未知的OID原样返回
	 */
	public static String getDigestAlgName(String oid) {
		for (int i = 0; i < DIGESTS.length; i++)
			if (DIGESTS[i][0].equals(oid))
				return DIGESTS[i][1];
		return oid;
	}

	/**
	 * @return 摘要算法OID（名称不区分大小写，可带"-"，如 SHA-256）；未知的名称原样返回
	 */
	static String getDigestAlgOid(String name) {
		// Normalises before matching, so "sha-256" becomes SHA256 and maps to
		// 2.16.840.1.101.3.4.2.1. On a miss, the original name is returned, not the normalised
		// one.
		String n = name.replaceAll("-", "").toUpperCase();
		for (int i = 0; i < DIGESTS.length; i++)
			if (DIGESTS[i][1].equals(n))
				return DIGESTS[i][0];
		return name;
	}
}
