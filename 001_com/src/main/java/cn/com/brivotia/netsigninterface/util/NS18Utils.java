/*
 * Splits on every comma with no escaping, then joins the trimmed items with commas in reverse
 * order.
 */
package cn.com.brivotia.netsigninterface.util;

/**
 * 主题项工具
 */
public class NS18Utils {

	/**
	 * 颠倒主题项中各项的顺序："C=cn,O=org,CN=name" 变为 "CN=name,O=org,C=cn"
	 */
	public static String turnDN(String dn) {
		String[] items = dn.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = items.length - 1; i >= 0; i--) {
			sb.append(items[i].trim());
			if (i > 0)
				sb.append(",");
		}
		return sb.toString();
	}
}
