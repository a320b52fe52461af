/*
 * Thrown by PKCS7EnvelopedData.encrypt when the finished envelope cannot be encoded.
 */
package cn.com.brivotia.jce.exception;

/**
 * 写入数字信封数据错误
 */
public class WriteEnvDataException extends Exception {
	public WriteEnvDataException() {
		super();
	}

	public WriteEnvDataException(String msg) {
		super(msg);
	}
}
