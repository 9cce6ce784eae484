/*
 * Prints by launching an external program: the system property adobe is split on whitespace into
 * the command, followed by /t, the PDF name and, when not empty, the printer name. The reply is
 * "1" once the process has been started, not when printing ends, and "0," plus the exception text
 * if starting it fails.
 */
package com.selberix.printserver;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class AdobeThread extends 	AbstractThread{
  public void transform(String pdfFileName, String printerName, StringHolder ret) {
    try{
      String adobeReader = System.getProperty("adobe");
      PrintServer.getLogger().log(Level.INFO,"adobeReader=" + adobeReader + " pdfFileName=" + pdfFileName + " printerName=" + printerName);
      List<String> command = new ArrayList<String>();
      StringTokenizer readerTokens = new StringTokenizer(String.valueOf(adobeReader));
      while (readerTokens.hasMoreTokens()) {
        command.add(readerTokens.nextToken());
      }
      command.add("/t");
      command.add(pdfFileName);
      if(!printerName.equals("")){
        command.add(printerName);
      }
      Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
      ret.value = "1";

      }

      catch(Exception ex) {
       ret.value = "0" + "," + ex.toString();
     }
  }
}
