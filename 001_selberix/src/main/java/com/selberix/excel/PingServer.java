package com.selberix.excel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;

// Read from client socket
public class PingServer extends Thread
{
    public static int PORT_NUMBER = 1234;
    private static int numPingThreads = 5;
    protected PingThreadPool pool;
    // Channels and streams for communicating with client
    private ServerSocketChannel mServerChannel; // the server channel
    private ServerSocket mServerSocket;         // server port
    private Selector     mSelector;             // the server selector
    int port = PORT_NUMBER;                    // the port number to server on

    public void run()
    {
    	try {
    	// Loop waiting for incoming connection requests
    	while (true) {
    		// Check for pending connections
    			int n = mSelector.select();
    			if (n == 0) {  // nothing there
    				continue;            
    			}

    			// Got some new activity
    			Iterator it = mSelector.selectedKeys().iterator();
    			while (it.hasNext()) {
    				SelectionKey key = (SelectionKey)it.next();
    				// Get first available event
    				if (key.isAcceptable()) {                // Accept client connection
    					ServerSocketChannel server = (ServerSocketChannel)key.channel();
    					SocketChannel channel = server.accept();
    					ExcelServer.getLogger().log(Level.FINE, "accepted socket");
    					registerChannel(mSelector, channel, SelectionKey.OP_READ);
    				}
    				if (key.isReadable()) {                  // Read the data
    					readDataFromSocket(key);
    				}
    				it.remove();
    			}
    		}
    	}catch (Exception ex){
    		ExcelServer.getLogger().log(Level.SEVERE,"Exception PingServer", ex);
    		return;
    	}
    }

    protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception   {
        if (channel == null) { return; } // could happen

        channel.configureBlocking(false);      // use nonblocking mode
        channel.register(selector, ops, new CommState());
    }
    
	/**
	 * Constructor - reads the ping thread count and ping port from the arguments
	 */
    public PingServer(String[] argv)  throws Exception{
        for (int i=0; i<argv.length; i++) {
            if (argv[i].equals("-numpingthreads")) {
                numPingThreads = Integer.parseInt(argv[++i]);
            } else if (argv[i].equals("-pingport")) {
            	port = Integer.parseInt(argv[++i]);
            } 
        }
    }

	public void init() throws Exception {
		ExcelServer.getLogger().log(Level.INFO,"Ping Server Listening on port " +port);
		mServerChannel = ServerSocketChannel.open();
		mServerSocket = mServerChannel.socket();
		mServerSocket.setReuseAddress(false);     // Disable address reuse
		mSelector = Selector.open();
		try{
			mServerSocket.bind(new InetSocketAddress(port));
		}catch(Exception ex){
			ExcelServer.getLogger().log(Level.SEVERE,"Could not bind ping port", ex);
			System.exit(1);
		}
		mServerChannel.configureBlocking(false);
		mServerChannel.register(mSelector, SelectionKey.OP_ACCEPT);
		pool = new PingThreadPool();
		pool.initPool(numPingThreads);
	}
	protected void readDataFromSocket(SelectionKey key) throws Exception
	{
		PingThread worker = pool.getWorker();
		if (worker == null)
		{
			return;
		}

		worker.serviceChannel(key);
	}
}
