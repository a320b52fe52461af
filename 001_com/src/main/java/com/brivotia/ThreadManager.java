/*
 * Starts each runnable on a daemon thread and keeps a shared stop flag that the loops poll.
 * destoryAllThreads only sets the flag, so each thread ends at its next check.
 */
package com.brivotia;

import java.util.Vector;

public class ThreadManager {

    private static Vector v_threads = null;
    
    private static boolean Threads_To_Be_Stop = false;
    
    public static boolean isThreadsToBeStop(){
    	return Threads_To_Be_Stop;
    }
    
    public static void destoryAllThreads(){
    	Threads_To_Be_Stop = true;
    }
    
    public static void startCRLDownload(Runnable[] threads){
    	if(threads == null)
    		return;
        Threads_To_Be_Stop = false;
        v_threads = new Vector();
        Thread t;
        for (int i=0; i<threads.length; i++){
        	if(threads[i] == null){
        		continue;
        	}
        	try{
	            t = new Thread(threads[i]);
	            // Daemon threads do not keep the JVM alive once the other threads finish.
	            t.setDaemon(true);
	            t.start();
	            v_threads.add(t);
        	}catch(Exception e){
        		continue;
        	}
        }
    }

}
