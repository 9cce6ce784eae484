/*
 * Turns a source XML file into a spreadsheet document by filling placeholders in an XSLT
 * stylesheet, running it over the source, and appending the output under the root element of a
 * workbook template read from disk. run parses the command-line switches into the fields and then
 * calls either go or goMultipleWorkSheet. go transforms the whole source in one pass.
 * goMultipleWorkSheet transforms each child element of the source root separately, with its own
 * sheet name. renameAttributes does the placeholder substitution on a parsed stylesheet in place,
 * and dump serializes any DOM node to a stream for the final workbook, the temporary files and the
 * debug output.
 */
package com.selberix.excel;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExportAsExcel {
	private String                      mXmlFile;
	/**
	 * Directory for the temporary per-worksheet files; it is read only in multi-worksheet mode.
	 */
	private String                      mOutputDir;
	private String                      mOutputFile;
	private String                      mAggregateTag;
	private String                      mLangEncoding;
	private String cachedir; 
	private String xslt;
	private String xsltForAttribute;
	private String mReportName;
	private boolean mMultipleWorkSheet = false;
	/**
	 * Set by the -suppressExcelHeaders switch, and also turned on (never off) when the source root
	 * carries suppressExcelHeaders="1"; it is written into the stylesheet as "1" or "0".
	 */
	private boolean mSuppressExcelHeaders = false;
	private boolean mExcelModeElement = false;
	private String mWorkBook;
	private boolean mDisplayLog = false;
	
	/**
	 * Walks the node and every descendant depth first, and in each attribute value replaces every
	 * occurrence of replaced with replacer; with replacer "Sales", "MyReport_total" becomes
	 * "Sales_total". Only attribute values change, never text or names. The document is edited in
	 * place, so a placeholder can be filled only once per parse. A null replacer makes
	 * String.replace throw NullPointerException.
	 */
	private void renameAttributes(Node n, String replaced, String replacer) {
		NamedNodeMap m = n.getAttributes();
		if (m != null){
			for (int j=0;j<m.getLength();j++){
				Attr a = (Attr)m.item(j);
				String newValue = a.getValue().replace(replaced, replacer);
				if (n.getNodeType() == Node.ELEMENT_NODE){
					Element e = (Element)n;
					// Setting an existing name overwrites its value without adding an attribute,
					// so the map length and indexes stay the same during the loop.
					e.setAttribute(a.getName(), newValue);
				}
			}
		}
		NodeList l = n.getChildNodes();
		for (int i=0;i<l.getLength();i++){
			Node child = l.item(i);
			renameAttributes(child, replaced, replacer);
		}
	}
	/**
	 * Serializes the node with an identity Transformer; the output encoding is set only when
	 * -encoding was given, otherwise the transformer's default applies.
	 */
	private void dump(Node doc, StreamResult result) throws Exception{
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		if (mLangEncoding != null)
			transformer.setOutputProperty(OutputKeys.ENCODING, mLangEncoding);
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}
	/**
	 * Single-sheet path: MyReport and MySheetName both take the report name, and aggregate takes
	 * the aggregate tag.
	 */
	private void go() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);  // default=false
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xsltDoc = null;
		if ( mExcelModeElement ) 
			xsltDoc = builder.parse(new File(xslt));
		else
			xsltDoc = builder.parse(new File(xsltForAttribute));
		Document workbook = builder.parse(new File(mWorkBook)); 
		Document sourceXml = builder.parse(new File(mXmlFile)); 
		// The source is parsed here only to read flags from its root attributes; the
		// transformation below reads the file again as a stream.
		NamedNodeMap m  = sourceXml.getDocumentElement().getAttributes();
		if (m != null){
			for (int j=0;j<m.getLength();j++){
				Attr a = (Attr)m.item(j);
				if (a.getName().equals("suppressExcelHeaders") && a.getValue().equals("1"))
					mSuppressExcelHeaders = true;
			}
		}
		renameAttributes(xsltDoc, "MyReport", mReportName);
		renameAttributes(xsltDoc, "MySheetName", mReportName);
		renameAttributes(xsltDoc, "aggregate", mAggregateTag);
		if ( mSuppressExcelHeaders)
			renameAttributes(xsltDoc, "suppress_Excel_Headers","1");
		else
			renameAttributes(xsltDoc, "suppress_Excel_Headers","0");
		if ( mDisplayLog){
			System.err.println("dumping transformed xslt");
			dump(xsltDoc, new StreamResult(System.err));
		}
		TransformerFactory xsltFactory = TransformerFactory.newInstance();
		// Must come after every renameAttributes call, because the stylesheet is compiled from the
		// DOM as it stands here.
		Templates templates = xsltFactory.newTemplates(new DOMSource(xsltDoc));
		Transformer toExcel = templates.newTransformer();
		
		File excelFile = new File(mOutputFile); 
		// A DOMResult built on a node appends the transformation output as children of that node,
		// so the results land inside the template's root element after its existing content.
		DOMResult workResult = new DOMResult(workbook.getDocumentElement());
		toExcel.transform(new StreamSource(new File(mXmlFile)), workResult);
		StreamResult excelStream = new StreamResult(excelFile);
		// The whole workbook, template content plus appended output, is written to the output
		// file.
		dump(workbook, excelStream);

	}
	/**
	 * Multi-sheet path: each element child of the source root gets its own transformation, whose
	 * output is appended to the same workbook root in document order; the workbook is written once
	 * at the end.
	 */
	private void goMultipleWorkSheet() throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);  // default=false
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document workbook = builder.parse(new File(mWorkBook)); 
		Document sourceXml = builder.parse(new File(mXmlFile)); 
		File excelFile = new File(mOutputFile); 
		// check to see if excel headers are suppressed
		NamedNodeMap m  = sourceXml.getDocumentElement().getAttributes();
		if (m != null){
			for (int j=0;j<m.getLength();j++){
				Attr a = (Attr)m.item(j);
				if (a.getName().equals("suppressExcelHeaders") && a.getValue().equals("1"))
					mSuppressExcelHeaders = true;
			}
		}
		// Iterates the document's own children; only the root element has element children, so
		// top-level comments or processing instructions yield no sheets.
		NodeList roots = sourceXml.getChildNodes();
		for (int i=0;i<roots.getLength();i++) {
			int sheet = 0;
			Node  root = roots.item(i);
			NodeList worksheets = root.getChildNodes();
			for (int j=0;j<worksheets.getLength();j++){
				Node worksheet = worksheets.item(j);
				// Skipping text and other non-element children keeps sheet numbering dense: for a
				// root holding <a/>, whitespace, <b/>, the sheets are named Sheet1 and Sheet2.
				if ( worksheet.getNodeType() != Node.ELEMENT_NODE)
					continue;
				sheet++;

				// Parsed again for every sheet because renameAttributes edits it in place; a
				// reused copy would no longer contain the placeholders after the first sheet.
				Document xsltDoc = null;
				if ( mExcelModeElement ) 
					xsltDoc = builder.parse(new File(xslt));
				else
					xsltDoc = builder.parse(new File(xsltForAttribute));
				
				// MyReport takes the worksheet's element name, while MySheetName takes the
				// sequential Sheet number.
				renameAttributes(xsltDoc, "MyReport", worksheet.getNodeName());
				renameAttributes(xsltDoc, "MySheetName", "Sheet"+sheet);
				renameAttributes(xsltDoc, "aggregate", mAggregateTag);
				if ( mSuppressExcelHeaders)
					renameAttributes(xsltDoc, "suppress_Excel_Headers","1");
				else
					renameAttributes(xsltDoc, "suppress_Excel_Headers","0");
				if ( mDisplayLog){
					System.err.println("dumping transformed xslt for worksheet node=" + worksheet.getNodeName());
					System.err.println("i="+i+" j="+j);
					dump(xsltDoc, new StreamResult(System.err));
				}
				// create template from stylesheet
				TransformerFactory xsltFactory = TransformerFactory.newInstance();
				Templates templates = xsltFactory.newTemplates(new DOMSource(xsltDoc));
				Transformer toExcel = templates.newTransformer();
				
				DOMResult workResult = new DOMResult(workbook.getDocumentElement());
				// The worksheet subtree is serialized to a temporary file in the output directory
				// and read back as the transformation input, so the stylesheet sees that element
				// as its document root.
				File tempFile = File.createTempFile(worksheet.getNodeName() + "_sheet", ".xml", new File(mOutputDir));
				try {
						StreamResult xmlStream = new StreamResult(tempFile);
					dump(worksheet, xmlStream);
					StreamSource input = new StreamSource(tempFile);
					toExcel.transform(input, workResult);
				} finally {
					// Deleted in finally so the temporary file is removed whether or not the
					// transformation fails.
					tempFile.delete();
				}
			}
		}
		StreamResult excelStream = new StreamResult(excelFile);
		dump(workbook, excelStream);
	}

	/**
	 * Each value switch consumes the next argument through ++i, so a switch given last without a
	 * value throws ArrayIndexOutOfBoundsException; unrecognized arguments are skipped. Boolean
	 * switches are true only for "true" in any letter case, per Boolean.parseBoolean.
	 */
	private void run(String[] argv) throws Exception {
		for (int i=0; i<argv.length; i++) {
			if (argv[i].equals("-xml")) {
				mXmlFile = argv[++i];
		} else if (argv[i].equals("-dir")) {
			mOutputDir = argv[++i];
		} else if (argv[i].equals("-file")) {
			mOutputFile = argv[++i];
		} else if (argv[i].equals("-aggregateTag")) {
			mAggregateTag = argv[++i];
		} else if (argv[i].equals("-encoding")) {
			mLangEncoding = argv[++i];
		} else if (argv[i].equals("-cachedir")) {
			cachedir = argv[++i];
		} else if (argv[i].equals("-xsl")) {
			xslt = argv[++i];
		}else if (argv[i].equals("-xslForAttribute")) {
			xsltForAttribute = argv[++i];
		}else if (argv[i].equals("-reportname")) {
			mReportName = argv[++i];
		}else if (argv[i].equals("-multiworksheet")) {
			mMultipleWorkSheet = Boolean.parseBoolean(argv[++i]);
		}else if (argv[i].equals("-suppressExcelHeaders")) {
			mSuppressExcelHeaders = Boolean.parseBoolean(argv[++i]);
		}else if (argv[i].equals("-excelModeElement")) {
			mExcelModeElement = Boolean.parseBoolean(argv[++i]);
		}else if (argv[i].equals("-displaylog")) {
			mDisplayLog = Boolean.parseBoolean(argv[++i]);
		} else if (argv[i].equals("-workbook")) {
			mWorkBook = argv[++i];
		} else if (argv[i].equals("-h")) {
			System.out.println("Switches:");
			System.out.println("\t-xmfile xmlfile");
			System.out.println("\t-dir outputdir");
			System.out.println("\t-file outputfile");
			System.out.println("\t-cachedir cachedir");
			System.out.println("\t-xsl xslt");
			System.out.println("\t-aggregateTag aggregateTag");
			System.out.println("\t-encoding encoding");
			System.out.println("\t-reportname reportname");
			System.out.println("\t-multiworksheet boolean");
			System.out.println("\t-workbook workbook");
			System.out.println("\t-suppressExcelHeaders boolean");
			System.out.println("\t-excelModeElement boolean");
			System.out.println("\t-displaylog boolean");
			System.exit(1);
		} 
	}
	// Logs the effective settings once all switches are parsed.
	if ( mDisplayLog){
		System.err.println("generating Excel spreadsheet");
		System.err.println("xmlfile="+mXmlFile);
		System.err.println("xslt="+xslt);
		System.err.println("xsltForAttribute="+xsltForAttribute);
		System.err.println("output file="+mOutputFile);
		System.err.println("output dir=" + mOutputDir);
		System.err.println("report name=" + mReportName);
		System.err.println("workbook=" + mWorkBook);
		System.err.println("aggregateTag=" + mAggregateTag);
		System.err.println("suppressExcelHeaders=" + mSuppressExcelHeaders);
		System.err.println("mulitworksheet=" + mMultipleWorkSheet);
		System.err.println("excelModeElement=" + mExcelModeElement);

	}
	// Only mMultipleWorkSheet chooses the path; go ignores mOutputDir and goMultipleWorkSheet
	// ignores mReportName.
	if (mMultipleWorkSheet)
		goMultipleWorkSheet();
	else
		go();
}
public static void main(String[] argv) throws Exception {
	ExportAsExcel app = new ExportAsExcel();
	app.run(argv);
}
}
