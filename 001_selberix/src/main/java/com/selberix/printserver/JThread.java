/*
 * Prints a PDF through the qoppa PDFPrint library, to the named printer or to the default one when
 * the name is empty, and reports "1" or "0," plus the error text. Also provides a helper that maps
 * the server's log level onto two java.util.logging loggers and a helper that rewrites a bracketed
 * file name into a slash-separated path.
 */
package com.selberix.printserver;

import com.qoppa.pdf.PrintSettings;
import com.qoppa.pdfPrint.PDFPrint;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JThread extends AbstractThread {

  public JThread() {
  }

  public void transform(String pdfFileName, String printerName, StringHolder ret) {
        try {
        PrintServer.getLogger().log(Level.INFO, getName() + ": entering jPDFPrint");
        PDFPrint pPDFPrint  = new PDFPrint (pdfFileName, null);
        try {
          if (!printerName.equals("")){
            pPDFPrint.print(printerName, new PrintSettings( ));
          }
          else{
            pPDFPrint.printToDefaultPrinter(new PrintSettings());
          }
        }
        finally {
          // Closed in finally so the document is released even when printing throws.
          pPDFPrint.close ();
        }
      PrintServer.getLogger().log(Level.INFO, getName() + ": leaving jPDFPrint");
      ret.value = "1";

      }

        catch(Exception ex) {
          ex.printStackTrace();
          PrintServer.getLogger().log(Level.SEVERE, getName() + ": exception calling PDFPrint: ",ex);
          ret.value = "0" + "," + ex.toString();
          PrintServer.getLogger().log(Level.INFO, getName() + ": leaving jPDFPrint");
        }
       catch(Throwable ex) {
          ex.printStackTrace();
          PrintServer.getLogger().log(Level.SEVERE, getName() + ": fatal exception calling PDFPrint: ",ex);
          ret.value = "0" + "," + ex.toString();
          PrintServer.getLogger().log(Level.INFO, getName() + ": leaving jPDFPrint");
        }
  }

  public static void configJDKLogger() {
         // SEVERE is kept when the server's level matches none of the five constants.
         Level level = Level.SEVERE;
        if (PrintServer.getLogLevel() == PrintServer.LOG_ERRORS) {
          level = Level.SEVERE;
        }
        else if (PrintServer.getLogLevel() == PrintServer.LOG_WARNINGS) {
          level = Level.WARNING;
        }
        else if (PrintServer.getLogLevel() == PrintServer.LOG_INFO) {
          level = Level.INFO;
        }
        else if (PrintServer.getLogLevel() == PrintServer.LOG_DEBUG) {
          level = Level.FINE;
        }
        else if (PrintServer.getLogLevel() == PrintServer.NO_LOGGING) {
          level = Level.OFF;
        }
         // Configure logging for JDK's java.util.logging
        Logger rootLogger = Logger.getLogger("org.apache.fop");
        rootLogger.setLevel(level);
        Logger rootLogger2 = Logger.getLogger("org.apache.xmlgraphics");
        rootLogger2.setLevel(level);
        if (PrintServer.getFileHandler() != null) {
          rootLogger.addHandler(PrintServer.getFileHandler());
          rootLogger2.addHandler(PrintServer.getFileHandler());

        }

  }

  /**
   * Example: DISK:[DIR.SUB]FILE.PDF has its last dot marked with *, gets a leading /, colons and
   * remaining dots become /, [ is dropped, ] becomes /, and * turns back into a dot, giving
   * /DISK/DIR/SUB/FILE.PDF. Without a dot nothing is marked, and any * already present also
   * becomes a dot.
   */
  public String convertToVMS(String filename) {
      int pos = filename.lastIndexOf(".");
      String filename1 = "";
      for (int i = 0; i < filename.length(); i++) {
        if (pos != i) {
          filename1 += filename.charAt(i);
        }
        else {  // just replace the extension
          filename1 += "*";
        }
      }

      filename1 = "/" + filename1; //add root
      filename1 = filename1.replace(":", "/");
      filename1 = filename1.replace(".", "/");
      filename1 = filename1.replace("[", "");
      filename1 = filename1.replace("]", "/");
      filename1 = filename1.replace("*", ".");

      return filename1;
  }
}
