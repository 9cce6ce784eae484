/*
 * Base for pooled worker threads that read print requests from a socket connection and answer
 * them. serviceChannel stores a readable key, masks its read interest and wakes the thread waiting
 * in run; run calls drainChannel, which parses a PDF name and a printer name into the key's
 * CommState, calls the subclass's transform and writes back its result followed by CR LF, after
 * which the thread returns itself to the pool.
 */
package com.selberix.printserver;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public abstract class AbstractThread extends Thread {
  /**
   * Parser states kept in CommState.state: GET_COUNT collects decimal length digits, GET_FILE
   * collects that many name bytes.
   */
  public static final int GET_COUNT = 1;

  public static int GET_FILE = 2;

  public static final String XEP     = "XEP";
  public static final String jPDFPrint     = "jPDFPrint";
  public static final String adobePrint = "Adobe";

  /**
   * Per-thread buffer; a request longer than 1024 bytes is read in pieces, which works because
   * parse state lives in CommState.
   */
  private ByteBuffer buffer = ByteBuffer.allocate(1024);

  private ThreadPool pool;

  private SelectionKey key;
  private String threadType;

  abstract public void transform(String pdfFileName, String printerName,StringHolder ret) throws Exception;

  /**
   * Returns a JThread for jPDFPrint, an AdobeThread for Adobe and null for any other type, XEP
   * included; the thread is not started here.
   */
  public static AbstractThread open(ThreadPool pool, String threadType) {
    AbstractThread thread = null;
    if (threadType.equals(jPDFPrint)) {
      thread = new JThread();

    }
    else if (threadType.equals(adobePrint)) {
      thread = new AdobeThread();

    }

    if (thread != null) {
      thread.setUncaughtExceptionHandler(new AbstractThreadExceptionHandler(pool,
                                                                       threadType));
      thread.pool = pool;
      thread.threadType = threadType;
    }
    return thread;
  }

  /**
   * The loop holds this thread's monitor except inside wait(), so serviceChannel can only hand
   * over a key while the thread waits. An interrupt closes the current channel and ends the
   * thread.
   */
  public synchronized void run() {
    PrintServer.getLogger().log(Level.FINE, getName() + " is ready");

    while (true) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        try {
          PrintServer.getLogger().log(Level.FINE, getName() +
                                      ": closing key.channel() because of interrupted exception",e);
          key.channel().close();
        }
        catch (Exception ex) {
         PrintServer.getLogger().log(Level.FINE, getName() + ": key.channel().close threw an exception ",ex);
        }

        break;
      }

      PrintServer.getLogger().log(Level.FINE, getName() + " has been awakened");

      try {
        drainChannel(key);
      }
      catch (Exception e) {
        try {
          PrintServer.getLogger().log(Level.SEVERE, getName() +
                                      ": closing channel because of exception on drain channel");
          key.channel().close();
        }
        catch (Exception ex) {
          PrintServer.getLogger().log(Level.SEVERE, "Could not close channel:", ex);
        }

        PrintServer.getLogger().log(Level.SEVERE, getName() + ": drainChannel() threw an exception ",e);
      }

      pool.returnWorker(this);
    }

    ;
  }

  synchronized void serviceChannel(SelectionKey key) {
    this.key = key;
    // Clearing read interest keeps the selector from reporting this key again while the worker
    // reads it; drainChannel restores it.
    key.interestOps(key.interestOps() & ~ (SelectionKey.OP_READ));
    notify(); // awaken the thread
  }

  protected void drainChannel(final SelectionKey key) throws Exception {
    // Example request "5,a.pdf,3,lp1" sets pdfFileName to a.pdf and printerName to lp1; a request
    // split across reads resumes from this attached state.
    CommState commState = (CommState) key.attachment();

    PrintServer.getLogger().log(Level.FINE,getName() + ":reading socket in " + getName());
    buffer.clear();
    int count;

    SocketChannel socketChannel = (SocketChannel) key.channel();
    buffer.clear();
    int chType = 0;


    while ( (count = socketChannel.read(buffer)) > 0) {
      buffer.flip(); // make buffer ready for read
      boolean keepGoing = false;

      // keepGoing allows one more pass with no bytes left, needed after a count of 0 so the empty
      // name is still recorded.
      while (buffer.hasRemaining() || keepGoing) {
        if (commState.state == GET_COUNT) {

          chType = (char) buffer.get();
          // A comma with no digits collected follows a name and is skipped; a non-numeric count
          // makes parseInt throw, and run then closes the channel.
          if (chType == ',' && !commState.incount.equals("")) {
            commState.state = GET_FILE;
            commState.filename = "";
            commState.countbyte = Integer.parseInt(commState.incount);
            commState.incount = "";
            if (commState.countbyte == 0) {
              keepGoing = true; //file name 0 length - go around again
            }
          }
          else if (chType != ',') { // the comma after a name
            commState.incount += (char) chType;
          }

        }
        else if (commState.state == GET_FILE) {
          if (commState.countbyte != 0) { //still more to read
                          char ch = (char) (buffer.get() & 0xFF); // names are Latin-1, one byte a character
            commState.filename += ch;
            commState.countbyte--;
            if (commState.countbyte == 0) { //we have all of the file

              if (commState.fileNum == 0) {
                commState.pdfFileName = commState.filename;
              }
              else if (commState.fileNum == 1) {
                commState.printerName = commState.filename;
              }
              commState.filename = "";
              commState.fileNum++;
              commState.state = GET_COUNT;
              commState.incount = "";


            }
          }
          else { //no names and we are done
            keepGoing = false;
            if (commState.fileNum == 0) {
              commState.pdfFileName = commState.filename;
            }
            else if (commState.fileNum == 1) {
              commState.printerName = commState.filename;
            }

            commState.filename = "";
            commState.fileNum++;
            commState.state = GET_COUNT;
            commState.incount = "";
          }
        }

        // fileNum is reset so the next request on this connection starts over.
        if (commState.fileNum > 1) {
          keepGoing = false; //got both of the names
          commState.fileNum = 0;

          StringHolder ret = new StringHolder();
          if( PrintServer.getLogLevel() >= PrintServer.LOG_INFO){
            PrintServer.getLogger().log(Level.INFO, getName() + " :pdfFileName=" + commState.pdfFileName + " in " + getName());
            PrintServer.getLogger().log(Level.INFO, getName() + " :printerName=" + commState.printerName + " in " + getName());
          }
          transform(commState.pdfFileName, commState.printerName,ret);

          // Each char keeps only its low byte; a result of "1" is sent as the bytes 49 13 10.
          byte [] replyBytes = new byte [ret.value.length() + 2]; // 2 for the cr/lf
          int i;
          for(i = 0; i < ret.value.length(); i++){
            replyBytes[i] = (byte) ret.value.charAt(i);


          }
          replyBytes[i++] = 13; // CR
          replyBytes[i] = 10; //LF

         ByteBuffer reply = ByteBuffer.wrap( replyBytes);

          // A non-blocking write may send only part of the reply, so it repeats with a 1 ms pause
          // until all bytes are out.
          while (reply.hasRemaining()) {
            PrintServer.getLogger().log(Level.FINE,getName() + " :write reply " + "in " + getName());
            socketChannel.write(reply);
            this.sleep(1);
          }

        }

      }
      buffer.clear(); // make buffer ready for writing
    }

    PrintServer.getLogger().log(Level.INFO,getName() + " :count=" + count + " in " + getName() + " checking whether to close socket");

    // A count of 0 only means no bytes are waiting now, so the connection stays open and read
    // interest is restored below.
    if(count == 0)
       PrintServer.getLogger().log(Level.INFO,getName() + " :warning!!! count of 0 in " + getName() + " look for subsequent close");
    // end of stream?
    if (count < 0) {
      PrintServer.getLogger().log(Level.FINE,getName() + " :Close socket" + " in " + getName());
      key.cancel();
      socketChannel.close();
      return;
    }

    // Resume interest in OP_READ, otherwise we'll just spin
    key.interestOps(key.interestOps() | (SelectionKey.OP_READ));

    // Cycle the selector so this key is active again
    key.selector().wakeup();
  }

  public SelectionKey getKey() {
    return key;
  }
}
