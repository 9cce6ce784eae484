package com.selberix.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts an XML export into an .xlsx package. It builds the OOXML parts under a temporary
 * directory, then zips that directory into the output file.
 */
public class ExportAsXlsx {
    /**
     * xml file input
     */
    private String mXmlFile;
	
	/**
	 * output directory to place output xlsx file. If not specified current directory is used
	 */
	private String mOutputDir;
	
	/**
	 * output file to place output xlsx file
	 */
	private String mOutputFile;
	
	/**
	 * name of the boolean attribute ("1"/"0") which marks a row as an aggregate row.
	 * 
	 * Aggregate rows may carry an attribute "excelFormula" with the formula to apply over the data rows
	 * of the column, and an attribute "excelName" which is used as the header name in the Excel spreadsheet.
	 * If "excelName" is missing, then the tag name is used as the name in the Excel spreadsheet.
	 * 
	 * Aggregates are placed below the data rows of the spreadsheet.
	 */
	private String mAggregateTag;
	
	/**
	 * if to create multiple work sheets
	 */
	private boolean mMultipleWorkSheet = false;
	
	/**
	 * if to create Excel headers. Behaves differently depending on of mode of xml export
	 */
	private boolean mSuppressExcelHeaders = false;
	
	/**
	 * where in the XML export tree can the data be found that needs to be transferred to the Excel spreadsheet. 
	 * If true (ExcelModeElement=1) then data is expected in XML elements. If false, then data is expected in XML attributes.
	 * Default is false.
	 */
	private boolean mExcelModeElement = false;
	
	/**
	 * name of temporary directory to generate structure for the spreadsheet
	 */
	private String mTempDirName;
	
	/**
	 * temporary directory to generate structure for the spreadsheet
	 */
	private File     mTempDir;
	
	/**
	 * xml document builder 
	 */
	private DocumentBuilder builder;
	
	/**
	 * directory for Excel structure spreadsheet files
	 */
	private File xlDir;
		
	/**
	 * directory for Excel structure spreadsheet files
	 */
	private File relsDir;
		
	/**
	 * directory for Excel structure spreadsheet files
	 */
	private File xlsrelsDir;
			
	/**
	 * directory for Excel structure spreadsheet files
	 */
	private File xlsworksheetsDir;
	
	/**
	 * workbook xml document
	 */
	private Document workbookDoc;
	
	private boolean mDisplayLog = false;
	
	/**
	 * Added to a 1-based position in the format list to form numFmt ids, so custom formats start
	 * at 164.
	 */
	private static  int baseNumberFormatId = 163;
	
	private static final String TIME_FORMAT = "h:mm:ss AM/PM";
	private static final String DATE_FORMAT = "YYYY-MM-DD h:mm:ss AM/PM";
	
	/**
	 * Cache from 0-based column index to column letters, shared by all instances.
	 */
	private static Map<Integer,String> mColumnNames = new HashMap<Integer,String>();
	
	
	
	private void dump (Node doc, StreamResult result) throws Exception
	   {
	       TransformerFactory tFactory = TransformerFactory.newInstance();
	       Transformer transformer = tFactory.newTransformer();
	       transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
	       DOMSource source = new DOMSource(doc);
	       transformer.transform(source, result);
	    }
		
		private void writeNodeToFile (Node node, File file) throws Exception
		   {
			boolean success;
			try {
	 		   // createNewFile returns false when the file already exists, so each part can be
	 		   // written only once per temporary directory.
	 		   success = file.createNewFile();
			} catch (IOException ex) {
				throw new Exception(ex + " extra information:" +
					    "Could not create content types file for Excel=" + file.getPath());
			}
	 	       if (!success) {
	 	    	  throw(new Exception("Could not create content types file for Excel=" + file.getPath()));
	 	       }
	           StreamResult eResult = new StreamResult(file);
	 		  dump(node, eResult);
		   }
			
		private void createXlsxFile(String fileName) throws Exception {
			// The output path is used as given and is not placed under mOutputDir.
			ZipOutputStream zos = new ZipOutputStream (new FileOutputStream(fileName));
			walkDir (zos, mTempDir);
			zos.close();
		}
		
		private void updateZos(ZipOutputStream zipOutputStream, File file) throws Exception {
			byte[] buf = new byte[1024];
			ZipEntry zipEntry = new ZipEntry (convertToZIPName(file));
			FileInputStream inputStream = new FileInputStream(file);
			zipEntry.setTime(file.lastModified());

			zipOutputStream.putNextEntry(zipEntry);
			int len;
			// read returns -1 at end of file, which ends the copy.
			while ((len=inputStream.read(buf)) >= 0)
			  zipOutputStream.write(buf,0,len);
			zipOutputStream.closeEntry();
			inputStream.close();
		}
	   
	    String  convertToZIPName(File file) throws IOException {
			String root = mTempDir.getCanonicalPath();
			String pathName = file.getCanonicalPath();
			// Entry names are relative to the temporary root and use forward slashes, as ZIP
			// requires; for example <temp>/xl/workbook.xml becomes "xl/workbook.xml". Using
			// canonical paths on both sides keeps the prefix lengths comparable.
			pathName = pathName.substring(root.length()+1);
			pathName = pathName.replace(File.separatorChar,'/');
			return pathName;
		}
		
		/**
		 * Only files become ZIP entries; directories are only recursed into and add nothing but
		 * their path prefix. A null from list() is skipped.
		 */
		private void walkDir (ZipOutputStream zos, File dir) throws Exception {
			
			if (dir.isDirectory()) {
				String[] fileNames = dir.list();
				if(fileNames != null) {
					for (int i = 0; i < fileNames.length; i++){
						walkDir (zos, new File (dir, fileNames[i]));
					}
				}
			} else {
				updateZos (zos, dir);
			}
		}
		
		private void fillSheetDataFromElements (Element target, Element source, ArrayList<String> set) throws Exception {
			 Attr a;	
		     
		     // A suppressExcelHeaders of "1" or "0" on the sheet element overrides the current
		     // setting for this sheet only; other values leave it unchanged. The previous value is
		     // restored on both exits, so the override never carries over to the next sheet.
		     boolean saveSuppressExcelHeaders = mSuppressExcelHeaders;
			 NamedNodeMap map = source.getAttributes();
			 if (map != null) { // looking for suppressExcelHeaders property which can override current setting for sheet
			   for (int i=0;i<map.getLength();i++) {
				   a = (Attr)map.item(i);
			       if (a.getName().equals("suppressExcelHeaders")) {
				       if (a.getValue().equals("1"))  {
				    	  mSuppressExcelHeaders = true;
				       } else if (a.getValue().equals("0"))  {
					      mSuppressExcelHeaders = false;
				       }
			       }
			   }
			 }
			 Document doc = target.getOwnerDocument(); // get Document from target object for creating elements
				
			Element rowOfTarget;
					
			// find out if any non-aggregate rows exist
			int countNumberNonAggregateRows = 0;
			boolean placeHolder;
			Element row;
			// The non-aggregate count decides both the header layout and the formula ranges, so it
			// is taken before any row is written.
			NodeList rows = source.getChildNodes();
			if (rows.getLength() != 0) {
					
				for (int i=0; i<rows.getLength(); i++) {
					if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
				        row = (Element) rows.item(i);
					    if (!getBoolean(row,mAggregateTag)) {
					    	countNumberNonAggregateRows++;
					    }
					}
				}
			}

			// use elements as keys to get headers: name attribute inside of these elements if exists
		   if (!mSuppressExcelHeaders && rows.getLength() != 0) {
		 	  // Header names come from the first element child, whether or not it is an aggregate
		 	  // row. Its child elements give the names, with excelName taking priority over the
		 	  // local name.
		 	  Node firstRow = null;
		 	       // find first row to get header columns
		 	  for (int i=0;i<rows.getLength();i++) {
		 		 if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
			 	    firstRow = rows.item(i);
			 	    break;
		 		 }
		 	 }
		 	// Only non-element children and no rows: nothing is written, and the saved setting is
		 	// restored before returning.
		 	if (firstRow == null) {
		 	    mSuppressExcelHeaders = saveSuppressExcelHeaders;
		 		return;
		 	}
		 	
		 	// When every row is an aggregate, the header instead lists the aggregate rows' names,
		 	// matching the one-column-per-aggregate layout below.
		 	if (countNumberNonAggregateRows != 0) {
		 		
		 		Node sourceColumn;
		 		Element column;
			    NodeList firstColumns = firstRow.getChildNodes(); // all columns
			    rowOfTarget = doc.createElement("row"); // row to render
			    rowOfTarget.setAttribute("r", "1"); // first row
			    target.appendChild(rowOfTarget);
			    int colNumber = 0;
			    for (int i=0; i<firstColumns.getLength(); i++) {
		        	sourceColumn = firstColumns.item(i);
		        	if (sourceColumn.getNodeType() == Node.ELEMENT_NODE) {
			            column = doc.createElement("c");
			            column.setAttribute("r", getColumnName(colNumber,1));
			            column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
			            rowOfTarget.appendChild(column);
			            Element is = doc.createElement("is");
			            column.appendChild(is);
			            Element t = doc.createElement("t");
			            is.appendChild(t);
			            Element sourceColumnElement = (Element)sourceColumn;
			            String name = sourceColumnElement.getAttribute("excelName");
			            if (!name.equals("")) {
			            	t.setTextContent(name);
			            } else {
			                t.setTextContent(sourceColumn.getLocalName());
			            }
			            colNumber++;
		        	}
			    }
		 	} else {
		 		Element column;
		 		int colNumber = 0;
		 		rowOfTarget = doc.createElement("row"); // row to render
				rowOfTarget.setAttribute("r", "1"); // first row
				target.appendChild(rowOfTarget);
				
		 		for (int i=0;i<rows.getLength();i++) {
		 			if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
		 			    row = (Element) rows.item(i);
		 			    if (getBoolean(row,mAggregateTag)) {
		 		
					       column = doc.createElement("c");
					       column.setAttribute("r", getColumnName(colNumber,1));
					       column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
					       rowOfTarget.appendChild(column);
					       Element is = doc.createElement("is");
					       column.appendChild(is);
					       Element t = doc.createElement("t");
					       is.appendChild(t);
					       String name = row.getAttribute("excelName");
					       if (!name.equals("")) {
					          t.setTextContent(name);
					       } else {
					          t.setTextContent(row.getLocalName());
					       }
					       colNumber++;
		 			    }
		 		    }
			    }
		 	}
		 }
		 
		// With a header row the first data row becomes row 2; without one it becomes row 1.
		int rowCount = 0; // keep track of table row: start with 0; start rows with 1
		int aggregateNumber = 0;
		
		if (!mSuppressExcelHeaders) { // header row already added if it was needed
				rowCount = 1;
		}
		// All aggregates share one row below every data row; it is added after the data rows.
		int lastDataRow = rowCount + countNumberNonAggregateRows;
		Element aggregateRow = doc.createElement("row");
		aggregateRow.setAttribute("r", "" + (lastDataRow+1));
		
	    Element column; // column to render
	    Node sourceColumn;
	    Element f, t, is, v;
	    Element sourceColumnElement;
	    int index;
	    for (int i=0;i<rows.getLength();i++) {
		   if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
				
		    row = (Element) rows.item(i);
		    if (!getBoolean(row, mAggregateTag)) {
		        NodeList columns = row.getChildNodes(); // all columns
			    rowOfTarget = doc.createElement("row"); // row to render
			    rowOfTarget.setAttribute("r", "" + (rowCount+1));
			    target.appendChild(rowOfTarget);
			    int colNumber = 0;
			    // Columns are numbered by position among the row's element children, not matched
			    // to the header by name. Values line up under their headers only when every row
			    // lists its columns in the same order.
			    for (int j=0; j<columns.getLength(); j++) {
		        	sourceColumn = columns.item(j);
		        	if (sourceColumn.getNodeType() == Node.ELEMENT_NODE) {
				        sourceColumnElement = (Element)sourceColumn;
			            column = doc.createElement("c");
			            column.setAttribute("r",getColumnName(colNumber, rowCount + 1));
			            rowOfTarget.appendChild(column);
			           
			            // number formats
			            String excelNumberFormat = sourceColumnElement.getAttribute("excelNumberFormat");
			            // Each distinct format is stored once, and its position in set later
			            // decides the cell's style index.
			            if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
			            	if (!set.contains(excelNumberFormat)) {
			            		set.add(excelNumberFormat);
			            	}
			            }

			      		// A non-empty excelNumberFormat sends the cell down this numeric branch
			      		// even when isExcelDate or isExcelTime is set, so the date and time
			      		// branches only see cells without a format. isExcelNumber is read first
			      		// and throws on any value other than "", "0" or "1".
			      		if (getBoolean(sourceColumnElement, "isExcelNumber") || excelNumberFormat != null && !excelNumberFormat.equals("")) {
			            
			            	// force value to be a number
			            	v = doc.createElement("v");
					        column.appendChild(v);
					        
					        // explicitly force type to number when no display format is given
					       if (excelNumberFormat == null || excelNumberFormat.equals("")) {
					    	   // With a display format the cell gets no t attribute and its type
					    	   // comes from the style. t="n" is set explicitly only when there is
					    	   // no format.
					    	   column.setAttribute("t", "n");
					       }
					       
					       v.setTextContent(sourceColumn.getTextContent());
					       
					       // number formats
					       if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
					    	   index = set.indexOf(excelNumberFormat);
					    	   if (index >= 0) {
					               // The style index is the format's position in set plus one.
					               // cellXfs in styles.xml holds a default xf at index 0, then one
					               // xf per entry of set in the same order. With set =
					               // [DATE_FORMAT, TIME_FORMAT, "0.00"], "0.00" gets s="3", and
					               // that xf points at numFmtId 166.
					               column.setAttribute("s", ""+ (index + 1));
					    	   }
					       }
			            } else if (getBoolean(sourceColumnElement, "isExcelDate")) {
			            	                	
			            	v = doc.createElement("v");
					        column.appendChild(v);
					        				        
					        // there are times when date is set but there is no explicit format. Then the default is DATE_FORMAT.
					        // add as explicit format to cell
					      
					        if (excelNumberFormat == null || excelNumberFormat.equals("")) {
					    	   // A date without its own format falls back to DATE_FORMAT, which is
					    	   // at index 0 of set and so becomes s="1".
					    	   index = set.indexOf(DATE_FORMAT);
					    	   if (index >= 0) {
					               column.setAttribute("s", ""+ (index + 1));
					    	   }
					        }
					         
					        // give value
			            	v.setTextContent(sourceColumn.getTextContent());
				                			
			            	if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
			            		index = set.indexOf(excelNumberFormat);
					    		if (index >= 0) {
					    	        column.setAttribute("s", ""+ (index + 1));
					    		}
			            	}
			            } else if (getBoolean(sourceColumnElement, "isExcelTime")) {
			            	                	
			            	v = doc.createElement("v");
					        column.appendChild(v);
					        				         
					        // give value
			            	v.setTextContent(sourceColumn.getTextContent());
				                			
			            	// add as explicit format to cell
					    	index = set.indexOf(TIME_FORMAT);
					    	// Time cells always use TIME_FORMAT, index 1 of set, giving s="2".
					    	if (index >= 0) {
					    	    column.setAttribute("s", ""+ (index + 1));
					    	}
			            } else {
			                column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
			                is = doc.createElement("is");
				            column.appendChild(is);
					        t = doc.createElement("t");
					        is.appendChild(t);
					        t.setTextContent(sourceColumn.getTextContent());
			            }
				        
			            colNumber++;
		        	}
			    }
			    rowCount++;
		    } else {
		    	rowOfTarget = aggregateRow; // row to render
		    	String excelFormula = row.getAttribute("excelFormula"); // the 
		    	// aggregate attribute is not a normal item attribute so will not conflict
		        column = doc.createElement("c");
		        // Aggregate rows fill one column each in source order: the first aggregate row
		        // goes in column A, the second in B, and so on. This is why the header for an
		        // all-aggregate sheet lists one name per aggregate row.
		        column.setAttribute("r", getColumnName(aggregateNumber, lastDataRow+1));
		        rowOfTarget.appendChild(column);
			    if (excelFormula.equals("")) {
			    	// Without a formula the row's own text is the value. It is written as a number
			    	// unless placeholder is "1", in which case it is kept as an inline string.
			    	placeHolder = getBoolean(row, "placeholder");
			    	if (!placeHolder) {
			    	  v = doc.createElement("v");
				      column.appendChild(v);

				      // force value to be a number
				      column.setAttribute("t", "n");
				      
				      v.setTextContent(row.getTextContent());
				      
				      // number formats
				      String excelNumberFormat = row.getAttribute("excelNumberFormat");
				      if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
				      	if (!set.contains(excelNumberFormat)) {
				      		set.add(excelNumberFormat);
				      	}
				      }
				      
				      if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
				      	 index = set.indexOf(excelNumberFormat);
					     if (index >= 0) {
					    	 column.setAttribute("s", ""+ (index + 1));
					     }
				      }
			        } else {
					   column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
				       is = doc.createElement("is");
				       column.appendChild(is);
					   t = doc.createElement("t");
					   is.appendChild(t);
					   t.setTextContent(row.getTextContent());
				    }
			    } else {
			    	f = doc.createElement("f");
			        column.appendChild(f);
			         
			        // number formats
				    String excelNumberFormat = row.getAttribute("excelNumberFormat");
				    if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
			           if (!set.contains(excelNumberFormat)) {
			            set.add(excelNumberFormat);
				       }
				    }
				      
				    if (excelNumberFormat != null && !excelNumberFormat.equals("")) {
				      index = set.indexOf(excelNumberFormat);
					  if (index >= 0) {
					     column.setAttribute("s", ""+ (index + 1));
					  }
				    }
				      
			        int dataRowBegins;
			        if (!mSuppressExcelHeaders) { // there exists an extra row added for Excel header
			    	   dataRowBegins = 2;
			        } else { // headers were suppressed
				       dataRowBegins = 1;
			        }
			         
			        if (countNumberNonAggregateRows != 0) {
			            if (dataRowBegins <= lastDataRow) { // a data row exist
			                // The range runs from the first data row to the last data row,
			                // wherever this aggregate row stands. With headers shown and three data rows,
			                // the first aggregate with excelFormula "SUM" gets SUM(A2:A4).
			                f.setTextContent(excelFormula+"("+getColumnName(aggregateNumber, dataRowBegins)  + ":" + getColumnName(aggregateNumber, lastDataRow) + ")");
			            }
			        } else {
			            // With no data rows, a formula is written only when headers are shown.
			            // dataRowBegins-1 and rowCount are then both 1, giving for example
			            // SUM(A1:A1). With headers suppressed the f element stays empty.
			            if (dataRowBegins - 1 <= rowCount && (dataRowBegins-1) > 0) { // a data row exist
			                f.setTextContent(excelFormula+"("+getColumnName(aggregateNumber, dataRowBegins-1)  + ":" + getColumnName(aggregateNumber, rowCount) + ")");
			            }
			        }
			    }
			    aggregateNumber++;
		    }
		}
	}
	if (aggregateNumber != 0) target.appendChild(aggregateRow);
		 
	mSuppressExcelHeaders = saveSuppressExcelHeaders;
	 }
	
	/**
	 * A missing or empty attribute counts as false. Otherwise only "0" and "1" are accepted, and
	 * anything else throws with the attribute name and value.
	 */
	private boolean getBoolean(Element element, String attributeName) throws Exception {
		String value = element.getAttribute(attributeName);
		if (value.equals("")) {
			return false;
		}
		if (value.equals("0")) {
			return false;
		} else if (value.equals("1")) {
			return true;
		} else {
			throw (new Exception("Boolean attribute "+ attributeName + " has invalid value "+ value));
		}
	}
	
	/** Get Excel-Style column (E.g. A, B, C, ..., Z, AA, AB, etc.) followed by the row number
	*
	* @param colNumber The column number
	*           [Note: the first column is indexed as 0 (zero) here.]
	* @param rowNumber The row number appended to the column name
	* 
	* @return String The corresponding Excel cell name
	*/
	private String getColumnName(int colNumber, int rowNumber) 
	{   
	    // Column letters are bijective base 26, with digits 1 to 26 and no zero. Index 0 gives
	    // "A", 25 gives "Z", 26 gives "AA" and 27 gives "AB". Only the letters are cached; the row
	    // number is appended on every call.
	    if (mColumnNames.containsKey(colNumber))
	    	return mColumnNames.get(colNumber) + rowNumber;
		
		 final int ordLetterA = 65;
		 
		 // colNumber is the index the of last element in the list of digits.
		 // To get the corresponding number of digits, increment by one.
		 int size = colNumber+1;
	
		 // setup array
		 String newRepresentation = "";
		 int[] digits = new int[size];
		
		 // init with zeroes
		 for (int i = 0; i < size; i++) {
		     digits[i] = 0;
		 }
		
		 // add base N number recursively
		 for (int i = 0; i < size; i++) {
		     // Adding one colNumber+1 times counts up from zero, so the work grows with the column
		     // index and the cache keeps repeated lookups cheap.
		     addone(digits, 0);
		 }
		
		 // covert int value to alpha representation of number
		 for (int i = digits.length-1; i >= 0; i--) {
		     char letter = (char) (ordLetterA + digits[i] -1);
		     // because base26 uses 1-26, mod as 0-25 for 1 alpha value
		     if (letter > '@')	{
		         String digit = String.valueOf(letter);
		         newRepresentation = newRepresentation + digit;
		     }
		 }
		 
		 mColumnNames.put(colNumber, newRepresentation);
		
		 return newRepresentation + rowNumber;
	}
	
	/**
	* Recursively increments index by one, carrying into the next index when a digit exceeds 26.
	* @param digits An array of digits to increment in place.
	* @param start The starting index of the array digits.
	*/
	void addone(int[] digits, int start)
	{
	  // A digit past 26 wraps to 1, not 0, and carries one into the next index. For example, 26
	  // plus one gives digits {1,1}, which reads "AA".
	  if (digits[start]+1 > 26) { // 1 extra for 0-25 offset
	      // set to 1 to reflect 1-26 range
	      digits[start] = 1; 
	      // recursively carry 1 to next index
	      addone(digits, start+1);
	  } else { // increment current pointed-to element
	      digits[start]++;
	  }
	}
	
	/**
	 * In attribute mode each row element's attributes become its cells, all written as inline
	 * strings. No number formats are applied here, so set is not passed. Aggregate rows follow the
	 * same layout and formula rules as in element mode.
	 */
	private void fillSheetDataFromAttributes (Element target, Element source) throws Exception {
		 Attr a;	
		 Attr sourceColumn;
	     
		 boolean saveSuppressExcelHeaders = mSuppressExcelHeaders;
		 NamedNodeMap map = source.getAttributes();
		 if (map != null) { // looking for suppressExcelHeaders property which can override current setting for sheet
		   for (int i=0;i<map.getLength();i++) {
			   a = (Attr)map.item(i);
		       if (a.getName().equals("suppressExcelHeaders")) {
			       if (a.getValue().equals("1"))  {
			    	  mSuppressExcelHeaders = true;
			       } else if (a.getValue().equals("0"))  {
				      mSuppressExcelHeaders = false;
			       }
		       }
		   }
		 }
		 Document doc = target.getOwnerDocument(); // get Document from target object for creating elements
			
		Element rowOfTarget;
				
		// find out if any non-aggregate rows exist
		int countNumberNonAggregateRows = 0;
		boolean placeHolder;
		Element row;
		NodeList rows = source.getChildNodes();
		if (rows.getLength() != 0) {
				
			for (int i=0; i<rows.getLength(); i++) {
				if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
			        row = (Element) rows.item(i);
				    if (!getBoolean(row,mAggregateTag)) {
				    	countNumberNonAggregateRows++;
				    }
				}
			}
		}

		// use attribute names of the first row as headers
	   if (!mSuppressExcelHeaders && rows.getLength() != 0) {
	 	  Node firstRow = null;
	 	       // find first row to get header columns
	 	  for (int i=0;i<rows.getLength();i++) {
	 		 if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
		 	    firstRow = rows.item(i);
		 	    break;
	 		 }
	 	 }
	 	if (firstRow == null) {
	 	    mSuppressExcelHeaders = saveSuppressExcelHeaders;
	 		return;
	 	}
	 	
	 	if (countNumberNonAggregateRows != 0) {
	 		
	 		Element column;
		    // Header names are the first row's attribute names. DOM keeps no document order for
		    // attributes, so columns follow whatever order NamedNodeMap returns.
		    NamedNodeMap firstColumns = firstRow.getAttributes(); // all columns
		    rowOfTarget = doc.createElement("row"); // row to render
		    rowOfTarget.setAttribute("r", "1"); // first row
		    target.appendChild(rowOfTarget);
		    int colNumber = 0;
		    for (int i=0; i<firstColumns.getLength(); i++) {
	        	sourceColumn = (Attr)firstColumns.item(i);
	            column = doc.createElement("c");
	            column.setAttribute("r", getColumnName(colNumber,1));
	            column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
	            rowOfTarget.appendChild(column);
	            Element is = doc.createElement("is");
	            column.appendChild(is);
	            Element t = doc.createElement("t");
	            is.appendChild(t);
	            t.setTextContent(sourceColumn.getLocalName());
	            colNumber++;
		    }
	 	}
	 	
	 		else {
	 		Element column;
	 		int colNumber = 0;
	 		rowOfTarget = doc.createElement("row"); // row to render
			rowOfTarget.setAttribute("r", "1"); // first row
			target.appendChild(rowOfTarget);
			
	 		for (int i=0;i<rows.getLength();i++) {
	 			if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
	 			    row = (Element) rows.item(i);
	 			    if (getBoolean(row,mAggregateTag)) {
	 		
				       column = doc.createElement("c");
				       column.setAttribute("r", getColumnName(colNumber,1));
				       column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
				       rowOfTarget.appendChild(column);
				       Element is = doc.createElement("is");
				       column.appendChild(is);
				       Element t = doc.createElement("t");
				       is.appendChild(t);
				       String name = row.getAttribute("excelName");
				       if (!name.equals("")) {
				          t.setTextContent(name);
				       } else {
				          t.setTextContent(row.getLocalName());
				       }
				       colNumber++;
	 			    }
	 		    }
		    }
	 	}
	 }
	 
	int rowCount = 0; // keep track of table row: start with 0; start rows with 1
	int aggregateNumber = 0;
	
	if (!mSuppressExcelHeaders) { // header row already added if it was needed
			rowCount = 1;
	}
	// All aggregates share one row below every data row; it is added after the data rows.
	int lastDataRow = rowCount + countNumberNonAggregateRows;
	Element aggregateRow = doc.createElement("row");
	aggregateRow.setAttribute("r", "" + (lastDataRow+1));
	
    Element column; // column to render
    NamedNodeMap columns;
    Attr sourceColumnAttribute;
    Element f, t, is, v;
    for (int i=0;i<rows.getLength();i++) {
	   if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
			
	    row = (Element) rows.item(i);
	    if (!getBoolean(row, mAggregateTag)) {
	        columns = row.getAttributes(); // all columns
		    rowOfTarget = doc.createElement("row"); // row to render
		    rowOfTarget.setAttribute("r", "" + (rowCount+1));
		    target.appendChild(rowOfTarget);
		    int colNumber = 0;
		    // Values are placed by position in the row's own NamedNodeMap, not by attribute name.
		    // A row lacking an attribute puts its later values one column further left than the
		    // header.
		    for (int j=0; j<columns.getLength(); j++) {
	        	sourceColumnAttribute = (Attr)columns.item(j);
	            column = doc.createElement("c");
	            column.setAttribute("r",getColumnName(colNumber, rowCount + 1));
	            rowOfTarget.appendChild(column);
	            column.setAttribute("t", "inlineStr"); // for very large spreadsheets switch to string table!
                is = doc.createElement("is");
	            column.appendChild(is);
		        t = doc.createElement("t");
		        is.appendChild(t);
		        t.setTextContent(sourceColumnAttribute.getTextContent());
		        colNumber++;
		    }
		    rowCount++;
	    } else {
	    	rowOfTarget = aggregateRow; // row to render
	    	String excelFormula = row.getAttribute("excelFormula"); // the 
	    	// aggregate attribute is not a normal item attribute so will not conflict
	        column = doc.createElement("c");
	        column.setAttribute("r", getColumnName(aggregateNumber, lastDataRow+1));
	        rowOfTarget.appendChild(column);
		    if (excelFormula.equals("")) {
		    	placeHolder = getBoolean(row, "placeholder");
		    	if (!placeHolder) {
		    	  v = doc.createElement("v");
			      column.appendChild(v);

			      // force value to be a number
			      column.setAttribute("t", "n");
			      
			      v.setTextContent(row.getTextContent());
		        } else {
				   column.setAttribute("t", "inlineStr");
			       is = doc.createElement("is");
			       column.appendChild(is);
				   t = doc.createElement("t");
				   is.appendChild(t);
				   t.setTextContent(row.getTextContent());
			    }
		    } else {
		    	f = doc.createElement("f");
		        column.appendChild(f);
		      
		        int dataRowBegins;
		        if (!mSuppressExcelHeaders) { // there exists an extra row added for Excel header
		    	   dataRowBegins = 2;
		        } else { // headers were suppressed
			       dataRowBegins = 1;
		        }
		         
		        if (countNumberNonAggregateRows != 0) {
		            if (dataRowBegins <= lastDataRow) { // a data row exist
		                f.setTextContent(excelFormula+"("+getColumnName(aggregateNumber, dataRowBegins)  + ":" + getColumnName(aggregateNumber, lastDataRow) + ")");
		            }
		        } else {
		            if (dataRowBegins - 1 <= rowCount && (dataRowBegins-1) > 0) { // a data row exist
		                f.setTextContent(excelFormula+"("+getColumnName(aggregateNumber, dataRowBegins-1)  + ":" + getColumnName(aggregateNumber, rowCount) + ")");
		            }
		        }
		    }
		    aggregateNumber++;
	    }
	}
}
if (aggregateNumber != 0) target.appendChild(aggregateRow);
	 
mSuppressExcelHeaders = saveSuppressExcelHeaders;
 }
	
    private void goBeginning(String [] names) throws Exception
	{
    	// mkdir returns false when the directory already exists or its parent is missing, so each
    	// run needs a fresh temporary directory name. With no -dir the parent is null and the name
    	// resolves against the current directory.
    	mTempDir = new File (mOutputDir,mTempDirName);
		boolean success;
		success = mTempDir.mkdir();
		if (!success)
		  throw(new Exception("Could not create temporary directory for Excel structure dir=" + mTempDir));
		
		/**
		 * following commands constructs [Content_Types].xml file
		 */
		Document doc = builder.newDocument();
		Element top = doc.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types","Types");
		doc.appendChild(top);
		 
		Element defaultRelationships = doc.createElement("Default");
		defaultRelationships.setAttribute("Extension","rels");
		defaultRelationships.setAttribute("ContentType", "application/vnd.openxmlformats-package.relationships+xml");
		 
		Element defaultXml = doc.createElement("Default");
		defaultXml.setAttribute("Extension","xml");
		defaultXml.setAttribute("ContentType", "application/xml");
		 
		Element overrideWorkbook = doc.createElement("Override");
		overrideWorkbook.setAttribute("PartName","/xl/workbook.xml");
		overrideWorkbook.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml");

		Element overrideStyles = doc.createElement("Override");
		overrideStyles.setAttribute("PartName","/xl/styles.xml");
		overrideStyles.setAttribute("ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml");
				   
		// The part names sheet1.xml to sheetN.xml must match the files written for each sheet and
		// the targets in workbook.xml.rels.
		for (int i = 0; i < names.length; i++) {
		   Element overrideWorkSheet = doc.createElement("Override");
		   top.appendChild(overrideWorkSheet);
		   overrideWorkSheet.setAttribute("PartName","/xl/worksheets/sheet"+(i+1)+".xml");
		   overrideWorkSheet.setAttribute("ContentType","application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
		}
			
		top.appendChild(defaultRelationships);
		top.appendChild(defaultXml);
		top.appendChild(overrideWorkbook);
		top.appendChild(overrideStyles);
				
		File contentTypes = new File (mTempDir,"[Content_Types].xml");
			
		doc.setXmlStandalone(true);
		writeNodeToFile(doc, contentTypes);
			
		 /** 
		 * following command creates directory for relationships
		 */
		relsDir = new File(mTempDir,"_rels");
		success = relsDir.mkdir();
		if (!success) {
		      throw(new Exception("Could not create temporary directory for Excel structure dir=" + relsDir));
		}

		xlDir = new File(mTempDir,"xl");
		success = xlDir.mkdir();
		if (!success) {
		   throw(new Exception("Could not create temporary directory for Excel structure dir="  + xlDir));
		}
			
		xlsrelsDir = new File(xlDir,"_rels");
		success = xlsrelsDir.mkdir();
		if (!success) {
		    throw(new Exception("Could not create temporary directory for Excel structure dir="  + xlsrelsDir));
		}
				
		xlsworksheetsDir = new File(xlDir,"worksheets");
		success = xlsworksheetsDir.mkdir();
		if (!success) {
		    throw(new Exception("Could not create temporary directory for Excel structure dir="  + xlsworksheetsDir));
		}
			
		/** 
		 * following command creates _rels/.rels
		 */
		Document rel = builder.newDocument();
		Element relationships = rel.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships","Relationships");
		rel.appendChild(relationships);
		Element relationship = rel.createElement("Relationship");
		relationship.setAttribute("Id","rId1");
		relationship.setAttribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
		relationship.setAttribute("Target","xl/workbook.xml");
		relationships.appendChild(relationship);
		File relFile = new File (relsDir,".rels");
		rel.setXmlStandalone(true);
		writeNodeToFile (rel,relFile);
	}
    
	private void createWorkBookAndRelationships(String [] names) throws Exception {
		workbookDoc = builder.newDocument();
		Element workbook = workbookDoc.createElementNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main","workbook");
		// Declares the r prefix so the r:id attributes on each sheet resolve.
		workbook.setAttribute("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");	
		Element sheets = workbookDoc.createElement("sheets");
		workbookDoc.appendChild (workbook);
			
		workbook.appendChild(sheets);
			
		for (int i = 0; i < names.length; i++) {
			Element sheet = workbookDoc.createElement("sheet");
		    sheet.setAttribute("name",names[i]);
		    sheet.setAttribute("sheetId",""+(i+1));
		    // The sheet r:id values rId1 to rIdN must equal the Ids in xl/_rels/workbook.xml.rels.
		    // Styles takes the next Id, rId(N+1).
		    sheet.setAttribute("r:id","rId"+(i+1));
		    sheets.appendChild(sheet);
		}
			
		    File workbookFile = new File (xlDir,"workbook.xml");
			workbookDoc.setXmlStandalone(true);
			
			// The workbook XML is also printed to standard output, whatever mDisplayLog is set to.
			dump(workbookDoc,new StreamResult(System.out));
			
			writeNodeToFile (workbookDoc,workbookFile);
			
			/**
			 * constructs xl/_rels file for work book
			 */	
			Document workbookRels = builder.newDocument(); 
			Element relationshipsWorkBook = workbookRels.createElementNS("http://schemas.openxmlformats.org/package/2006/relationships","Relationships");
			workbookRels.appendChild(relationshipsWorkBook);
						
			for (int i = 0; i < names.length; i++) {
			    Element worksheetRelationship = workbookRels.createElement("Relationship");
			    worksheetRelationship.setAttribute("Id","rId"+(i+1));
			    worksheetRelationship.setAttribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet");
			    worksheetRelationship.setAttribute("Target","worksheets/sheet"+(i+1)+".xml");
			    relationshipsWorkBook.appendChild(worksheetRelationship);
			}
						
			Element stylesRelationship = workbookRels.createElement("Relationship");
			stylesRelationship.setAttribute("Id","rId"+(names.length+1));
			stylesRelationship.setAttribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles");
			stylesRelationship.setAttribute("Target","styles.xml");
			relationshipsWorkBook.appendChild(stylesRelationship);
						
			File worksheetXMLrels = new File (xlsrelsDir,"workbook.xml.rels");
			workbookRels.setXmlStandalone(true);
			writeNodeToFile (workbookRels,worksheetXMLrels);		
	}

	private void createStylesXML(ArrayList <String> set) throws Exception {
		/**
		 * constructs styles XML file for number formats
		 */
		File stylesFile = new File(xlDir,"styles.xml");
		Document stylesDoc = builder.newDocument(); 
		Element styleSheet = stylesDoc.createElementNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main","styleSheet");
		styleSheet.setAttribute("xmlns:mc","http://schemas.openxmlformats.org/markup-compatibility/2006");
		styleSheet.setAttribute("mc:Ignorable","x14ac");
		styleSheet.setAttribute("xmlns:x14ac","http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac ");
		stylesDoc.appendChild(styleSheet);
		
		Element numFmts = stylesDoc.createElement("numFmts");
	    numFmts.setAttribute("count",""+set.size());
		styleSheet.appendChild(numFmts); 
			
		int idnum = 1;
		for (String style: set) {
			Element numFmt = stylesDoc.createElement("numFmt");
		    // Custom number formats get ids from 164 upward (163 plus a 1-based position), above
		    // the range SpreadsheetML reserves for built-in formats. The xf loop below relies on
		    // the same numbering.
		    numFmt.setAttribute("numFmtId", Integer.toString(baseNumberFormatId + idnum));
		    numFmt.setAttribute("formatCode",style);
		    numFmts.appendChild(numFmt);
		    idnum++;
		}
	
		/**
		  * From standard, presumably: 	
			<fonts count="1" x14ac:knownFonts="1">
				<font>
					<sz val="11"/>
					<color theme="1"/>
					<name val="Calibri"/>
					<family val="2"/>
					<scheme val="minor"/>
				</font>
			</fonts>
	   */
	   Element fonts = stylesDoc.createElement("fonts");
	   fonts.setAttribute("count", "1");
	   fonts.setAttribute("x14ac:knownFonts", "1");
	   
	   Element font = stylesDoc.createElement("font");
	   fonts.appendChild(font);
	   
	   Element sz = stylesDoc.createElement("sz");
	   sz.setAttribute("val", "11");
	   font.appendChild(sz);
	   
	   Element color = stylesDoc.createElement("color");
	   color.setAttribute("theme", "1");
	   font.appendChild(color);
	   
	   Element name = stylesDoc.createElement("name");
	   name.setAttribute("val", "Calibri");
	   font.appendChild(name);
	   
	   Element family = stylesDoc.createElement("family");
	   family.setAttribute("val", "2");
	   font.appendChild(family);
	   
	   Element scheme = stylesDoc.createElement("scheme");
	   scheme.setAttribute("val", "minor");
	   font.appendChild(scheme);

       styleSheet.appendChild(fonts);
		
       /**
  		<fills count="2">
			<fill>
				<patternFill patternType="none"/>
			</fill>
			<fill>
				<patternFill patternType="gray125"/>
			</fill>
		</fills>
		*/
		Element fills = stylesDoc.createElement("fills");
		fills.setAttribute("count", "2");
	  
		Element fill1 = stylesDoc.createElement("fill");
		fills.appendChild(fill1);
	  
	    Element pattern1 = stylesDoc.createElement("patternFill");
	    fill1.appendChild(pattern1);
	   
	    pattern1.setAttribute("patternType", "none");
	   
	    Element fill2 = stylesDoc.createElement("fill");
	    fills.appendChild(fill2);
	  
	    Element pattern2 = stylesDoc.createElement("patternFill");
	    fill2.appendChild(pattern2);
	  
	    pattern2.setAttribute("patternType", "gray125");
	  
	    styleSheet.appendChild(fills);
	    
	    /**
		  * minimum standard:
		<borders count="1">
			<border>
				<left/>
				<right/>
				<top/>
				<bottom/>
				<diagonal/>
			</border>
		</borders>
		*/
		Element borders = stylesDoc.createElement("borders");
		borders.setAttribute("count", "1");
	  
		Element border = stylesDoc.createElement("border");
		borders.appendChild(border);
	  
		Element left = stylesDoc.createElement("left");
		Element right = stylesDoc.createElement("right");
		Element top = stylesDoc.createElement("top");
		Element bottom = stylesDoc.createElement("bottom");
		Element diagonal = stylesDoc.createElement("diagonal");
		
		border.appendChild(left);
		border.appendChild(right);
		border.appendChild(top);
		border.appendChild(bottom);
		border.appendChild(diagonal);
		
		styleSheet.appendChild(borders);
		   
		/*
		  * minimum standard:
		 	  <cellStyleXfs count="1">
				<xf numFmtId="0" fontId="0" fillId="0" borderId="0"/>
			  </cellStyleXfs>
		   */
		Element cellStyleXfs = stylesDoc.createElement("cellStyleXfs");
		cellStyleXfs.setAttribute("count", "1");
				
		Element xfForCellStyle = stylesDoc.createElement("xf");
			
		xfForCellStyle.setAttribute("numFmtId", "0");
		xfForCellStyle.setAttribute("fontId", "0");
		xfForCellStyle.setAttribute("fillId","0");
		xfForCellStyle.setAttribute("borderId", "0");
		cellStyleXfs.appendChild(xfForCellStyle);
				
		styleSheet.appendChild(cellStyleXfs);
			
		/**
		  * cell formats: a default xf followed by one xf per number format (assume order is relevant)
		   */
		Element cellXfs = null;
		// Both callers seed set with the date and time formats before any sheet is filled, so set
		// is never empty here and cellXfs exists when the per-format loop appends to it.
		if (set.size() > 0) {
			cellXfs = stylesDoc.createElement("cellXfs");
			cellXfs.setAttribute("count", ""+(set.size()+1));
			styleSheet.appendChild(cellXfs);
			
			Element xf0 = stylesDoc.createElement("xf");
		    xf0.setAttribute("numFmtId", "0");
		    xf0.setAttribute("fontId", "0");
		    xf0.setAttribute("fillId", "0");
		    xf0.setAttribute("borderId", "0");
		    xf0.setAttribute("xfId", "0");
		    cellXfs.appendChild(xf0);
		} 
		   
		idnum = 0;
		for (String style: set) {
			Element xf = stylesDoc.createElement("xf");
			xf.setAttribute("applyNumberFormat", "1");
		    // idnum here is one less than in the numFmt loop above, so each xf points at the
		    // numFmt written for the same entry of set.
		    xf.setAttribute("numFmtId", Integer.toString(baseNumberFormatId + idnum + 1));
		    xf.setAttribute("fontId", "0");
		    xf.setAttribute("fillId", "0");
		    xf.setAttribute("borderId", "0");
		    xf.setAttribute("xfId", "0");
		    cellXfs.appendChild(xf);
		    idnum++;
		}
	  
		/*
		   minimum standard:
		 	 <cellStyles count="1">
			 	<cellStyle name="Normal" xfId="0" builtinId="0"/>
			 </cellStyles>
		   */
		 Element cellStyles = stylesDoc.createElement("cellStyles");
		 cellStyles.setAttribute("count", "1");
		 
		 Element cellStyle = stylesDoc.createElement("cellStyle");
		 cellStyle.setAttribute("xfId", "0");
		 cellStyle.setAttribute("name", "Normal");
		 cellStyle.setAttribute("builtinId", "0");
		 cellStyles.appendChild(cellStyle);
	  
		 styleSheet.appendChild(cellStyles);		   
		 
		 Element dxfs = stylesDoc.createElement("dxfs");
		 dxfs.setAttribute("count", "0");
		 styleSheet.appendChild(dxfs);
		 
		 Element tableStyles = stylesDoc.createElement("tableStyles");
		 tableStyles.setAttribute("count", "0");
		 styleSheet.appendChild(tableStyles);

		 writeNodeToFile (stylesDoc, stylesFile);
	   
	}

	   private void go () throws Exception
	   {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	   	  // Namespace awareness is needed because header and sheet names come from getLocalName,
	   	  // which returns null for nodes from a non-namespace-aware parser.
	   	  factory.setNamespaceAware(true);
	   	  // do not resolve external entities of the input file
	   	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	   	  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  // setFeature throws ParserConfigurationException when the JAXP implementation does not
		  // support a feature, which stops the export before the input is read.
		  builder = factory.newDocumentBuilder();
		  Document xml = builder.parse(new File(mXmlFile));
		  Element top = xml.getDocumentElement();
		  
		  /**
		   * initialize names for worksheets
		   */
		  String worksheetName = top.getAttribute("excelSheetName");
		  // The single sheet is named by excelSheetName on the root element, falling back to the
		  // root's local name.
		  if (worksheetName.equals("")) {
			  worksheetName = top.getLocalName();
		  }
	      String [] names = new String[1];
	      names[0] = worksheetName;
		  
		  goBeginning(names);
		  
		  createWorkBookAndRelationships(names);
			 
			 /***
			  * create worksheets, including sheet data
			  */
		  
		  /**
			 * using boolean attribute for suppress headers
			 */
		  Attr a;
		  NamedNodeMap map = top.getAttributes();
		  // Here the root attribute can only switch headers on. The same root is passed to the
		  // fill method below, which also honours "0" for this single sheet.
		  if (map != null) {
			  for (int i=0;i<map.getLength();i++) {
				  a = (Attr)map.item(i);
				  if (a.getName().equals("suppressExcelHeaders")) {
					  if (a.getValue().equals("1"))  {
					    	  mSuppressExcelHeaders = true;
					  }
				  }
			  }
		  }

			 Document worksheetDoc = builder.newDocument();
			 Element worksheet = worksheetDoc.createElementNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main","worksheet");
			 worksheet.setAttribute("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			 worksheet.setAttribute("xmlns:mc","http://schemas.openxmlformats.org/markup-compatibility/2006");
			 worksheet.setAttribute("mc:Ignorable","x14ac");
			 worksheet.setAttribute("xmlns:x14ac","http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac");
			 worksheetDoc.appendChild(worksheet);
			 
			 /**
			  * add nodes
			  */
			 Element sheetData = worksheetDoc.createElement("sheetData");
			 
			 // fill sheet data and collect number formats, which are written
             // to styles.xml 
			 // initialize ArrayList of number formats
			 ArrayList <String> set = new ArrayList<String>();
			 // DATE_FORMAT and TIME_FORMAT are seeded first, so they always sit at indexes 0 and
			 // 1. Date cells therefore get s="1" and time cells s="2", and formats found in the
			 // data are appended after them.
			 set.add(DATE_FORMAT);
			 set.add(TIME_FORMAT);
			 if (mExcelModeElement) {
				 fillSheetDataFromElements(sheetData, top, set);
			 } else {
			     fillSheetDataFromAttributes(sheetData, top);
			 }
			 worksheet.appendChild(sheetData);
			 
			 File worksheetFile = new File (xlsworksheetsDir,"sheet1.xml");
		     worksheetDoc.setXmlStandalone(true);
		     
			 writeNodeToFile(worksheetDoc, worksheetFile);
			 
			 // styles.xml is written only after every sheet has been filled, because the sheets
			 // add formats to set and refer to them by position.
			 createStylesXML(set);			
				
		   // now create output .xlsx file
		   createXlsxFile(mOutputFile);
		
	   }
	   
	   private void goMultipleWorkSheet() throws Exception {
		   
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	   	  factory.setNamespaceAware(true);
	   	  // do not resolve external entities of the input file
	   	  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	   	  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	   	  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  builder = factory.newDocumentBuilder();
		  Document xml = builder.parse(new File(mXmlFile));
		  new File(mOutputFile);
		  // multiple work sheets
		  NodeList rootList = xml.getChildNodes();

		  /**
			 * using boolean attribute for suppress headers at document level
			 */
		  // using attributes with property suppressExcelHeaders can override this
		  Attr a;

		  // A root-level suppressExcelHeaders="1" applies to every sheet; each sheet element may
		  // still override it with its own attribute.
		  NamedNodeMap map = xml.getDocumentElement().getAttributes();
		  if (map != null) {
			  for (int i=0;i<map.getLength();i++) {
				  a = (Attr)map.item(i);
				  if (a.getName().equals("suppressExcelHeaders")) {
					  if (a.getValue().equals("1"))  {
					    	  mSuppressExcelHeaders = true;
					  }
				  }
			  }
		  }
		  
		  Node rootNode;
		  NodeList sheetList;
		  Node sheetNode;
		  Element sheetNodeElement;
		  Element worksheet;

		  // Sheets are counted in a first pass so names can be sized before any part is written.
		  // The second pass must visit the same elements in the same order.
		  int countSheets = 0;
		  for (int i=0; i<rootList.getLength(); i++) {
			  rootNode = rootList.item(i);
			  // The Document's children are the root element plus any comments, processing
			  // instructions or doctype, which have no element children. So each element child of
			  // the root becomes one sheet.
			  sheetList = rootNode.getChildNodes();
			  for (int j=0;j<sheetList.getLength(); j++) {
				  sheetNode = sheetList.item(j);
				  if (sheetNode.getNodeType() == Node.ELEMENT_NODE) {
					  countSheets++;
				  }
			  }
		  }

		  /**
		   * initialize names for worksheets
		   */
		  String [] names = new String[countSheets];

		  int sheetNumber;
		  int elementCount;
		  String name;
		  for (int i=0; i<rootList.getLength(); i++) {
			  sheetNumber = 0;
			  rootNode = rootList.item(i);
			  sheetList = rootNode.getChildNodes();
			  elementCount = 0;
			  for (int j=0;j<sheetList.getLength(); j++) {
				  sheetNode = sheetList.item(j);
				  if (sheetNode.getNodeType() == Node.ELEMENT_NODE) {
					  sheetNumber++;
					  sheetNodeElement = (Element) sheetNode;
					  name = sheetNodeElement.getAttribute("excelSheetName");
					  if (!name.equals("")) {
						  names[elementCount++] = name;
					  } else {
						  // An unnamed sheet is named by its position among its element siblings;
						  // the third sheet element becomes "Sheet3".
						  names[elementCount++] =  "Sheet"+sheetNumber;
					  }
				  }
			  }
		  }

		  goBeginning(names);
		  
		  createWorkBookAndRelationships(names);
			 
		  /***
		   * create worksheets, including sheet data
		   */
		  // initialize ArrayList of number formats
		  ArrayList <String> set = new ArrayList<String>();
		  // One format list is shared by all sheets. A format used on several sheets keeps a
		  // single position, and so a single style index, across the whole workbook.
		  set.add(DATE_FORMAT);
		  set.add(TIME_FORMAT);
		  int sheetNodeNumber;
		  Document worksheetDoc;
			 
		  for (int i=0; i<rootList.getLength(); i++) {
			  rootNode = rootList.item(i);
			  sheetList = rootNode.getChildNodes();
			  sheetNodeNumber = 1;
			  for (int j=0;j<sheetList.getLength(); j++) {
				  sheetNode = sheetList.item(j);

				  if (sheetNode.getNodeType() == Node.ELEMENT_NODE) {
					     sheetNodeElement = (Element) sheetNode;
						 worksheetDoc = builder.newDocument();
						 worksheet = worksheetDoc.createElementNS("http://schemas.openxmlformats.org/spreadsheetml/2006/main","worksheet");
						 worksheet.setAttribute("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
						 worksheetDoc.appendChild(worksheet);
						 /**
						  * add nodes
						  */
						 Element sheetData = worksheetDoc.createElement("sheetData");
						 if (mExcelModeElement) {
							 fillSheetDataFromElements(sheetData, sheetNodeElement, set);
						 } else {
					         fillSheetDataFromAttributes(sheetData, sheetNodeElement);
						 }
						 worksheet.appendChild(sheetData);
						 // sheetNodeNumber follows the same element order as names, so sheetN.xml
						 // matches the Nth sheet in the workbook and in the content types.
						 File worksheetFile = new File (xlsworksheetsDir,"sheet"+sheetNodeNumber+".xml");
						 sheetNodeNumber++;
					     worksheetDoc.setXmlStandalone(true);
						 writeNodeToFile(worksheetDoc, worksheetFile);
				  }
			  }
		  }
		  
		  createStylesXML(set);
		   // now create output .xlsx file
		  createXlsxFile(mOutputFile);
	   }
	   
	   private void run (String [] args) throws Exception
	   {
		// Each value switch consumes the next argument through ++i, so a switch given last without
		// a value throws ArrayIndexOutOfBoundsException. Unknown switches are ignored.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-xml")) {
				mXmlFile = args[++i];
			} else if (args[i].equals("-dir")) {
				mOutputDir = args[++i];
			} else if (args[i].equals("-file")) {
				mOutputFile = args[++i];
			}else if (args[i].equals("-aggregateTag")) {
				mAggregateTag = args[++i];
			} else if (args[i].equals("-multiworksheet")) {
				// Boolean.parseBoolean gives true only for "true" in any case; "1" or "yes" give
				// false.
				mMultipleWorkSheet = Boolean.parseBoolean(args[++i]);
			} else if (args[i].equals("-suppressExcelHeaders")) {
				mSuppressExcelHeaders = Boolean.parseBoolean(args[++i]);
			} else if (args[i].equals("-excelModeElement")) {
				mExcelModeElement = Boolean.parseBoolean(args[++i]);
			} else if (args[i].equals("-displaylog")) {
				mDisplayLog = Boolean.parseBoolean(args[++i]);
			} else if (args[i].equals("-tempDirName")) {
				mTempDirName = args[++i];
			} else if (args[i].equals("-coltest")) {
				int col = Integer.parseInt(args[++i]);
				// Row 0 is passed only to show the letters, so the output reads like "AA0".
				System.out.println("column name="+getColumnName(col, 0));
				// The process exits with status 1 after this output, and no spreadsheet is
				// produced.
				System.exit(1);
			} else if (args[i].equals("-h")) {
				System.out.println("Switches:");
				System.out.println("\t-xml xmlfile");
				System.out.println("\t-dir outputdir");
				System.out.println("\t-file outputfile");
				System.out.println("\t-aggregateTag aggregateTag");
				System.out.println("\t-multiworksheet boolean");
				System.out.println("\t-suppressExcelHeaders boolean");
				System.out.println("\t-excelModeElement boolean");
				System.out.println("\t-tempDirName dir");
				System.exit(1);
			}
		}
		
		if (mDisplayLog) {
			System.err.println("generating Excel spreadsheet");
			System.err.println("xmlfile="+mXmlFile);
			System.err.println("output file="+mOutputFile);
			System.err.println("output dir="+mOutputDir);
			System.err.println("temporary directory name="+mTempDirName);
			System.err.println("aggregateTag="+mAggregateTag);
			System.err.println("suppressExcelHeaders="+mSuppressExcelHeaders);
			System.err.println("mulitworksheet="+mMultipleWorkSheet);
			System.err.println("excelModeElement="+mExcelModeElement);
		}

		if (mMultipleWorkSheet) {
			goMultipleWorkSheet();
		} else {
		    go();
		}
	   }
	   
		/**
		 *
		 * @param args command line switches, see -h
		 */
		public static void main (String [] args) throws Exception
		{
			ExportAsXlsx app = new ExportAsXlsx();
			app.run(args);
		}

}
