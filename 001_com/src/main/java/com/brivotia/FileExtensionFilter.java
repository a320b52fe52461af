/*
 * Accepts file names ending with the configured suffix, compared case-sensitively and literally:
 * with suffix "crl", both "a.crl" and "acrl" pass.
 */
package com.brivotia;

import java.io.File;
import java.io.FilenameFilter;

public class FileExtensionFilter implements FilenameFilter {
	private String _fileNameExtendtion;
public FileExtensionFilter(String fileNameExtendtion){
	this._fileNameExtendtion = fileNameExtendtion;
}
	/**
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) {
		if(name.endsWith(_fileNameExtendtion)){
			return true;
		}
		return false;
	}

}
