// Stand-in for com.qoppa.pdfPrint.PDFPrint of the commercial jPDFPrint library (see README): it
// opens the PDF with Apache PDFBox and prints it with Java's printing (javax.print, java.awt.print).
// It has no licence: setKey makes no key work.
package com.qoppa.pdfPrint;

import com.qoppa.pdf.PrintSettings;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class PDFPrint
{
    private final String fileName;
    private final PDDocument document;

    /**
     * Opens the PDF file; a missing or unreadable file throws. The second argument is not used.
     */
    public PDFPrint(String fileName, Object password) throws IOException
    {
        this.fileName = fileName;
        this.document = Loader.loadPDF(new File(fileName));
    }

    /**
     * No key is ever valid for the stand-in: it returns false and printing goes on as without a key.
     */
    public static boolean setKey(String key)
    {
        return false;
    }

    public void print(String printerName, PrintSettings settings) throws PrinterException
    {
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
        {
            if (service.getName().equals(printerName))
            {
                print(service);
                return;
            }
        }
        throw new PrinterException("No printer named " + printerName);
    }

    public void printToDefaultPrinter(PrintSettings settings) throws PrinterException
    {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        if (service == null)
        {
            throw new PrinterException("No default printer");
        }
        print(service);
    }

    /**
     * Prints on the default printer.
     */
    public void print(PrintSettings settings) throws PrinterException
    {
        printToDefaultPrinter(settings);
    }

    public void close() throws IOException
    {
        document.close();
    }

    private void print(PrintService service) throws PrinterException
    {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(service);
        job.setJobName(new File(fileName).getName());
        job.setPageable(new PDFPageable(document));
        job.print();
    }
}
