package com.selberix.printserver;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class PingThread extends Thread {

  private ByteBuffer buffer = ByteBuffer.allocate(1024);
  private PingThreadPool pool;
  private SelectionKey key;

  public PingThread(PingThreadPool pool) {
    this.pool = pool;
  }

  public synchronized void run() {
    if( PrintServer.getLogLevel() >= PrintServer.LOG_DEBUG){
      PrintServer.getLogger().log(Level.FINE, getName() + " is ready");
    }
    while (true) { // loop forever

      try {
        while (key == null) { // a key handed over before this thread first waited is served at once
          this.wait(); // sleep until we get a connection
        }

      }
      catch (InterruptedException e) {
        PrintServer.getLogger().log(Level.SEVERE, getName() + ": Interrupt exception in PingThread", e);
        interrupted();
      }
      PrintServer.getLogger().log(Level.FINE, getName() + " has been awakened");

      try {
        drainChannel(key);
      }
      catch (Exception e) {
        PrintServer.getLogger().log(Level.SEVERE, getName() + ": drainChannel() threw an exception ", e);
        try {
          key.channel().close();
        }
        catch (Exception ex) {
          PrintServer.getLogger().log(Level.SEVERE, "Could not close channel:", ex);
        }
      }
      key = null;

      pool.returnWorker(this);
    }
  }

  synchronized void serviceChannel(SelectionKey key) {
    this.key = key;
    key.interestOps(key.interestOps() & ~ (SelectionKey.OP_READ));
    notify(); // awaken the thread
  }

  protected void drainChannel(final SelectionKey key) throws Exception {
    CommState commState = (CommState) key.attachment();
    PrintServer.getLogger().log(Level.FINE, getName() + ": reading socket");
    buffer.clear();
    int count;

    SocketChannel socketChannel = (SocketChannel) key.channel();
    buffer.clear();
    char ch = '0';
    while ( (count = socketChannel.read(buffer)) > 0) {
      buffer.flip(); // make buffer ready for read
      while (buffer.hasRemaining()) {
        ch = (char)buffer.get();
      }

      // reply with the print server port
     String replystring = Integer.toString(PrintServer.getPortNumber()) +
       "," + "2" + "\n";

     byte [] replybytes = replystring.getBytes();
     ByteBuffer reply = ByteBuffer.wrap( replybytes);
          while (reply.hasRemaining()) {
            PrintServer.getLogger().log(Level.FINE, getName() + " :write reply");
            socketChannel.write(reply);
            this.sleep(1);
        }
      buffer.clear(); // make buffer ready for writing

      // only a client on this machine (a loopback address) may stop the server
      if (ch == 'X' && socketChannel.socket().getInetAddress().isLoopbackAddress()) {
        System.exit(0);
      }
    }

    // end of stream?
    if (count < 0) {
      PrintServer.getLogger().log(Level.FINE, getName() + " :Close socket");
      socketChannel.close();
      return;
    }

    // Resume interest in OP_READ, otherwise we'll just spin
    key.interestOps(key.interestOps() | (SelectionKey.OP_READ));

    // Cycle the selector so this key is active again
    key.selector().wakeup();
  }
}
