// Stand-in for com.qoppa.pdf.PrintSettings of the commercial jPDFPrint library (see README):
// the callers only create it with its defaults, so it holds no settings.
package com.qoppa.pdf;

public class PrintSettings
{
    public PrintSettings()
    {
    }
}
