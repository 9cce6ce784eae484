/*
 * Tests the print server by launching it as a separate JVM on freshly chosen ports and talking to
 * it over two sockets. On the request port it sends a length-prefixed file name and printer name
 * and expects a one-line reply. On the ping port it sends a single character and gets back a line
 * that begins with the request port. Each test calls startServer, which blocks until the ping port
 * accepts, sends messages through exchange, and for each successful print polls the printer's
 * output folder with awaitPrinted. The started process is kept in server and destroyed after every
 * test.
 */
package com.selberix.printserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs PrintServer as its own process and prints on the CUPS-PDF queue PDF, the default printer,
 * whose jobs land in /root/PDF when run as root.
 */
public class PrintServerTest
{
    /**
     * Folder that awaitPrinted polls; it is built from user.home, so it is the queue's output
     * folder only when the tests run as the user the queue writes for.
     */
    private static final File PDF_OUT = new File(System.getProperty("user.home"), "PDF");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startServer and read by stopServer and the ping tests; null until a test starts the
     * server.
     */
    private Process server;
    /**
     * Both ports are chosen anew by every startServer call and used by request and ping.
     */
    private int port;
    private int pingPort;

    /**
     * The null check covers tests that fail before startServer has run.
     */
    @After
    public void stopServer()
    {
        if (server != null)
            server.destroy();
    }

    @Test
    public void printsWithJPDFPrintAndRepliesErrors() throws Exception
    {
        File log = new File(tmp.getRoot(), "ps.log");
        // These options follow startServer's own, so -logfile appears twice on the command line,
        // and the final assertion looks for a rotated file beside this log.
        startServer("-numthreads", "2", "-numpingthreads", "1", "-loglevel", "4", "-logfile", log.getPath(),
                "-maxlogfilesize", "100000", "-logrotationcount", "2", "-key", "no-such-key");

        File pdf = makePdf("jp");
        // Taken before the request so that a PDF written while the request is still running
        // counts; awaitPrinted also accepts files up to one second older.
        long since = System.currentTimeMillis();
        assertEquals("1", request(pdf.getPath(), "PDF"));
        awaitPrinted(pdf, since);

        File other = makePdf("jpdefault");
        since = System.currentTimeMillis();
        // An empty printer name goes out as a zero length followed by an empty field; the reply
        // must still be 1 and the output must still appear in the same folder.
        assertEquals("1", request(other.getPath(), ""));
        awaitPrinted(other, since);

        // A failed request replies with a line that starts with 0, and names the file or printer
        // that caused it.
        String missing = request(new File(tmp.getRoot(), "missing.pdf").getPath(), "PDF");
        assertTrue(missing, missing.startsWith("0,") && missing.contains("missing.pdf"));
        String unknown = request(pdf.getPath(), "NoSuchPrinter");
        assertTrue(unknown, unknown.startsWith("0,") && unknown.contains("NoSuchPrinter"));
        assertTrue(new File(log.getPath() + ".0").exists()); // a generation number with -logrotationcount
    }

    @Test
    public void printsFileWithLatin1Name() throws Exception
    {
        startServer();
        // The folder name holds é, which request sends as one ISO-8859-1 byte, so the character
        // count in the length prefix matches the bytes on the wire.
        File pdf = new File(tmp.newFolder("caf\u00e9"), "latin" + System.nanoTime() + ".pdf");
        writePdf(pdf);
        long since = System.currentTimeMillis();
        assertEquals("1", request(pdf.getPath(), "PDF"));
        awaitPrinted(pdf, since);
    }

    @Test
    public void printsWithAdobeEngine() throws Exception
    {
        startServer("-printengine", "Adobe");
        File pdf = makePdf("adobe");
        long since = System.currentTimeMillis();
        assertEquals("1", request(pdf.getPath(), "PDF"));
        awaitPrinted(pdf, since);
    }

    @Test
    public void pingRepliesPortAndXStops() throws Exception
    {
        startServer();
        // Both ping characters get the same reply; after X the process must exit with status 0
        // within 20 seconds.
        assertEquals(port + ",2", ping("p"));
        assertEquals(port + ",2", ping("X"));
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }

    @Test
    public void pingClosesConnectionsResetByClient() throws Exception
    {
        startServer();
        assertEquals(port + ",2", ping("p"));
        // Process.pid() is not in the Java 8 API that the build compiles against.
        File fds = new File("/proc/" + Process.class.getMethod("pid").invoke(server) + "/fd");
        // The baseline comes after one ping; the 20 connections below are closed with a reset, and
        // fewer than 10 descriptors may remain above this count.
        int before = fds.list().length;
        for (int i = 0; i < 20; i++)
        {
            Socket socket = new Socket("127.0.0.1", pingPort);
            socket.getOutputStream().write('p');
            socket.setSoLinger(true, 0); // close sends a reset
            socket.close();
        }
        // Polls for up to 50 × 100 ms = 5 s, giving the server time to close the reset sockets.
        for (int i = 0; i < 50 && fds.list().length >= before + 10; i++)
            Thread.sleep(100);
        assertTrue(fds.list().length + " open, " + before + " before", fds.list().length < before + 10);
    }

    @Test
    public void printTestPrintsItsFixedFile() throws Exception
    {
        // The fixed name is a relative path on Linux, here below the working directory.
        File fixed = new File("c:/perforce/dev/latest/modules/PrintServer/PivotTable.pdf");
        // Creates a directory tree named c: under the working directory; the finally block removes
        // it again.
        fixed.getParentFile().mkdirs();
        try
        {
            writePdf(fixed);
            long since = System.currentTimeMillis();
            // Runs in this JVM with no arguments; the test only checks that a PDF named after the
            // fixed file reaches the output folder.
            PrintTest.main(new String[0]);
            awaitPrinted(fixed, since);
        }
        finally
        {
            delete(new File("c:"));
        }
    }

    private void startServer(String... options) throws Exception
    {
        // Runs the same java binary and class path as the tests; options are appended after the
        // defaults, and output plus errors go to server.out.
        port = freePort();
        pingPort = freePort();
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), PrintServer.class.getName(),
                "-port", "" + port, "-pingport", "" + pingPort, "-logfile", new File(tmp.getRoot(), "server.log").getPath()));
        command.addAll(Arrays.asList(options));
        server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "server.out")).start();
        // Retries every 100 ms, and once i passes 200 it rethrows the connection error, which is
        // about 202 attempts or 20 s in all.
        for (int i = 0; ; i++)
        {
            try
            {
                new Socket("127.0.0.1", pingPort).close();
                return;
            }
            catch (Exception ex)
            {
                if (i > 200)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Binding port 0 lets the system pick a free port, and the socket is closed so the server can
     * bind that number.
     */
    private static int freePort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    /**
     * Each field is its character count, a comma, the text, then a comma; for example /tmp/a.pdf
     * on PDF gives 10,/tmp/a.pdf,3,PDF,
     */
    private String request(String fileName, String printerName) throws Exception
    {
        return exchange(port, fileName.length() + "," + fileName + "," + printerName.length() + "," + printerName + ",");
    }

    private String ping(String text) throws Exception
    {
        return exchange(pingPort, text);
    }

    /**
     * Opens one connection per message and waits up to 60 s for a single line; readLine gives null
     * if the server closes without replying.
     */
    private static String exchange(int toPort, String text) throws Exception
    {
        Socket socket = new Socket("127.0.0.1", toPort);
        try
        {
            socket.setSoTimeout(60000);
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes("ISO-8859-1"));
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
        }
        finally
        {
            socket.close();
        }
    }

    private File makePdf(String prefix) throws Exception
    {
        File pdf = new File(tmp.getRoot(), prefix + System.nanoTime() + ".pdf");
        writePdf(pdf);
        return pdf;
    }

    private static void writePdf(File pdf) throws Exception
    {
        // A one-page blank PDF written with PDFBox, enough for the printer to produce output.
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.save(pdf);
        document.close();
    }

    /**
     * Waits for a new, complete PDF from CUPS-PDF whose name starts with the printed file's base name,
     * and deletes it.
     */
    private static void awaitPrinted(File printed, long since) throws Exception
    {
        // Strips .pdf to get the prefix the output file must start with, e.g. jp123.pdf gives
        // jp123; 600 polls of 100 ms allow 60 s.
        String base = printed.getName().replace(".pdf", "");
        for (int i = 0; i < 600; i++)
        {
            File[] files = PDF_OUT.listFiles();
            // listFiles returns null while the folder does not exist yet, and that is treated as
            // empty so the polling goes on.
            for (File f : files == null ? new File[0] : files)
            {
                // A match needs the prefix, a modification time no more than a second before the
                // request, and a non-zero length.
                if (f.getName().startsWith(base) && f.lastModified() >= since - 1000 && f.length() > 0)
                {
                    Thread.sleep(500);
                    f.delete();
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no PDF for " + base + " in " + PDF_OUT);
    }

    private static void delete(File file)
    {
        // Depth-first removal: listFiles is null for a plain file, so children are deleted before
        // their directory.
        File[] files = file.listFiles();
        for (File f : files == null ? new File[0] : files)
            delete(f);
        file.delete();
    }
}
