/*
 * Delegates to the Bouncy Castle encoder. Both decode overloads return a new empty array for empty
 * input without calling the decoder.
 */
package cn.com.brivotia.util;

/**
 * BASE64编码与解码（解码时忽略空白字符）
 */
public class Base64 {

	public static String encode(byte[] data) {
		return new String(org.bouncycastle.util.encoders.Base64.encode(data));
	}

	public static byte[] decode(String data) {
		return data.length() == 0 ? new byte[0] : org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(byte[] data) {
		return data.length == 0 ? new byte[0] : org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
