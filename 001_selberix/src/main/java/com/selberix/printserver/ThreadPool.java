/*
 * Keeps a set of worker threads for one print engine and lends out idle ones. getWorker takes the
 * oldest idle worker and returnWorker adds it back at the end, so idle workers are used in turn.
 * workers holds the current set, idle or busy; idle holds those free to take.
 */
package com.selberix.printserver;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class ThreadPool
{
    final List idle = new LinkedList();
    final List workers = new LinkedList(); // the current set, idle or busy

    ThreadPool() throws Exception
    {
    }

    @SuppressWarnings("unchecked")
    public void initPool(int poolSize, String threadtype)
    {
        // Any earlier workers are dropped before the new set is created: idle ones are interrupted
        // now, busy ones when they return.
        if (idle != null) {
            Iterator threadIterator = idle.iterator();
            while(threadIterator.hasNext())
            {
                ((Thread)threadIterator.next()).interrupt();
            }
            idle.clear();
            workers.clear();
        }

        // Each worker is named Worker1, Worker2 and so on, after createThread has already started
        // it.
        for (int i = 0; i < poolSize; i++)
        {
            AbstractThread thread = createThread(threadtype);
            thread.setName("Worker" + (i + 1));
        }
    }

    @SuppressWarnings("unchecked")
    public AbstractThread createThread(String threadtype)
    {
        // The thread is started before it is listed as idle, so a worker handed out is already
        // running.
        AbstractThread thread = AbstractThread.open(this, threadtype);
        thread.start();
        idle.add(thread);
        workers.add(thread);
        return thread;
    }

    @SuppressWarnings("unchecked")
    AbstractThread getWorker()
    {
        AbstractThread worker = null;
        PrintServer.getLogger().log(Level.FINE, "Thread Pool: enter getWorker() : synch");
        // idle is the lock shared with returnWorker; an empty list gives null, which the caller
        // treats as no worker available.
        synchronized (idle)
        {
            if (idle.size() > 0)
            {
                worker = (AbstractThread) idle.remove(0);
            }
        }
        PrintServer.getLogger().log(Level.FINE, "Thread Pool: leave getWorker() : synch");
        return worker;
    }

    @SuppressWarnings("unchecked")
    void returnWorker(AbstractThread worker) {
        PrintServer.getLogger().log(Level.FINE, "Thread Pool: enter returnWorker() : synch");
        synchronized (idle) {
            // A worker missing from workers belongs to a set dropped by initPool, so it is
            // interrupted instead of reused.
            if (workers.contains(worker))
                idle.add(worker);
            else
                worker.interrupt();
        }
        PrintServer.getLogger().log(Level.FINE, "Thread Pool: leave returnWorker() : synch");
    }
}
