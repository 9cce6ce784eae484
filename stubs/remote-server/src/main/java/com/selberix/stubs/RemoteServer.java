/*
 * Stand-in for the remote database server that drives the Java gateway (the host program that cannot
 * be had). It connects to a running gateway, sends the requests of a plain text script and prints the
 * replies, answering the gateway's own requests (Y9, YT, YL) in between as that server would.
 */

package com.selberix.stubs;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code RemoteServer <host> <port> [script]}, the script from a file or from stdin.
 *
 * <p>A script has one message a line: its header (e.g. {@code Y1}), then its items separated by
 * blanks, each written with its kind: {@code int:-1 long:5 short:2 dbl:1.5 flt:0.5 bool:1 str:hello
 * bytes:cafe raw:0102 date:2024-01-31 time:10:00:00 ts:"2024-01-31 10:00:00.0" null undef}, and
 * nested lists in brackets: {@code [ bytes:ff int:-2 ]}. A value with blanks, brackets or quotes is
 * put in double quotes, with \" \\ \n \t escapes inside. Empty lines and lines starting with # are
 * skipped. Each reply is printed as its header, then its items one a line in the same form.
 */
public class RemoteServer {

	private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+");

	private final InStream in;
	private final OutStream out;
	private final PrintStream print;
	private ConnectionInfo connectionInfo = null;
	private final Map<String, String> timestamps = new HashMap<String, String>();
	private int orefCount = 0;

	public RemoteServer(InputStream fromGateway, OutputStream toGateway, PrintStream print) {
		in = new InStream(fromGateway, null);
		out = new OutStream(toGateway, null);
		this.print = print;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: RemoteServer <host> <port> [script]");
			System.exit(2);
		}
		InputStream script = args.length > 2 ? new FileInputStream(args[2]) : System.in;
		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			new RemoteServer(socket.getInputStream(), socket.getOutputStream(), System.out)
					.run(new BufferedReader(new InputStreamReader(script, StandardCharsets.UTF_8)));
		}
	}

	/**
	 * Sends each message of the script and prints its reply. Stops at the end of the script or when
	 * the gateway closes the connection.
	 */
	public void run(BufferedReader script) throws Exception {
		String line;
		for (int lineNo = 1; (line = script.readLine()) != null; lineNo++) {
			try {
				if (!parse(line, out.wire, connectionInfo))
					continue;
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Script line " + lineNo + ": " + e.getMessage(), e);
			}
			String header = out.wire.getHeader();
			ConnectionInfo connect = null;
			if (header.equals("Y0")) {		// CONNECT: protocol version, unicode flag, locale, ...
				int protocolVersion = SysListProxy.getInteger(out.wire);
				boolean isUnicode = SysListProxy.getInteger(out.wire) == 1;
				connect = new ConnectionInfo(protocolVersion, SysListProxy.readServerEncoding(out.wire), isUnicode);
			}
			out.send(0);
			if (connect != null) {			// the gateway switches after reading CONNECT
				connectionInfo = connect;
				in.wire.setConnectionInfo(connect);
				out.wire.setConnectionInfo(connect);
			}
			if (header.equals("Y6"))		// SHUTDOWN has no reply
				continue;
			try {
				while (!reply()) {
				}
			} catch (java.io.EOFException e) {
				print.println("# the gateway closed the connection");
				return;
			}
		}
	}

	/**
	 * Reads one message from the gateway: answers its own requests, prints a reply.
	 * @return true for a reply to the request sent
	 */
	private boolean reply() throws Exception {
		in.readHeader();
		String header = in.wire.getHeader();
		if (header.equals("Y9")) {						// objects created: hand back new orefs
			int count = SysListProxy.getInteger(in.wire);
			String className = SysListProxy.getString(in.wire);
			SysListProxy.writeHeader(out.wire, new byte[] {'Y', '9'});
			StringBuilder orefs = new StringBuilder();
			for (int i = 0; i < count; i++) {
				String oref = ++orefCount + "@" + className;
				SysListProxy.setString(out.wire, oref);
				orefs.append(' ').append(oref);
			}
			out.send(0);
			print.println("# Y9 " + count + " " + className + ":" + orefs);
			return false;
		} else if (header.equals("YT")) {				// class timestamp: the last one sent
			String className = SysListProxy.getString(in.wire);
			String timestamp = timestamps.containsKey(className) ? timestamps.get(className) : "";
			SysListProxy.writeHeader(out.wire, new byte[] {'Y', 'T'});
			SysListProxy.setString(out.wire, timestamp);
			out.send(0);
			print.println("# YT " + className + ": " + timestamp);
			return false;
		} else if (header.equals("YL")) {				// generated class text: print it
			String javaName = SysListProxy.getString(in.wire);
			String cosName = SysListProxy.getString(in.wire);
			SysListProxy.getInteger(in.wire);
			StringBuilder text = new StringBuilder();
			while (in.wire.hasMore())
				text.append(SysListProxy.getString(in.wire));
			Matcher m = TIMESTAMP.matcher(text);
			if (m.find())
				timestamps.put(cosName, m.group());
			print.println("# YL " + javaName + " " + cosName);
			print.println(text);
			return false;
		}
		print.println(header.isEmpty() ? "(no header)" : header);
		print(in.wire, print, "");
		return true;
	}

	/**
	 * Prints the items left in the list, one a line in the script's form.
	 */
	public static void print(SysList list, PrintStream print, String indent) throws Exception {
		while (list.hasMore()) {
			char kind = list.nextKind();
			Object v = list.next();
			if (v instanceof SysList) {
				print.println(indent + "[");
				print((SysList) v, print, indent + "  ");
				print.println(indent + "]");
			} else if (v == null) {
				print.println(indent + "null");
			} else if (v == SysList.UNDEFINED) {
				print.println(indent + "undef");
			} else if (v instanceof byte[]) {
				byte[] b = (byte[]) v;
				print.println(indent + (kind == 'R' ? "raw:" : "bytes:")
						+ (b.length == 0 ? "" : String.format("%0" + 2 * b.length + "x", new BigInteger(1, b))));
			} else {
				String name = "int long short dbl flt bool str date time ts".split(" ")["IJSDFZTdts".indexOf(kind)];
				String text = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
				print.println(indent + name + ":" + quote(text));
			}
		}
	}

	private static String quote(String s) {
		if (!s.matches(".*[\\s\"\\[\\]\\\\].*"))
			return s;
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")
				.replace("\r", "\\r") + "\"";
	}

	/**
	 * Writes one script line into the list: its header, then its items.
	 * @param ci settings of the connection for nested lists, or null before CONNECT
	 * @return false for an empty or comment line (the list is then untouched)
	 * @throws IllegalArgumentException for a line that can not be read
	 */
	public static boolean parse(String line, SysList list, ConnectionInfo ci) {
		List<String> tokens = tokens(line);
		if (tokens.isEmpty() || tokens.get(0).startsWith("#"))
			return false;
		String header = tokens.get(0);
		if (header.length() != 2)
			throw new IllegalArgumentException("A header has two characters: " + header);
		list.writeHeader(header.getBytes(StandardCharsets.ISO_8859_1));
		if (items(tokens, 1, list, ci) != tokens.size())
			throw new IllegalArgumentException("] without [");
		return true;
	}

	/** Adds the items from tokens[i] up to a closing bracket; returns the index of that bracket. */
	private static int items(List<String> tokens, int i, SysList list, ConnectionInfo ci) {
		for (; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.equals("]")) {
				return i;
			} else if (t.equals("[")) {
				SysList nested = new SysList();
				if (ci != null)
					nested.setConnectionInfo(ci);
				i = items(tokens, i + 1, nested, ci);
				if (i == tokens.size())
					throw new IllegalArgumentException("[ without ]");
				list.add(nested);
			} else if (t.equals("null")) {
				list.add(null);
			} else if (t.equals("undef")) {
				list.add(SysList.UNDEFINED);
			} else {
				int colon = t.indexOf(':');
				if (colon < 0)
					throw new IllegalArgumentException("An item is kind:value, null, undef or [...]: " + t);
				String kind = t.substring(0, colon);
				String v = t.substring(colon + 1);
				if (kind.equals("int")) list.add(Integer.valueOf(v));
				else if (kind.equals("long")) list.add(Long.valueOf(v));
				else if (kind.equals("short")) list.add(Short.valueOf(v));
				else if (kind.equals("dbl")) list.add(Double.valueOf(v));
				else if (kind.equals("flt")) list.add(Float.valueOf(v));
				else if (kind.equals("bool")) list.add(v.equals("1") || v.equalsIgnoreCase("true"));
				else if (kind.equals("str")) list.add(v);
				else if (kind.equals("bytes")) list.add(hex(v));
				else if (kind.equals("raw")) list.addRaw(hex(v));
				else if (kind.equals("date")) list.add(Date.valueOf(v));
				else if (kind.equals("time")) list.add(Time.valueOf(v));
				else if (kind.equals("ts")) list.add(Timestamp.valueOf(v));
				else throw new IllegalArgumentException("Unknown kind: " + kind);
			}
		}
		return i;
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Splits a line at blanks outside quotes; brackets are tokens of their own. */
	private static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder t = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					quoted = false;
				} else if (c == '\\' && ++i < line.length()) {
					c = line.charAt(i);
					t.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
				} else {
					t.append(c);
				}
			} else if (Character.isWhitespace(c) || c == '[' || c == ']') {
				if (t != null)
					tokens.add(t.toString());
				t = null;
				if (!Character.isWhitespace(c))
					tokens.add(String.valueOf(c));
			} else {
				if (t == null)
					t = new StringBuilder();
				if (c == '"')
					quoted = true;
				else
					t.append(c);
			}
		}
		if (quoted)
			throw new IllegalArgumentException("Unclosed quote");
		if (t != null)
			tokens.add(t.toString());
		return tokens;
	}
}
