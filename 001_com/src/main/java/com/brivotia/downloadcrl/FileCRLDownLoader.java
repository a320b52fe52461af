/*
 * Supplies a CRL directory and interval to the base downloader; getCRLs does nothing, and
 * getCRLPath returns the directory given to the constructor.
 */
package com.brivotia.downloadcrl;

import com.brivotia.CRLDownLoader;
import com.brivotia.DownLoadCRLException;

public class FileCRLDownLoader extends CRLDownLoader{
	

public FileCRLDownLoader(String _crldirpath, int _interval){
		this._crldirpath = _crldirpath;
		this._interval = _interval;
	}

	protected void getCRLs() throws DownLoadCRLException {

	}

	protected String getCRLPath() {
		return _crldirpath;
	}
}
