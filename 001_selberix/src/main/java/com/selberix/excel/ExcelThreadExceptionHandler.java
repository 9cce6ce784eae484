package com.selberix.excel;

import java.util.logging.Level;

/**
*
* This class implements an exception handler class for thread pools in ExcelServer.
* 
* 
*/
public class ExcelThreadExceptionHandler implements Thread.UncaughtExceptionHandler{
	//Thread pool to be managed by this handler
	private ThreadPool pool;
	private String threadType;
	
	/**
	 * Constructor which allows thread pool management. This
	 * constructor associates a thread pool with an instance
	 * of this handler.
	 * 
	 * @param source
	 */
	ExcelThreadExceptionHandler(ThreadPool source){
		pool = source;
    }
    
	/** 
	 * 
	 * This method is invoked when a thread terminates
	 * due to an unhandled exception
	 * 
	 * @param t is thread in a terminating state
	 * @param e is the exception that was thrown 
	 */
	public void uncaughtException(Thread t, Throwable e){
		ExcelServer.getLogger().log(Level.SEVERE,"Uncaught Exception:", e);
		//Replace the terminated thread with a new one of the same name
	    ExcelThread thread = pool.createThread();
	    
        thread.setName(t.getName());
        
        try {
        	((ExcelThread)t).getKey().channel().close();
        } catch (Exception ex) {
        	ExcelServer.getLogger().log(Level.SEVERE,"Could not close channel:", ex);
        }
	}
}
