/*
 * Standalone check that prints one fixed PDF file through PDFPrint, reporting any failure as a
 * stack trace.
 */
package com.selberix.printserver;

import com.qoppa.pdfPrint.PDFPrint;

public class PrintTest
{
    public static void main( String[] args)
    {
        try {
            PDFPrint pdfPrint = new PDFPrint("c:/perforce/dev/latest/modules/PrintServer/PivotTable.pdf", null);
            pdfPrint.print(null);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }
}
