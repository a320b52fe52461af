/*
 * Runs a CRL refresh loop on its own thread. Each pass calls the subclass's getCRLs, hands
 * _crldirpath to the server and sleeps _interval milliseconds. It stops when the shared stop flag
 * is set or when any exception occurs.
 */
package com.brivotia;

import cn.com.brivotia.netsigninterface.util.ConsoleLogger;

public abstract class CRLDownLoader implements Runnable{

	protected String _crldirpath = null;

	protected int _interval = 0;
	
	protected abstract void getCRLs() 
			throws DownLoadCRLException;

	protected abstract String getCRLPath()
			;
	
	public void run() {	
		String _crlErrorLogFile = NetSignServer.logFile;			
		while(!ThreadManager.isThreadsToBeStop()){
			try{
				getCRLs();
				NetSignServer.updatCRLs(_crldirpath);
				
				Thread.sleep(_interval);	
			}catch(DownLoadCRLException e){
				LogWriter.write(_crlErrorLogFile, e.getMessage());
					break;
			}catch(Exception e){
				ConsoleLogger.logException(e);
				LogWriter.write(_crlErrorLogFile, e.getMessage());
				break;
			}
			
			// With an interval of zero or less, the loop runs one pass and then exits.
			if(_interval <= 0){
				break;
			}
		}	
		LogWriter.write(_crlErrorLogFile, "CRL下载线程没有启动");		
	}
	
}
