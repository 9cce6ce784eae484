/*
 * Per-connection parser state attached to each selection key and advanced by
 * AbstractThread.drainChannel.
 */
package com.selberix.printserver;

public class CommState {
  public String pdfFileName   = "";
  public String printerName = "";
  public int fileNum = 0; //pdffile = 0, printfile = 1, done = 2

  public String incount = "";
  public int state = AbstractThread.GET_COUNT;
  public String filename = "";
  public int countbyte = 0;
}
