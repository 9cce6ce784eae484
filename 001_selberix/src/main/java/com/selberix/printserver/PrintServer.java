/*
 * Runs a multi-threaded print server. main reads the logging and key options, sets up a rotating
 * log file, then passes the full argument list to run. run starts a pool of print worker threads
 * and calls go. go binds a non-blocking listening socket, starts the ping server and loops on a
 * selector, registering each accepted connection for reads and handing each readable key to an
 * idle worker. main, run and go each scan the arguments for their own options and skip the rest,
 * and the same array also goes to the ping server.
 */
package com.selberix.printserver;

import com.qoppa.pdfPrint.PDFPrint;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrintServer {

    /**
     * Codes accepted by -loglevel; setupLogging maps each one to a java.util.logging Level.
     */
    public static final int NO_LOGGING = 0;  // none set up
    public static final int LOG_ERRORS = 1;  // logger items are Level.SEVERE
    public static final int LOG_WARNINGS = 2; // logger items: errors (Level.SEVERE) and warnings (Level.WARNING)
    public static final int LOG_INFO = 3;  //logger items: errors (Level.SEVERE), warnings(Level.WARNING) and info (Level.INFO)
    public static final int LOG_DEBUG = 4;  //logger items are Level.FINE

    public static int getPortNumber() {
        return mPortNumber;
    }

    public static void setPortNumber(int mPortNumber) {
        PrintServer.mPortNumber = mPortNumber;
    }

    /**
     * Default listening port; go stores the -port value here so getPortNumber reports the
     * requested port.
     */
    public static int mPortNumber = 4321;

    private static int numThreads = 5;

    protected ThreadPool pool;

    private static int logLevel = LOG_INFO;

    /**
     * FileHandler pattern, where %h is the user's home directory; -logfile replaces it.
     */
    private static String logfile = "%h/printserver.log";
    /**
     * With these defaults the handler writes up to 32000 bytes per file across at most 100 files,
     * then reuses the oldest.
     */
    private static final int LOG_ROTATION_COUNT = 100;  // keep 100 log files
    private static final int MAX_FILE_SIZE = 32000;   // max file size in bytes

    private static int logRotationCount = LOG_ROTATION_COUNT;
    private static int maxFileSize = MAX_FILE_SIZE;

    public static Logger  getLogger()
    {
        return logger;
    }

    private final static Logger logger = Logger.getLogger(PrintServer.class.getName());

    public static FileHandler getFileHandler() {
        return fileHandler;
    }

    /**
     * Stays null until setupLogging creates the handler, and remains null if that fails.
     */
    private static FileHandler fileHandler = null;

    /**
     * Sets the class logger's level from logLevel and attaches the rotating file handler; main
     * calls it once, after parsing, so the file options take effect.
     */
    private static void setupLogging() {

        Level level = Level.SEVERE;  //Log Errors is the default, if not set explictly

        // A value outside 0 to 4 matches no branch and keeps SEVERE; for example, -loglevel 4
        // gives FINE and -loglevel 0 gives OFF.
        if(getLogLevel() == PrintServer.LOG_ERRORS) {
            level = Level.SEVERE;
        }
        else if(getLogLevel() == PrintServer.LOG_WARNINGS) {
            level = Level.WARNING;
        }
        else if(getLogLevel() == PrintServer.LOG_INFO) {
            level = Level.INFO;
        }
        else if(getLogLevel() == PrintServer.LOG_DEBUG) {
            level = Level.FINE;
        }
        else if(getLogLevel() == PrintServer.NO_LOGGING) {
            level = Level.OFF;
        }

        Logger.getLogger(PrintServer.class.getName()).setLevel(level);

        // If the handler can't be created, the error goes only to the logger's other handlers and
        // the server runs without a log file.
        try
        {
            fileHandler = new FileHandler(logfile, maxFileSize, logRotationCount);
            Logger.getLogger(PrintServer.class.getName()).addHandler(fileHandler);
        }
        catch(Exception ex) {
            PrintServer.logger.log(Level.SEVERE, "Can't create log file handler", ex);
        }
    }

    /**
     * Any exception is logged here and ends main, including an option given without its value
     * (index past the end) or a non-numeric number.
     */
    public static void main(String argv[])
    {
        try {
            for(int i=0; i<argv.length; i++)
            {
                // -h prints usage and exits before anything starts, even if other options follow
                // it.
                if(argv[i].equals("-h"))
                {
                    System.out.println("Program options:");
                    System.out.println("\t-port nnnnn");
                    System.out.println("\t-numthreads nnn");
                    System.out.println("\t-loglevel level");
                    System.out.println("\t-logfile filename");
                    System.out.println("\t-maxlogfilesize maximum log file size");
                    System.out.println("\t-logrotationcount maximum number of log files then cycles ");
                    System.out.println("\t-numpingthreads n");
                    System.out.println("\t-pingport nnnn");
                    System.out.println("\t-key <licensekey>");
                    System.out.println("\t-printengine (<Adobe|jPDFPrint> jPDFPrint is default )");
                    System.exit(0);
                }
                else if(argv[i].equals("-loglevel"))
                {
                    i++;
                    setLogLevel(Integer.parseInt(argv[i]));
                }
                else if(argv[i].equals("-logfile"))
                {
                    i++;
                    logfile = argv[i];
                }
                else if(argv[i].equals("-maxlogfilesize"))
                {
                    i++;
                    maxFileSize= Integer.parseInt(argv[i]);
                }
                else if(argv[i].equals("-logrotationcount"))
                {
                    i++;
                    logRotationCount= Integer.parseInt(argv[i]);
                }
                else if(argv[i].equals("-key"))
                {
                    i++;
                    String key = argv[i];
                    // The key is set before run creates the workers, so every print thread starts
                    // with it.
                    PDFPrint.setKey(key);
                }
            }

            // Logging starts only after the whole loop, so the log file options apply in any
            // order.
            setupLogging();
            new PrintServer().run(argv);

        } catch (Exception ex) {
            PrintServer.getLogger().log(Level.SEVERE, "Exception in PrintServer", ex);
        }
    }

    /**
     * Binds the port and runs the selector loop forever; it ends only by exception or by exit on a
     * bind failure. run must build the pool first, because readDataFromSocket takes workers from
     * it.
     */
    @SuppressWarnings("unchecked")
    public void go(String argv[]) throws Exception
    {
        int port = mPortNumber;

        for(int i=0; i<argv.length; i++)
        {
            if(argv[i].equals("-port"))
            {
                i++;
                port = Integer.parseInt(argv[i]);
                setPortNumber(port);
            }
        }

        PrintServer.getLogger().log(Level.INFO, "Listening on port " + port);

        // setup main listener
        ServerSocketChannel serverChannel = ServerSocketChannel.open();

        ServerSocket serverSocket = serverChannel.socket();
        // Reuse is set before binding, since its effect is not defined once the socket is bound.
        serverSocket.setReuseAddress(false);

        // setup  selector
        Selector selector = Selector.open();

        try{
            // A bind failure, such as the port already in use, ends the process with status 1
            // before the ping server starts.
            serverSocket.bind(new InetSocketAddress(port));
        }
        catch(Exception ex)
        {
            PrintServer.getLogger().log(Level.SEVERE, "Exception in binding main port", ex);
            System.exit(1);
        }

        // start ping server
        PingServer pingServer = new PingServer(argv);
        pingServer.init();
        pingServer.start();

        // The channel must be non-blocking before register, or register throws
        // IllegalBlockingModeException.
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        while(true)
        {
            PrintServer.getLogger().log(Level.FINE, "entering selector.select()");
            int n = selector.select();     // blocks
            PrintServer.getLogger().log(Level.FINE, "leaving selector.select() n=" + n);

            // select can return 0, for example after a wakeup, with no keys to handle.
            if(n == 0)
                continue;

            Iterator it = selector.selectedKeys().iterator();

            while (it.hasNext())
            {
                SelectionKey key = (SelectionKey) it.next();

                if (key.isAcceptable())
                {
                    ServerSocketChannel server = (ServerSocketChannel) key
                            .channel();

                    // In non-blocking mode accept returns null when no connection is pending;
                    // registerChannel skips null.
                    SocketChannel channel = server.accept();

                    PrintServer.getLogger().log(Level.FINE, "PrintServer accepted socket");

                    registerChannel(selector, channel, SelectionKey.OP_READ);
                }

                if (key.isReadable())
                {
                    readDataFromSocket(key);
                }

                // The selector never clears its selected-key set itself, so each handled key is
                // removed here, or it would be handled again on the next pass.
                it.remove();
            }
        }
    }

    /**
     * Each accepted connection gets its own new CommState as the key's attachment.
     */
    protected void registerChannel(Selector selector, SelectableChannel channel,int ops) throws Exception
    {
        if (channel == null)
        {
            return;
        }

        channel.configureBlocking(false);
        channel.register(selector, ops, new CommState());
    }

    /**
     * Reads -numthreads, -loglevel and -printengine, builds the pool for that engine, then enters
     * go.
     */
    public void run(String argv[]) throws Exception
    {
        String threadtype = "jPDFPrint";

        for(int i=0; i<argv.length; i++)
        {
            if(argv[i].equals("-numthreads"))
            {
                i++;
                numThreads = Integer.parseInt(argv[i]);
            }
            else if(argv[i].equals("-loglevel"))
            {
                i++;
                setLogLevel(Integer.parseInt(argv[i]));
            }
            else if(argv[i].equals("-printengine"))
            {
                i++;
                threadtype = argv[i];
            }
        }

        Properties options = null;

        pool = new ThreadPool();

        // For the non-default engine, PrintServer.properties is loaded into the system properties
        // from the parent directory of this class's code source location. Any failure there is
        // ignored and the pool is still built.
        if(threadtype.equals("Adobe"))
        {
            try
            {
                URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
                File file = new File(url.toURI());
                String parent = file.getParent();
                System.out.println("url=" + url + " parent=" + parent);

                File properties = new File(parent, "PrintServer.properties");
                FileInputStream in = new FileInputStream(properties);
                System.getProperties().load(in);
                in.close();

                String adobeReader = System.getProperty("adobe");
                System.out.println("adobeReader=" + adobeReader);
            }
            catch(Exception ex)
            {
            }

        }

        // Workers start before go binds the port, so the pool is ready when the first read event
        // arrives.
        pool.initPool(numThreads, threadtype);

        try
        {
            go(argv);
        }
        catch (Exception ex)
        {
            PrintServer.getLogger().log(Level.SEVERE, "Exception in PrintServer", ex);
            System.exit(1);
        }
        catch(Throwable t)
        {
            // Errors, not just exceptions, also end the process with status 1.
            PrintServer.getLogger().log(Level.SEVERE, "Exception in PrintServer", t);
            System.exit(1);
        }
    }

    /**
     * Runs serviceChannel on the selector thread. getWorker has removed the worker from the idle
     * list, and this method does not put it back.
     */
    protected void readDataFromSocket(SelectionKey key) throws Exception {

        AbstractThread worker = pool.getWorker();

        // if no threads available, do nothing. key will stay in the socket and the
        // client will hang until a thread processes it.

        if(worker == null)
        {
            // With no idle worker, the key stays registered for reading, so a later select reports
            // it again while its data is unread.
            PrintServer.getLogger().log(Level.FINE, "no worker thread available");
            return;
        }

        PrintServer.getLogger().log(Level.FINE, worker.getName() + ": calling serviceChannel : synch");
        worker.serviceChannel(key);
        PrintServer.getLogger().log(Level.FINE, worker.getName() + ":   leaving serviceChannel : synch");

    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Only stores the value; the logger's level is set from it when setupLogging runs.
     */
    public static void setLogLevel(int logLevel) {
        PrintServer.logLevel = logLevel;
    }
}
