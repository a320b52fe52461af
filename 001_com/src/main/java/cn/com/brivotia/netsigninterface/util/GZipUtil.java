/*
 * Decompresses a whole GZIP byte array into memory, reading in 4096-byte chunks until read returns
 * zero or less.
 */
package cn.com.brivotia.netsigninterface.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * GZIP解压
 */
public class GZipUtil {

	/**
	 * @throws IOException 数据不是GZIP格式
	 */
	public static byte[] unzip(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
