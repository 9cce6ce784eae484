/*
 * Handles a pool worker that dies from an uncaught throwable: it logs the throwable, asks the pool
 * to create a new thread of the same type under the dead thread's name, then closes the dead
 * thread's channel.
 */
package com.selberix.printserver;

import java.util.logging.Level;

public class AbstractThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
  private ThreadPool pool;
  private String threadType;

  AbstractThreadExceptionHandler(ThreadPool pool, String threadType) {
    this.pool = pool;
    this.threadType  = threadType;
  }

  public void uncaughtException(Thread t, Throwable e) {
    PrintServer.getLogger().log(Level.SEVERE, "Uncaught Exception:", e);
    AbstractThread thread = pool.createThread(threadType);
    thread.setName(t.getName());

    try {
      ( (AbstractThread) t).getKey().channel().close();
    }
    catch (Exception ex) {
      PrintServer.getLogger().log(Level.SEVERE, "Could not close channel:", ex);
    }
  }
}
