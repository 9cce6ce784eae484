/*
 * Runs the Excel export end to end and checks the written files by exact XML fragments.
 * Export.main runs in this JVM with command-line options, and the input XML, output and logs all
 * go to a per-test temporary folder. Both xlsx zip entries and SpreadsheetML files are read with
 * the whitespace between tags collapsed, so the assertions do not depend on indentation.
 * ExcelServer and ExportAsXlsx run in a child JVM on this JVM's class path. The server is reached
 * over a request port, which takes a length-prefixed option list, and a separate ping port.
 */
package com.selberix.excel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Excel jobs as a user runs them: ExcelServer in its own JVM over sockets, the exporters through
 * Export as the server calls them. Written files are checked by their XML content.
 */
public class ExcelTest {

	/**
	 * A new folder for each test keeps out.xlsx, in.xml, java.out and the server log of one test
	 * away from the others.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The path is relative, so the tests must run with the module root as the working directory.
	 */
	private static final String RES = "src/main/resources/excel/";

	/**
	 * With -aggregateTag sum, the t elements are aggregate rows: one text placeholder, one SUM
	 * formula and one plain value. Only the first row's name carries excelName, so the header
	 * reads "Name" but falls back to the element name "age" for the next column.
	 */
	private static final String PEOPLE = "<people excelSheetName=\"People\">"
		+ "<r><name excelName=\"Name\">Ann</name><age isExcelNumber=\"1\">31</age><born isExcelDate=\"1\">45000.5</born>"
		+ "<at isExcelTime=\"1\">0.5</at><pay excelNumberFormat=\"0.00\">12.5</pay></r><t sum=\"1\" placeholder=\"1\">Total</t>"
		+ "<r><name>Bob</name><age isExcelNumber=\"1\">40</age><born isExcelDate=\"1\">45001</born>"
		+ "<at isExcelTime=\"1\">0.25</at><pay excelNumberFormat=\"0.00\">7</pay></r>"
		+ "<t sum=\"1\" excelFormula=\"SUM\"/><t sum=\"1\">2</t></people>";

	// the first sheet suppresses its headers; the second must still get them; sheet elements may have short names;
	// aggregate rows may stand before data rows
	private static final String BOOK = "<book><q1 excelSheetName=\"Green\" suppressExcelHeaders=\"1\">"
		+ "<p a=\"Oak\" b=\"9\"/><s sum=\"1\" excelFormula=\"SUM\"/><p a=\"Elm\" b=\"3\"/></q1>"
		+ "<q2><p a=\"Rex\" b=\"4\"/><p a=\"Tom\" b=\"2\"/><s sum=\"1\" placeholder=\"1\">All</s>"
		+ "<s sum=\"1\" excelFormula=\"COUNTA\"/></q2></book>";

	/**
	 * The file is overwritten if it exists, which lets one test reuse "in.xml" for a second input.
	 */
	private String file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes(UTF_8));
		return f.getPath();
	}

	private String read(String path) throws Exception {
		// Only whitespace between a closing and an opening angle bracket is removed; spaces inside
		// text nodes stay.
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8).replaceAll(">\\s+<", "><");
	}

	private String entry(String xlsx, String name) throws Exception {
		// The entry must fit in the 200000-byte buffer. The loop ends when read returns -1 at end
		// of stream, or 0 once the buffer is full.
		try (ZipFile zip = new ZipFile(xlsx); InputStream in = zip.getInputStream(zip.getEntry(name))) {
			byte[] b = new byte[200000];
			int n = 0, r;
			while ((r = in.read(b, n, b.length - n)) > 0) n += r;
			return new String(b, 0, n, UTF_8).replaceAll(">\\s+<", "><");
		}
	}

	/**
	 * attrs must be empty or start with a space, because it is pasted right after the r attribute.
	 */
	private static String cell(String r, String attrs, String content) {
		return "<c r=\"" + r + "\"" + attrs + ">" + content + "</c>";
	}

	private static String str(String r, String text) {
		return cell(r, " t=\"inlineStr\"", "<is><t>" + text + "</t></is>");
	}

	/**
	 * Common options go first and the test's options follow, so a test option may repeat a common
	 * one, as -tempDirName does later. The result is always out.xlsx in the temporary root, so a
	 * second call overwrites the first file.
	 */
	private String xlsx(String xml, String... options) throws Exception {
		String out = new File(tmp.getRoot(), "out.xlsx").getPath();
		List<String> args = new ArrayList<String>();
		String[] common = {"-excelType", "xlsx", "-xml", file("in.xml", xml), "-file", out, "-dir",
			tmp.getRoot().getPath(), "-tempDirName", "parts", "-aggregateTag", "sum"};
		for (String s : common) args.add(s);
		for (String s : options) args.add(s);
		Export.main(args.toArray(new String[0]));
		return out;
	}

	@Test
	public void xlsxOneSheetFromElements() throws Exception {
		String out = xlsx(PEOPLE, "-excelModeElement", "true");
		assertTrue(entry(out, "xl/workbook.xml").contains("<sheet name=\"People\" r:id=\"rId1\" sheetId=\"1\"/>"));
		String sheet = entry(out, "xl/worksheets/sheet1.xml");
		// Row 1 holds headers, so data rows are 2 and 3 and the aggregate row becomes row 4. SUM
		// therefore covers B2:B3.
		assertTrue(sheet, sheet.contains("<row r=\"1\">" + str("A1", "Name") + str("B1", "age")));
		// number, date (s=1), time (s=2) and the first own format (s=3)
		assertTrue(sheet, sheet.contains(cell("B2", " t=\"n\"", "<v>31</v>") + cell("C2", " s=\"1\"", "<v>45000.5</v>")
			+ cell("D2", " s=\"2\"", "<v>0.5</v>") + cell("E2", " s=\"3\"", "<v>12.5</v>")));
		// aggregates, wherever they stand: one cell each in one row below the data
		assertTrue(sheet, sheet.contains("<row r=\"4\">" + str("A4", "Total") + cell("B4", "", "<f>SUM(B2:B3)</f>")
			+ cell("C4", " t=\"n\"", "<v>2</v>") + "</row></sheetData>"));
		// The custom "0.00" format is expected under numFmtId 166 as the fourth cellXfs entry.
		// That is index 3, which matches s="3" on E2.
		String styles = entry(out, "xl/styles.xml");
		assertTrue(styles, styles.contains("<numFmt formatCode=\"0.00\" numFmtId=\"166\"/>"));
		assertTrue(styles, styles.contains("<cellXfs count=\"4\">"));
		assertTrue(styles.indexOf("numFmtId=\"166\" xfId=\"0\"/></cellXfs>") > 0);

		// This time headers are suppressed by a command-line option rather than a sheet attribute.
		// Data moves to rows 1 and 2 and the aggregate row to 3, so the formula becomes
		// SUM(B1:B2).
		out = xlsx(PEOPLE, "-excelModeElement", "true",
			"-tempDirName", "parts2", "-suppressExcelHeaders", "true");
		sheet = entry(out, "xl/worksheets/sheet1.xml");
		assertTrue(sheet, sheet.contains("<row r=\"1\">" + str("A1", "Ann")));
		assertTrue(sheet, sheet.contains(cell("B3", "", "<f>SUM(B1:B2)</f>")));
	}

	@Test
	public void xlsxSheetsFromAttributes() throws Exception {
		// With -multiworksheet, each child of the root becomes a sheet. Cell values come from the
		// attributes a and b, and they are written as inline strings because nothing marks them as
		// numbers.
		String out = xlsx(BOOK, "-multiworksheet", "true");
		String book = entry(out, "xl/workbook.xml");
		// q2 has no excelSheetName, so the second sheet gets the default name Sheet2.
		assertTrue(book, book.contains("<sheet name=\"Green\" r:id=\"rId1\" sheetId=\"1\"/><sheet name=\"Sheet2\" r:id=\"rId2\""));
		// The two sheets take rId1 and rId2, so the styles relationship follows as rId3.
		assertTrue(entry(out, "xl/_rels/workbook.xml.rels").contains("Id=\"rId3\" Target=\"styles.xml\""));
		String green = entry(out, "xl/worksheets/sheet1.xml");
		// Green suppresses headers, so Oak is in row 1. Its aggregate has no placeholder, so the
		// SUM lands in column A, over A1:A2.
		assertTrue(green, green.contains("<row r=\"1\">" + str("A1", "Oak") + str("B1", "9") + "</row><row r=\"2\">"
			+ str("A2", "Elm") + str("B2", "3") + "</row><row r=\"3\">" + cell("A3", "", "<f>SUM(A1:A2)</f>") + "</row></sheetData>"));
		String pets = entry(out, "xl/worksheets/sheet2.xml");
		assertTrue(pets, pets.contains("<row r=\"1\">" + str("A1", "a") + str("B1", "b") + "</row>"));
		// Sheet2 keeps its header row (a, b), so its data is in rows 2 and 3. The placeholder text
		// fills A4 and COUNTA fills B4, over B2:B3.
		assertTrue(pets, pets.contains(str("A3", "Tom") + str("B3", "2") + "</row><row r=\"4\">" + str("A4", "All")
			+ cell("B4", "", "<f>COUNTA(B2:B3)</f>") + "</row></sheetData>"));
	}

	/**
	 * Starts the running JDK's java binary with this JVM's class path, with stderr merged into
	 * java.out in the temporary folder. The caller must wait for or destroy the process.
	 */
	private Process java(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		for (String s : args) cmd.add(s);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(
			new File(tmp.getRoot(), "java.out"))).start();
	}

	@Test
	public void coltestPrintsColumnLetters() throws Exception {
		Process p = java("com.selberix.excel.ExportAsXlsx", "-coltest", "702");
		assertEquals(1, p.waitFor());
		// AAA is the name after the 26 + 676 = 702 one- and two-letter column names, so the index
		// 702 counts from zero. The test also expects exit code 1.
		assertEquals("column name=AAA0", read(new File(tmp.getRoot(), "java.out").getPath()).trim());
	}

	@Test
	public void excelWorkbookThroughStylesheets() throws Exception {
		String out = new File(tmp.getRoot(), "out.xml").getPath();
		// Positions in this array are reused below: index 3 is the -xml path, index 11 the
		// -excelModeElement value and the last item the -multiworksheet value.
		String[] args = {"-excelType", "excel", "-xml", file("in.xml", PEOPLE), "-file", out, "-aggregateTag", "sum",
			"-reportname", "people", "-excelModeElement", "true", "-xsl", RES + "element.xsl", "-xslForAttribute",
			RES + "attribute.xsl", "-workbook", RES + "workbook.xml", "-dir", tmp.getRoot().getPath(), "-multiworksheet", "false"};
		Export.main(args);
		String book = read(out);
		assertTrue(book, book.contains("</Styles><Worksheet ss:Name=\"people\"><Table><Row ss:StyleID=\"header\">"
			+ "<Cell><Data ss:Type=\"String\">Name</Data></Cell><Cell><Data ss:Type=\"String\">age</Data></Cell>"));
		assertTrue(book, book.contains("<Row><Cell><Data ss:Type=\"String\">Ann</Data></Cell><Cell><Data ss:Type=\"Number\">31</Data>"));
		// R2C:R[-1]C in R1C1 notation runs from row 2 to the row just above the formula, in the
		// same column.
		assertTrue(book, book.contains("<Row><Cell><Data ss:Type=\"String\">Total</Data></Cell>"
			+ "<Cell ss:Formula=\"=SUM(R2C:R[-1]C)\"/><Cell><Data ss:Type=\"Number\">2</Data></Cell></Row></Table></Worksheet></Workbook>"));

		// This second run switches to attribute mode and multiple sheets with the BOOK input.
		args[3] = file("in.xml", BOOK);
		args[11] = "false";
		args[args.length - 1] = "true";
		Export.main(args);
		book = read(out);
		// On this stylesheet path the sheets are expected as Sheet1 and Sheet2, with a header row
		// on the first sheet despite suppressExcelHeaders on q1. The value 9 is expected to be
		// typed Number.
		assertTrue(book, book.contains("<Worksheet ss:Name=\"Sheet1\"><Table><Row ss:StyleID=\"header\"><Cell><Data ss:Type=\"String\">a"));
		assertTrue(book, book.contains("<Row><Cell><Data ss:Type=\"String\">Oak</Data></Cell><Cell><Data ss:Type=\"Number\">9</Data>"));
		assertTrue(book, book.contains("</Worksheet><Worksheet ss:Name=\"Sheet2\"><Table>"));
		assertTrue(book, book.contains("<Row><Cell><Data ss:Type=\"String\">All</Data></Cell><Cell ss:Formula=\"=COUNTA(R2C:R[-1]C)\"/></Row>"));
	}

	@Test
	public void exportWithoutTypeLogsError() throws Exception {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		// The handler only collects records, so the test can count and inspect what Export logs.
		Handler h = new Handler() {
			public void publish(LogRecord r) { records.add(r); }
			public void flush() {}
			public void close() {}
		};
		ExcelServer.getLogger().addHandler(h);
		try {
			Export.main(new String[] {"-xml", "in.xml"});
		} finally {
			// The logger belongs to ExcelServer and outlives this test, so the handler is removed
			// even when main throws.
			ExcelServer.getLogger().removeHandler(h);
		}
		// A missing -excelType must produce exactly one SEVERE record, while main still returns
		// normally.
		assertEquals(1, records.size());
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertEquals("null excelType", records.get(0).getMessage());
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port. It is released again on return, so another
		// process could take it before the server binds.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static byte[] request(String... options) {
		// The request format is the option count, then each option as its length, a comma, its
		// text and a comma. For example, ("-a", "") becomes "2,2,-a,0,,". Latin-1 has one byte per
		// char, so each length counts bytes as well.
		StringBuilder s = new StringBuilder(options.length + ",");
		for (String o : options) s.append(o.length()).append(',').append(o).append(',');
		return s.toString().getBytes(ISO_8859_1);
	}

	private static Socket connect(int port) throws Exception {
		// Only ConnectException is retried, up to 101 attempts 100 ms apart, while the child JVM
		// starts listening.
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void serverRunsRequestsAndAnswersPings() throws Exception {
		int port = freePort(), pingPort = freePort();
		Process p = java("com.selberix.excel.ExcelServer", "-port", "" + port, "-pingport", "" + pingPort,
			"-numthreads", "2", "-numpingthreads", "1", "-loglevel", "1", "-logfile", tmp.getRoot() + "/server.log");
		try (Socket s = connect(port); Socket ping = connect(pingPort)) {
			// A stuck server makes the read fail after 30 s instead of hanging the test.
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
			// a report name outside ASCII goes over the wire as Latin-1 bytes; an option may be empty
			String xml = file("b.xml", "<b\u00fccher><r><name>Ann</name></r></b\u00fccher>");
			String result = new File(tmp.getRoot(), "b.xml.out").getPath();
			out.write(request("-excelType", "excel", "-xml", xml, "-file", result, "-aggregateTag", "sum",
				"-reportname", "b\u00fccher", "-dir", "", "-excelModeElement", "true", "-xsl", new File(RES + "element.xsl").getAbsolutePath(),
				"-workbook", new File(RES + "workbook.xml").getAbsolutePath()));
			// A successful job is answered with the line "1".
			assertEquals("1", in.readLine());
			assertTrue(read(result).contains("<Worksheet ss:Name=\"b\u00fccher\"><Table><Row ss:StyleID=\"header\"><Cell>"
				+ "<Data ss:Type=\"String\">name</Data></Cell></Row><Row><Cell><Data ss:Type=\"String\">Ann</Data>"));
			// a second request on the same connection, which fails
			out.write(request("-excelType", "xlsx", "-xml", file("bad.xml", PEOPLE.replace("\"1\">Total", "\"yes\">Total")),
				"-file", result, "-dir", tmp.getRoot().getPath(), "-tempDirName", "t", "-aggregateTag", "sum", "-excelModeElement", "true"));
			// A failed job is answered with "0," followed by the exception text, and the
			// connection stays open.
			assertEquals("0,java.lang.Exception: Boolean attribute placeholder has invalid value yes", in.readLine());

			BufferedReader pong = new BufferedReader(new InputStreamReader(ping.getInputStream(), ISO_8859_1));
			ping.getOutputStream().write("P".getBytes(ISO_8859_1));
			// A ping is answered with the request port followed by ",3", and a longer ping message
			// gets the same answer.
			assertEquals(port + ",3", pong.readLine());
			ping.getOutputStream().write("pingX".getBytes(ISO_8859_1));
			assertEquals(port + ",3", pong.readLine());
			// After this exchange the server process is expected to end on its own within 10
			// seconds, with exit code 0.
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// destroy runs in finally, so a failing assertion does not leave the child JVM
			// running.
			p.destroy();
		}
	}
}
