/*
 * Keeps idle PingThread workers in a list that also serves as the lock. initPool starts the given
 * number of workers, getWorker takes the oldest idle one or null when all are busy, and each
 * worker adds itself back through returnWorker.
 */
package com.selberix.excel;

import java.util.LinkedList;
import java.util.List;

public class PingThreadPool
{
    final List idle = new LinkedList();

    PingThreadPool() {}

    public void initPool( int poolSize ) {
        for ( int i= 0; i<poolSize; i++  ) {
              PingThread thread = new  PingThread(this);
            thread.setName("Ping Worker" + (i+1));
            thread.start();
            idle.add(thread);
        }
    }

    PingThread getWorker() {
        PingThread worker = null;
        synchronized(idle) {
            if (idle.size() > 0) {
            	worker = (PingThread) idle.remove(0);
            }
        }
        return (worker);
    }

    void returnWorker(PingThread worker) {
        synchronized(idle)
        {
            idle.add(worker);
        }
    }
}
