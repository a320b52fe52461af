/*
 * Checked exception a CRL fetch throws; the download loop stops on it.
 */
package com.brivotia;

public class DownLoadCRLException extends Exception{

	public DownLoadCRLException() {
		super();
	}

	public DownLoadCRLException(String msg) {
		super(msg);
	}

}
