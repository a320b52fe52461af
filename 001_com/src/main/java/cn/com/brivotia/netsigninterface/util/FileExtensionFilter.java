/*
 * Filename filter, for use with File.list or listFiles, that accepts names ending with the suffix
 * given at construction.
 */
package cn.com.brivotia.netsigninterface.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件后缀名过滤器 <br>
 * 当 name 的后缀名与指定的后缀名相同时，accept 返回 true；反之，返回 false
 **/
public class FileExtensionFilter implements FilenameFilter {
	private String _fileNameExtendtion;

	public FileExtensionFilter(String fileNameExtendtion) {
		this._fileNameExtendtion = fileNameExtendtion;
	}

	public boolean accept(File dir, String name) {
		// Plain case-sensitive endsWith that ignores dir: with ".p12", "server.p12" passes but
		// "server.P12" does not.
		if (name.endsWith(_fileNameExtendtion)) {
			return true;
		} else {
			return false;
		}
	}
}
