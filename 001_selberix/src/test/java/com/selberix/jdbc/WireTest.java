/*
 * Sends typed items through an OutStream on the client socket of a loopback pair and reads them
 * back through an InStream on the server socket, with both logging to a temporary file. Each test
 * fills out.wire with SysListProxy setters after writeHeader, calls send, and then reads with
 * readHeader and the matching getters in the order the items were written. The two wires are
 * reused from one message to the next, and install gives both the same ConnectionInfo so that
 * strings are encoded the same way at each end. readHeader returns the second header byte minus
 * '0', so 'C' gives 19 and 'M' gives 29.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messages go through OutStream and InStream over a real socket pair, as between the gateway and the
 * remote server.
 */
public class WireTest {

	private Socket client;
	private Socket server;
	private OutStream out;
	private InStream in;
	private File logName;

	@Before
	public void connect() throws Exception {
		// Each test gets its own log file, which close() deletes.
		logName = File.createTempFile("wire", ".log");
		LogFileStream log = new LogFileStream(logName.getPath());
		// Port 0 lets the system pick a free port; the listener is closed after accept, which
		// leaves the connected pair open.
		try (ServerSocket listener = new ServerSocket(0)) {
			client = new Socket("127.0.0.1", listener.getLocalPort());
			server = listener.accept();
		}
		// Writes go out on the client socket and are read on the server socket, so one test plays
		// both ends.
		out = new OutStream(client.getOutputStream(), log);
		in = new InStream(server.getInputStream(), log);
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
		logName.delete();
	}

	private void install(ConnectionInfo ci) {
		// Both sides get the same settings, or the reader would decode strings differently from
		// the writer.
		out.wire.setConnectionInfo(ci);
		in.wire.setConnectionInfo(ci);
	}

	@Test
	public void everyKindRoundTrips() throws Exception {
		SysList outWire = out.wire;
		SysList inWire = in.wire;
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '1'});
		SysListProxy.setInteger(out.wire, -1);
		SysListProxy.setLong(out.wire, Long.MIN_VALUE);
		SysListProxy.setShort(out.wire, (short) -300);
		SysListProxy.setDouble(out.wire, -2.5e300);
		SysListProxy.setFloat(out.wire, 1.25f);
		SysListProxy.setBoolean(out.wire, true);
		SysListProxy.setString(out.wire, "hello");
		SysListProxy.setByte(out.wire, new byte[] {0, -1, 127});
		SysListProxy.setIntegerWrapper(out.wire, 7);
		SysListProxy.setLongWrapper(out.wire, null);
		SysListProxy.setShortWrapper(out.wire, (short) 5);
		SysListProxy.setDoubleWrapper(out.wire, 0.5);
		SysListProxy.setFloatWrapper(out.wire, null);
		SysListProxy.setBooleanWrapper(out.wire, false);
		SysListProxy.setSQLDate(out.wire, Date.valueOf("2024-02-29"));
		SysListProxy.setSQLTime(out.wire, Time.valueOf("23:59:58"));
		SysListProxy.setSQLTimestamp(out.wire, Timestamp.valueOf("1999-12-31 23:59:59.123456789"));
		SysListProxy.setSQLDate(out.wire, null);
		// The string, the integer 4 and the raw bytes from concatenate belong together: the bytes
		// carry no item framing, so the reader must take their length from the integer before
		// calling getByteArray.
		SysListProxy.setString(out.wire, "%GlobalBinaryStream");
		SysListProxy.setInteger(out.wire, 4);
		SysListProxy.concatenate(out.wire, new byte[] {1, 2, 3, -128});
		SysListProxy.setInteger(out.wire, 99);
		out.send(0);
		// After send the list's length is 2 again.
		assertEquals(2, out.wire.getLength());

		assertEquals(1, in.readHeader());
		assertEquals(-1, SysListProxy.getInteger(in.wire));
		assertEquals(Long.MIN_VALUE, SysListProxy.getLong(in.wire));
		assertEquals(-300, SysListProxy.getShort(in.wire));
		assertEquals(-2.5e300, SysListProxy.getDouble(in.wire), 0);
		assertEquals(1.25f, SysListProxy.getFloat(in.wire), 0);
		assertTrue(SysListProxy.getBoolean(in.wire));
		assertEquals("hello", SysListProxy.getString(in.wire));
		assertArrayEquals(new byte[] {0, -1, 127}, SysListProxy.getByte(in.wire));
		assertEquals(Integer.valueOf(7), SysListProxy.getIntegerWrapper(in.wire));
		assertNull(SysListProxy.getLongWrapper(in.wire));
		assertEquals(Short.valueOf((short) 5), SysListProxy.getShortWrapper(in.wire));
		assertEquals(Double.valueOf(0.5), SysListProxy.getDoubleWrapper(in.wire));
		assertNull(SysListProxy.getFloatWrapper(in.wire));
		assertEquals(Boolean.FALSE, SysListProxy.getBooleanWrapper(in.wire));
		assertEquals(Date.valueOf("2024-02-29"), SysListProxy.getSQLDate(in.wire));
		assertEquals(Time.valueOf("23:59:58"), SysListProxy.getSQLTime(in.wire));
		assertEquals(Timestamp.valueOf("1999-12-31 23:59:59.123456789"), SysListProxy.getSQLTimestamp(in.wire));
		assertNull(SysListProxy.getSQLDate(in.wire));
		assertEquals("%GlobalBinaryStream", SysListProxy.getString(in.wire));
		int len = SysListProxy.getInteger(in.wire);
		assertArrayEquals(new byte[] {1, 2, 3, -128}, SysListProxy.getByteArray(in.wire, len));
		assertEquals(99, SysListProxy.getInteger(in.wire));
		// Every item written has now been read, in order, so nothing is left.
		assertFalse(in.wire.hasMore());

		// the same lists carry the next message; the new header discards what was written before it
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '9'});
		SysListProxy.setString(out.wire, "dropped");
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', 'C'});
		SysListProxy.setInteger(out.wire, 2);
		out.send(0);
		// 'C' minus '0' is 19; the Y9 header and its string never arrive.
		assertEquals(19, in.readHeader());
		assertEquals("YC", in.wire.getHeader());
		assertEquals(2, SysListProxy.getInteger(in.wire));
		assertFalse(in.wire.hasMore());
		// send keeps the same SysList objects, so callers can hold on to out.wire and in.wire
		// across messages.
		assertSame(outWire, out.wire);
		assertSame(inWire, in.wire);

		// a send without a header goes out with an empty header
		out.send(0);
		// With no header the value is 0 minus '0', that is -48, and the message holds no items.
		assertEquals(-'0', in.readHeader());
		assertFalse(in.wire.hasMore());

		String log = new String(Files.readAllBytes(logName.toPath()), StandardCharsets.UTF_8);
		// The YC message is 7 bytes, its 2 header bytes plus 5 for the one integer, and the log
		// must show both the sending and the receiving line.
		assertTrue(log, log.contains("sending YC, 7 bytes") && log.contains("received YC, 7 bytes"));
	}

	@Test
	public void stringsInUnicodeAndEightBitConnections() throws Exception {
		String text = "Grüße, 日本";
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '0'});
		SysListProxy.setString(out.wire, "ISO-8859-1");
		SysListProxy.setString(out.wire, text);
		out.send(0);
		in.readHeader();
		assertEquals("ISO-8859-1", SysListProxy.readServerEncoding(in.wire));
		assertEquals(text, SysListProxy.getString(in.wire));			// UTF-8 before CONNECT settles it

		// With the flag false, strings are written in the connection's charset.
		install(new ConnectionInfo(0, "ISO-8859-1", false));
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '1'});
		SysListProxy.setString(out.wire, text);
		// The 2 header bytes, the 5 bytes the string item adds, and the 9 characters of text at
		// one byte each in ISO-8859-1.
		assertEquals(2 + 5 + 9, out.wire.getLength());					// one byte a character
		SysListProxy.setString(out.wire, text);
		out.send(0);
		in.readHeader();
		// The two characters ISO-8859-1 cannot hold become '?', both in the raw bytes and when the
		// item is read back as a string.
		assertArrayEquals("Grüße, ??".getBytes(StandardCharsets.ISO_8859_1), SysListProxy.getByte(SysListProxy.getWrappedItem(in.wire)));
		assertEquals("Grüße, ??", SysListProxy.getString(SysListProxy.getWrappedItem(in.wire)));

		// With the flag true, the same text travels as its UTF-8 bytes and reads back whole.
		install(new ConnectionInfo(0, "ISO-8859-1", true));
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '1'});
		SysListProxy.setString(out.wire, text);
		SysListProxy.setString(out.wire, text);
		out.send(0);
		in.readHeader();
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), SysListProxy.getByte(SysListProxy.getWrappedItem(in.wire)));
		assertEquals(text, SysListProxy.getString(in.wire));

		// An unknown charset name is refused while the ConnectionInfo is being built.
		try {
			new ConnectionInfo(0, "no-such-charset", false);
			fail("an unknown locale was taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void nullIsNotUndefined() throws Exception {
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', '1'});
		// Reads match the writes one to one: null, UNDEFINED, null from the null string, the empty
		// string, null again through getString, an undefined read as a null Integer, and a last
		// undefined that fails when read as an int.
		SysListProxy.setNull(out.wire);
		SysListProxy.setUndefined(out.wire);
		SysListProxy.setString(out.wire, null);
		SysListProxy.setString(out.wire, "");
		SysListProxy.setNull(out.wire);
		SysListProxy.setUndefined(out.wire);
		SysListProxy.setUndefined(out.wire);
		out.send(0);
		in.readHeader();
		assertNull(in.wire.next());
		assertSame(SysList.UNDEFINED, in.wire.next());
		assertNull(in.wire.next());
		assertEquals("", SysListProxy.getString(in.wire));
		assertNull(SysListProxy.getString(in.wire));
		assertNull(SysListProxy.getIntegerWrapper(in.wire));
		try {
			SysListProxy.getInteger(in.wire);
			fail("undefined read as an int");
		} catch (Exception expected) {
			assertEquals("Number expected, got null or undefined", expected.getMessage());
		}
	}

	@Test
	public void nestedListsWithWrappedItems() throws Exception {
		// the layout of the JDBC gateway's SET_VALUES: count, then a list of (value, type) pairs
		SysList pairs = new SysList();
		// The bytes, -2, 42 and 4 form two (value, type) pairs, followed by the nested list and
		// 1111.
		pairs.add(new byte[] {(byte) 0xca, (byte) 0xfe});
		pairs.add(-2);
		pairs.add(42);
		pairs.add(4);
		SysList inner = new SysList();
		inner.add("deep");
		pairs.add(inner);
		pairs.add(1111);
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', 'M'});
		SysListProxy.setInteger(out.wire, 37);
		out.wire.add(pairs);
		SysListProxy.setBoolean(out.wire, true);
		out.send(0);

		// 'M' minus '0' is 29.
		assertEquals(29, in.readHeader());
		assertEquals(37, SysListProxy.getInteger(in.wire));
		Object list = SysListProxy.getSysList(in.wire);
		// getWrappedItem takes the next item whole without converting it, so the integer after it
		// can be read first and the item converted later.
		Object item = SysListProxy.getWrappedItem(list);
		assertEquals(-2, SysListProxy.getInteger(list));
		assertArrayEquals(new byte[] {(byte) 0xca, (byte) 0xfe}, SysListProxy.getByte(item));
		item = SysListProxy.getWrappedItem(list);
		assertEquals(4, SysListProxy.getInteger(list));
		// An integer item read as a string gives its decimal text.
		assertEquals("42", SysListProxy.getString(item));
		Object nested = SysListProxy.getSysList(list);
		assertEquals(1111, SysListProxy.getInteger(list));
		assertFalse(((SysList) list).hasMore());
		assertEquals("deep", SysListProxy.getString(nested));
		assertTrue(SysListProxy.getBoolean(in.wire));
		try {
			// Reading past the last item of a nested list throws EOFException rather than
			// returning null.
			SysListProxy.getSysList(nested);
			fail("read past the end of a nested list");
		} catch (java.io.EOFException expected) {
		}
	}

	@Test
	public void endOfStream() throws Exception {
		SysListProxy.writeHeader(out.wire, new byte[] {'Y', 'Q'});
		out.send(0);
		// Only part of a message follows the complete YQ message before the output side is shut.
		client.getOutputStream().write(new byte[] {0, 0, 0, 9, 'Y', '1', 'I'});	// cut short
		client.shutdownOutput();
		assertEquals('Q' - '0', in.readHeader());
		// The same error comes on the second try as well, so the end of the stream stays in force.
		for (int i = 0; i < 2; i++) {
			try {
				in.readHeader();
				fail("read past the end of the stream");
			} catch (Exception e) {
				assertEquals("Server closed communication device", e.getMessage());
			}
		}
	}
}
