package com.selberix.printserver;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;

public class PingServer extends Thread {

  public static int PORT_NUMBER = 1234;
  int port = PORT_NUMBER;
  private ServerSocketChannel mServerChannel;
  private ServerSocket mServerSocket;
  private static int numPingThreads = 5;
  private Selector mSelector;
  protected PingThreadPool pool;



  public void run() {
      try {
      for (;;) {
        int n = mSelector.select();
        if (n == 0) {
          continue;
        }

        Iterator it = mSelector.selectedKeys().iterator();

        while (it.hasNext()) {
          SelectionKey key = (SelectionKey) it.next();

          if (key.isAcceptable()) {
						// Accept the connection and make it non-blocking
            ServerSocketChannel server = (ServerSocketChannel) key.channel();
            SocketChannel channel = server.accept();
            PrintServer.getLogger().log(Level.FINE, "accepted socket");
            registerChannel(mSelector, channel, SelectionKey.OP_READ);
          }
          if (key.isReadable()) {
            readDataFromSocket(key);
          }
          it.remove();
        }
      }
    }
    catch (Exception ex) {
      PrintServer.getLogger().log(Level.SEVERE, "Exception PingServer", ex);
    }
  }

  protected void registerChannel(Selector selector, SelectableChannel channel,
                                 int ops)  throws Exception {
    if (channel == null) {

      return; // could happen

    }
		// Set the new channel nonblocking
    channel.configureBlocking(false);


		// Register it with the selector
    channel.register(selector, ops, new CommState());
  }

  public PingServer(String[] argv) throws Exception {
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].equals("-numpingthreads")) {
        i++;
        numPingThreads = Integer.parseInt(argv[i]);
      }
      else if (argv[i].equals("-pingport")) {
        i++;
        port = Integer.parseInt(argv[i]);
      }
    }

  }

  public void init() throws Exception {

    PrintServer.getLogger().log(Level.INFO, "Ping Server Listening on port " + port);

		// Create a new server socket and set to non blocking mode
    mServerChannel = ServerSocketChannel.open();
    mServerSocket = mServerChannel.socket();
    mServerSocket.setReuseAddress(false);
    mSelector = Selector.open();
    try {
      mServerSocket.bind(new InetSocketAddress(port));
    }
    catch (Exception ex) {
      PrintServer.getLogger().log(Level.SEVERE, "Could not bind ping port", ex);
      System.exit(1);

    }
    mServerChannel.configureBlocking(false);

		// Register the server socket channel, indicating an interest in
		// accepting new connections
    mServerChannel.register(mSelector, SelectionKey.OP_ACCEPT);

    pool = new PingThreadPool();
    pool.initPool(numPingThreads);
  }

  protected void readDataFromSocket(SelectionKey key) throws Exception {
    PingThread worker = pool.getWorker();
    if (worker == null) {
      // No threads available, do nothing, the selection
      // loop will keep spinning until there are threads
      // available
      return;
    }

    // Invoking this wakes up the worker thread, then returns

    worker.serviceChannel(key);
  }
}
