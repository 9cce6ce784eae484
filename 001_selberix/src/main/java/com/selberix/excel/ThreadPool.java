/*
 * Keeps idle ExcelThread workers in a list that also serves as the lock. createThread starts a
 * thread and adds it as idle, getWorker takes the oldest idle one or null when none is free, and
 * returnWorker puts a finished one back.
 */
package com.selberix.excel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class ThreadPool
{
    final List idle = new LinkedList();

    ThreadPool() throws Exception {}

    public void initPool( int poolSize ) {
	// Calling initPool again interrupts every idle thread and empties the list before starting the
	// new set; busy threads are not in the list and are left alone.
	if (idle != null){
		Iterator threadIterator = idle.iterator();
		while (threadIterator.hasNext() ){
			ExcelThread thread = (ExcelThread)threadIterator.next();
			thread.interrupt();
		}
		idle.clear();
	}
        for ( int i= 0; i<poolSize; i++  ) {
            ExcelThread thread = createThread();
           thread.setName("Worker" + (i+1));
           
        }
    }
    
    public ExcelThread createThread() {
    	ExcelThread thread =  ExcelThread.open( this );
        thread.start();
        idle.add(thread);
        return thread;
    }

    ExcelThread getWorker() {
    	ExcelThread worker = null;
    	ExcelServer.getLogger().log(Level.FINE, "Thread Pool: enter getWorker() : synch");
        synchronized(idle) {
            if (idle.size() > 0) {
            	worker = (ExcelThread) idle.remove(0);
            }
        }
    	ExcelServer.getLogger().log(Level.FINE, "Thread Pool: leave getWorker() : synch");
        return (worker);
    }

    void returnWorker(ExcelThread worker) {
    	ExcelServer.getLogger().log(Level.FINE, "Thread Pool: enter returnWorker() : synch");
        synchronized(idle)
        {
            idle.add(worker);
        }
    	ExcelServer.getLogger().log(Level.FINE, "Thread Pool: leave returnWorker() : synch");
    }
}
