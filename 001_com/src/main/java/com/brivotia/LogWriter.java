/*
 * Appends timestamped entries to a log file named by the caller, opening and closing the file on
 * each call. Each entry is a separator line, the date and the message.
 */
package com.brivotia;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogWriter {
	private static final String lineSparator = System.getProperty("line.separator");
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    
    public static void write(String logFileName,String msg){
    	// A null or empty file name or message writes nothing.
    	if(logFileName == null || logFileName.length() == 0) return;
    	if(msg == null || msg.length() == 0) return;
    	String sLine = "==============================================";
        // Holding the class lock serializes writers and also guards the shared SimpleDateFormat,
        // which is not thread-safe.
        synchronized(LogWriter.class){
			String sDate = sdf.format(new Date());
			FileWriter fw = null;
			try {
				fw = new FileWriter(logFileName, true);
				fw.write(sLine + lineSparator);
				fw.write(sDate +lineSparator);
				fw.write(msg + lineSparator);
            } catch (IOException e) {
            } finally{
                try {
                    fw.close();
                } catch (Exception e1) {
                }
            }
        }    	
    }
}
