/*
 * Worker thread that services one readable client channel at a time for the ping port. The pool
 * hands it a selection key through serviceChannel, run wakes up and calls drainChannel, and then
 * the thread clears the key and puts itself back in the pool. drainChannel answers each batch of
 * received bytes with a one-line reply and re-enables reading on the key unless the client has
 * closed.
 */
package com.selberix.excel;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

public class PingThread extends Thread
{
    /**
     * Reused for every read by this thread; cleared before and after each batch.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(1024);
    private PingThreadPool pool;
    private SelectionKey key;


    public PingThread(PingThreadPool pool)
    {
        this.pool = pool;
    }

    /**
     * Holds its own monitor except while in wait, so serviceChannel from another thread blocks
     * until this loop is waiting again.
     */
    synchronized public void run()
    {
            if ( ExcelServer.getLogLevel() >= ExcelServer.LOG_DEBUG )
            	ExcelServer.getLogger().log( Level.FINE,getName() + " is ready" );
        while (true)
        {
            try {
                if (key == null) wait(); // a key handed over before this wait is serviced at once
            }
            catch (InterruptedException e)
            {
                ExcelServer.getLogger().log(Level.SEVERE, getName() + ": Interrupt exception in PingThread", e);
                this.interrupted();
            }
            ExcelServer.getLogger().log( Level.FINE,getName() + " has been awakened" );
            try { drainChannel(key); } catch (Exception ex){
                ExcelServer.getLogger().log(Level.SEVERE, getName() + ": closing channel because of exception on drain channel", ex);
                try { key.channel().close(); } catch (Exception e){}
            }
            // Cleared before returning to the pool so the next pass waits for a new key.
            key = null;
            pool.returnWorker(this);
        }
    }

    synchronized void serviceChannel(SelectionKey key)
    {
        this.key = key;
        // Turning off read interest stops the selector from passing this key to a second worker
        // while this one is still draining it.
        key.interestOps(key.interestOps()&(~SelectionKey.OP_READ)); // don't read anymore data from socket
        notify(); // awaken the thread
    }

    protected void drainChannel(SelectionKey key) throws Exception
    {
        CommState commState = (CommState)key.attachment();
		ExcelServer.getLogger().log(Level.FINE, getName() +": reading socket");
		buffer.clear();                     // Empty buffer
        SocketChannel socketChannel = (SocketChannel)key.channel();
        // Loop while data is available; channel is nonblocking
    	buffer.clear();
    	char c = '0';
        int count;
        // read returns 0 once the nonblocking channel has no more data and -1 at end of stream,
        // ending the loop either way; only the last byte of each batch is kept in c.
        while ((count = socketChannel.read(buffer)) > 0) {
            buffer.flip();             
            while (buffer.hasRemaining()) {
            	c = (char)buffer.get();
            }
            // For a server port of 8080 the reply is "8080,3\n".
            String replystring = Integer.toString(ExcelServer.getPortNumber()) + "," + "3" + "\n";
            byte[] replybytes = replystring.getBytes();
            ByteBuffer reply = ByteBuffer.wrap(replybytes);
            // A nonblocking write may send only part of the buffer, so it repeats with a 1 ms
            // pause until all bytes are out.
            while(reply.hasRemaining()){
    			ExcelServer.getLogger().log(Level.FINE, getName() +" :write reply");
    			socketChannel.write(reply);
    			sleep(1);
            }
            buffer.clear();
    		// shutdown, only when asked from this machine
    		if (c == 'X' && socketChannel.socket().getInetAddress().isLoopbackAddress()){
    			System.exit(0);
    		}
        }
        // close socket
		if (count < 0){
			ExcelServer.getLogger().log(Level.FINE, getName() +" :Close socket");
			socketChannel.close();  // close socket
			return;
		}
		// Resume interest in OP_READ
        key.interestOps(key.interestOps()|SelectionKey.OP_READ);
        key.selector().wakeup();
    }
}
