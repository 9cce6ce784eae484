package com.selberix.excel;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class is the core of the ExcelServer. The ExcelServer Java server listens
 * on a port and hands the requests it receives to a pool of worker threads,
 * which pass them on to the Export service.
 * 
 * The server is multithreaded and implemented using the Java non-blocking API.
 * 
 * Note: By default the log file is stored in the user's home directory.
 * 
 * Command Line Options:
 * -port nnnnn (required value)
 * -numthreads nnn (required value)
 * -loglevel nnn (required value)
 * -logfile filename (required value)
 * -maxlogfilesize nnnnn (required value)
 * -logrotationcount nnnnn (required value)
 * -pingport nnnnn (optional - this is the ping port)
 * -numpingthreads nnnnn (optional - this is the number of ping threads)
 * 
 * 
 */
public class ExcelServer {
	//Setup log level values
	public static final int NO_LOGGING=0;
	public static final int LOG_ERRORS=1;
	public static final int LOG_WARNINGS=2;
	public static final int LOG_INFO=3;
	public static final int LOG_DEBUG=4;
	
	/**
	 *@return the mPortNumber
	 */
	public static int getPortNumber() {
		return mPortNumber;
	}

	/**
	 *@param portNumber the mPortNumber to set
	 */
	public static void setPortNumber(int portNumber) {
		mPortNumber = portNumber;
	}

	//port number
	public static int mPortNumber=4321;
	private static int numThreads=5;
	
	//thread pool
	protected ThreadPool pool;
	
	
	
	//Variables controlling behavior of logging subsystem
	private static int logLevel=LOG_INFO;
	private static String logfile="%h/ExcelServer.log";
	
	//Default Log rotation count
	private static final int LOG_ROTATION_COUNT=100;
	
	//Default maximum log file size (in bytes). The log file will be rotated,
	//after this size, using a new, fresh, empty, file
	private static final int MAX_FILE_SIZE=32000;
	
	private static int logRotationCount=LOG_ROTATION_COUNT;
	private static int maxFileSize=MAX_FILE_SIZE;
	/**
	 *@return the logger
	 */
	public static Logger getLogger() {
		return logger;
	}

	// Log objects used to write information and debugging messages
	private static final Logger logger =
		Logger.getLogger("com.selberix.ExcelServer.ExcelServer");

	/**
	 *@return the fileHandler
	 */
	public static FileHandler getFileHandler() {
		return fileHandler;
	}

	//File handler used to create and rotate log files
	private static FileHandler fileHandler=null;
	/**
* Helper method which sets up and configures Java's logging subsystem
* 
* 
*/
private static void setupLogging (){
	//Set logging level
	Level logLevelSetting=Level.SEVERE;
	if(ExcelServer.getLogLevel() == ExcelServer.LOG_ERRORS) logLevelSetting=Level.SEVERE;
	else if(ExcelServer.getLogLevel() == ExcelServer.LOG_WARNINGS) logLevelSetting=Level.WARNING;
	else if(ExcelServer.getLogLevel() == ExcelServer.LOG_INFO) logLevelSetting=Level.INFO;
	else if(ExcelServer.getLogLevel() == ExcelServer.LOG_DEBUG) logLevelSetting=Level.FINE;
	else if(ExcelServer.getLogLevel() == ExcelServer.NO_LOGGING) logLevelSetting=Level.OFF;


	//Set logging levels of JDK loggers
	Logger.getLogger("com.selberix.ExcelServer.ExcelServer").setLevel(logLevelSetting);
	
	//Perform initialization tasks for configuring JDK loggers
	try{
		fileHandler=new FileHandler(logfile,maxFileSize,logRotationCount);
		Logger.getLogger("com.selberix.ExcelServer.ExcelServer").addHandler(fileHandler);
	}catch(Exception ex){
		logger.log(Level.SEVERE,"Can't create log file handler",ex);
	}
}

	/**
    * Main method for ExcelServer
    *@param argv Command line arguments
    */
    public static void main(String[] argv){
    	try{

    		//Retrieve command line parameters before configuring logging subsystem
    		for(int i=0;i<argv.length;i++){

    			if(argv[i].equals("-h") == true){
    				System.out.println("Program options:");
    				System.out.println("\t-port nnnnn");
    				System.out.println("\t-numthreads nnn");
    				System.out.println("\t-loglevel level");
    				System.out.println("\t-logfile filename");
    				System.out.println("\t-maxlogfilesize maximum log file size");
    				System.out.println("\t-logrotationcount maximum number of log files then cycles ");
    				System.out.println("\t-numpingthreads n");
    				System.out.println("\t-pingport nnnn");
    				System.exit(0);
    			}else if(argv[i].equals("-loglevel") == true){
    				i++;
    				ExcelServer.setLogLevel(Integer.parseInt(argv[i]));
    			}else if(argv[i].equals("-logfile") == true){
    				i++;
    				logfile=argv[i];
    			}else if(argv[i].equals("-maxlogfilesize") == true){
    				i++;
    				maxFileSize=Integer.parseInt(argv[i]);
    			}else if(argv[i].equals("-logrotationcount") == true){
    				i++;
    				logRotationCount=Integer.parseInt(argv[i]);
    			}

    		}

    		//Setup logging
    		ExcelServer.setupLogging();

			//Create and run ExcelServer
			ExcelServer excelServer=new ExcelServer();
			excelServer.run(argv);
		}catch(Exception ex){
			ExcelServer.getLogger().log(Level.SEVERE,"Exception in ExcelServer",ex);
		}
    }

    /**
     * Helper method which houses the selector and main processing loop. This 
     * is invoked by the run method.
     */
    public void go(String[] argv) throws Exception {


    	//Used to keep track of port being used for error messages
    	int port=mPortNumber;
    	
    	
    	for(int i=0;i<argv.length;i++){
    		
    		if(argv[i].equals("-port") == true){
    			i++;
    			port=Integer.parseInt(argv[i]);
    			
    			ExcelServer.setPortNumber(port);
    		}
    		
    	}
		ExcelServer.getLogger().log(Level.INFO,"Listening on port " + port);
		
		// open the listening channel
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		ServerSocket serverSocket = serverChannel.socket();
		
		serverSocket.setReuseAddress(false);
		
		// create a new selector
		Selector selector = Selector.open();
		
		try{
			// try to bind to the given port
			serverSocket.bind(new InetSocketAddress(port));
		}catch (Exception ex) {
			ExcelServer.getLogger().log(Level.SEVERE,"Exception in binding main port",ex);
			System.exit(1);
		}
		
		
		//Create the ping server
		PingServer pingServer=new PingServer(argv);
		
		//Initialize the ping server
		pingServer.init();
		
		//Start the ping server
		pingServer.start();
		
		
		// set non-blocking mode for the listening socket
		serverChannel.configureBlocking(false);
		
		// register the new socket channel with the selector to accept an incoming
		// connection
		serverChannel.register(selector,SelectionKey.OP_ACCEPT);

		while (true) {
			
			// this may block for a long time, upon return, the selected set
			// contains keys of the ready channels
				ExcelServer.getLogger().log(Level.FINE,"entering selector.select()");
				int n = selector.select();
				ExcelServer.getLogger().log(Level.FINE,"leaving selector.select() n="+n);
				
				
				if (n == 0)
					continue;

			Iterator it=selector.selectedKeys().iterator();
			while (it.hasNext()) {
				SelectionKey selected = (SelectionKey ) it.next();

				if (selected.isAcceptable()) {
					// get the listening channel
					ServerSocketChannel server = (ServerSocketChannel) selected.channel();
					SocketChannel clientChannel = server.accept();
					ExcelServer.getLogger().log(Level.FINE,"ExcelServer accepted socket");

					registerChannel(selector, clientChannel, SelectionKey.OP_READ);

				}

				if (selected.isReadable()) {
					readDataFromSocket(selected);
				}

				it.remove();
			}
		}

    }




    //helper for setting up channels
    protected void registerChannel(Selector selector,SelectableChannel channel,int ops) throws Exception {
    	if (channel == null)
    		return;

    	// set the new channel non-blocking
    	channel.configureBlocking(false);

    	// register it with the selector
    	channel.register(selector, ops, new CommState());
    }

    /** 
     * 
     * Called to spin up the ExcelServer running all requisite threads custom to ExcelServer
     *@throws java.lang.Exception
     * 
     */
            	
    public void run(String[] argv) throws Exception {
    	
    	
    	//Get number of usable threads
    	for(int i=0;i<argv.length;i++){

    		if(argv[i].equals("-numthreads") == true){
    			i++;
    			numThreads=Integer.parseInt(argv[i]);
    		}else if(argv[i].equals("-loglevel") == true){
    			i++;
    			ExcelServer.setLogLevel(Integer.parseInt(argv[i]));
    		}


    	}

    	//create thread pool
    	pool=new ThreadPool();
    	
    	//initialize thread pool
    	pool.initPool(numThreads);
    	
		try {
			go(argv);
		} catch (Exception ex) {
			ExcelServer.getLogger().log(Level.SEVERE,"Exception in ExcelServer",ex);
			System.exit(1);
		} catch (Throwable t) {
			ExcelServer.getLogger().log(Level.SEVERE,"Exception in ExcelServer",t);
			System.exit(1);
		}
    	
    }

	/**
	 * Helper method which hands a readable key to a worker thread
	 * @param key
	 */
	protected void readDataFromSocket(SelectionKey key) throws Exception {
		
		//retrieve worker from pool
		ExcelThread worker = pool.getWorker();
		
		if (worker == null) {
			ExcelServer.getLogger().log(Level.FINE,"no worker thread available");
			return;
		}
	
		ExcelServer.getLogger().log(Level.FINE,worker.getName() + ": calling serviceChannel : synch");
		
		//invoke worker thread
		worker.serviceChannel(key);
		
		ExcelServer.getLogger().log(Level.FINE,worker.getName() + ":   leaving serviceChannel : synch");
	}

	/**
	 *@return the logLevel
	 */
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 *@param logLevel the logLevel to set
	 */
	public static void setLogLevel(int logLevel) {
		ExcelServer.logLevel = logLevel;
	}
}
