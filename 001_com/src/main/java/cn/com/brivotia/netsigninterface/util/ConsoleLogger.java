/*
 * Static logging helpers that write to standard output. The file writers do nothing unless the
 * global isSave flag is set, and their I/O errors are logged instead of thrown.
 */
package cn.com.brivotia.netsigninterface.util;

import org.bouncycastle.util.encoders.Hex;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 控制台日志：异常、字符串和二进制数据（十六进制）输出到标准输出；
 * isSave 为 true 时 saveBinary / saveBinaryasHEX 把数据写入文件
 */
public class ConsoleLogger {
	public static boolean isSave = false;

	public static void logException(Throwable e) {
		e.printStackTrace(System.out);
	}

	public static void logString(String msg) {
		System.out.println(msg);
	}

	public static void logBinary(String title, byte[] data) {
		// Null data prints the word null instead of hex.
		System.out.println(title + ":" + (data == null ? "null" : new String(Hex.encode(data))));
	}

	public static void saveBinary(String file, byte[] data) {
		if (!isSave)
			return;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logException(e);
		}
	}

	public static void saveBinaryasHEX(String file, byte[] data) {
		// Writes the hex text rather than the raw bytes, under the same isSave check.
		saveBinary(file, Hex.encode(data));
	}
}
