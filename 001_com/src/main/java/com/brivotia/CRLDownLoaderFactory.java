/*
 * Validates CRL download settings and builds a file-based downloader. Each failed check throws
 * InvalidParameterException instead of returning null, so a returned loader always has an existing
 * readable directory and a positive interval.
 */
package com.brivotia;

import com.brivotia.downloadcrl.FileCRLDownLoader;

import java.io.File;
import java.security.InvalidParameterException;

public class CRLDownLoaderFactory {
	
	public static CRLDownLoader generateFileCRL(String crldirpath, int interval){
		CRLDownLoader crlDownLoader = null;
			if(crldirpath == null || crldirpath.equals("")){
				throw new InvalidParameterException("没有下载CRL的存放目录");
			}
			
			File file = new File(crldirpath);

			// isDirectory is false both for a missing path and for a plain file.
			if (!file.isDirectory()) {
				throw new InvalidParameterException("下载CRL的存放目录设置错误，可能是目录不存在");
			}
			
			if (!file.canRead()) {
				throw new InvalidParameterException("不能读取指定的CRL的目录");
			}
			
			if(interval <= 0){
				throw new InvalidParameterException("CRL下载时间间隔设置错误，应该为大于零的数值（秒）");
			}

			crlDownLoader = new FileCRLDownLoader(crldirpath, interval);
		
		return crlDownLoader;
	}
	
}
