package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * One message of the wire: a 2-byte header and a list of typed items with a read position.
 * The same object is reused for message after message (see InStream and OutStream).
 *
 * <p>Byte format of a message (all numbers big-endian, lengths are 4-byte signed ints):
 * <pre>
 *   message  = length(4) header(2) item*      length counts the header and the items
 *   item     = kind(1) payload
 * </pre>
 * A message with no header written (a send without writeHeader) carries the header bytes 0,0.
 * Item kinds and their payloads:
 * <pre>
 *   'I' int        4 bytes
 *   'J' long       8 bytes
 *   'S' short      2 bytes
 *   'D' double     8 bytes (IEEE 754)
 *   'F' float      4 bytes (IEEE 754)
 *   'Z' boolean    1 byte, 0 or 1
 *   'T' string     length(4) + the text in the connection's charset
 *   'B' bytes      length(4) + the bytes
 *   'R' raw bytes  length(4) + the bytes (the run that concatenate writes and getByteArray reads)
 *   'N' null       no payload
 *   'U' undefined  no payload (not the same as null)
 *   'L' list       length(4) + items (a nested list: items only, no header)
 *   'd' date       length(4) + ASCII text yyyy-mm-dd
 *   't' time       length(4) + ASCII text hh:mm:ss
 *   's' timestamp  length(4) + ASCII text yyyy-mm-dd hh:mm:ss.fffffffff
 * </pre>
 * The connection's charset is UTF-8 until a ConnectionInfo is set: UTF-8 for a unicode server, else
 * the charset its locale names.
 */
public class SysList {

	/** The value of an undefined item, as returned by next(). */
	public static final Object UNDEFINED = new Object() {
		public String toString() {
			return "undefined";
		}
	};

	final byte[] header = new byte[2];
	private byte[] buf;
	private int size;
	private int pos;
	Charset charset = StandardCharsets.UTF_8;

	public SysList() {
		buf = new byte[256];
	}

	private SysList(byte[] items, Charset charset) {
		buf = items;
		size = items.length;
		this.charset = charset;
	}

	/**
	 * Sets how strings are encoded for the rest of the connection.
	 */
	public void setConnectionInfo(ConnectionInfo ci) {
		charset = ci.charset;
	}

	/**
	 * @return the encoded size of the message in bytes: header and items
	 */
	public int getLength() {
		return header.length + size;
	}

	/**
	 * Starts a new message with the given 2-byte type, discarding the earlier contents.
	 */
	public void writeHeader(byte[] type) {
		header[0] = type[0];
		header[1] = type[1];
		size = 0;
		pos = 0;
	}

	/**
	 * @return the two header characters, or "" if no header was written
	 */
	public String getHeader() {
		return header[0] == 0 ? "" : new String(header, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return true if items are left to read
	 */
	public boolean hasMore() {
		return pos < size;
	}

	/**
	 * @return the kind byte of the next item (see the class comment)
	 */
	public char nextKind() {
		return (char) buf[pos];
	}

	/**
	 * Appends an item whose kind follows from the value's class: Integer, Long, Short, Double, Float,
	 * Boolean, String, byte[], null, UNDEFINED, SysList (nested), java.sql Date, Time or Timestamp.
	 */
	public void add(Object v) {
		if (v == null) {
			put('N');
		} else if (v == UNDEFINED) {
			put('U');
		} else if (v instanceof Integer) {
			putNumber('I', (Integer) v, 4);
		} else if (v instanceof Long) {
			putNumber('J', (Long) v, 8);
		} else if (v instanceof Short) {
			putNumber('S', (Short) v, 2);
		} else if (v instanceof Double) {
			putNumber('D', Double.doubleToLongBits((Double) v), 8);
		} else if (v instanceof Float) {
			putNumber('F', Float.floatToIntBits((Float) v), 4);
		} else if (v instanceof Boolean) {
			putNumber('Z', ((Boolean) v) ? 1 : 0, 1);
		} else if (v instanceof String) {
			putBytes('T', ((String) v).getBytes(charset), 0, -1);
		} else if (v instanceof byte[]) {
			putBytes('B', (byte[]) v, 0, -1);
		} else if (v instanceof SysList) {
			putBytes('L', ((SysList) v).buf, 0, ((SysList) v).size);
		} else if (v instanceof Timestamp) {
			putBytes('s', v.toString().getBytes(StandardCharsets.US_ASCII), 0, -1);
		} else if (v instanceof Time) {
			putBytes('t', v.toString().getBytes(StandardCharsets.US_ASCII), 0, -1);
		} else if (v instanceof Date) {
			putBytes('d', v.toString().getBytes(StandardCharsets.US_ASCII), 0, -1);
		} else {
			throw new IllegalArgumentException("No item kind for " + v.getClass().getName());
		}
	}

	/**
	 * Appends a run of raw bytes (kind 'R').
	 */
	public void addRaw(byte[] raw) {
		putBytes('R', raw, 0, -1);
	}

	/**
	 * Reads the next item and advances the cursor.
	 * @return the value: a boxed number, Boolean, String, byte[] (bytes and raw bytes), null,
	 * UNDEFINED, a SysList positioned at its first item, or a java.sql Date, Time or Timestamp
	 * @throws IOException if no item is left or the kind is unknown
	 */
	public Object next() throws IOException {
		if (pos >= size)
			throw new EOFException("No item left in the list");
		char kind = (char) buf[pos++];
		switch (kind) {
			case 'N':
				return null;
			case 'U':
				return UNDEFINED;
			case 'I':
				return (int) getNumber(4);
			case 'J':
				return getNumber(8);
			case 'S':
				return (short) getNumber(2);
			case 'D':
				return Double.longBitsToDouble(getNumber(8));
			case 'F':
				return Float.intBitsToFloat((int) getNumber(4));
			case 'Z':
				return getNumber(1) != 0;
		}
		if ("TBRLdts".indexOf(kind) < 0)
			throw new IOException("Unknown item kind " + (int) kind + " at " + (pos - 1));
		int length = (int) getNumber(4);
		if (length < 0 || length > size - pos)
			throw new IOException("Bad item length " + length + " at " + pos);
		int start = pos;
		pos += length;
		switch (kind) {
			case 'T':
				return new String(buf, start, length, charset);
			case 'B':
			case 'R':
				return Arrays.copyOfRange(buf, start, pos);
			case 'L':
				return new SysList(Arrays.copyOfRange(buf, start, pos), charset);
			case 'd':
				return Date.valueOf(new String(buf, start, length, StandardCharsets.US_ASCII));
			case 't':
				return Time.valueOf(new String(buf, start, length, StandardCharsets.US_ASCII));
			default:
				return Timestamp.valueOf(new String(buf, start, length, StandardCharsets.US_ASCII));
		}
	}

	/**
	 * Takes the next item undecoded and advances the cursor.
	 * @return a list holding only that item, to be read later
	 */
	public SysList nextItem() throws IOException {
		int start = pos;
		next();
		return new SysList(Arrays.copyOfRange(buf, start, pos), charset);
	}

	/**
	 * Writes the message to the stream (without flushing).
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(header.length + size);
		out.write(header);
		out.write(buf, 0, size);
	}

	/**
	 * Replaces the contents with the next message of the stream and puts the cursor at its first item.
	 * @throws EOFException "Server closed communication device" at the end of the stream
	 */
	void read(DataInputStream in) throws IOException {
		try {
			int length = in.readInt();
			if (length < header.length)
				throw new IOException("Bad message length " + length);
			in.readFully(header);
			size = 0;
			pos = 0;
			ensure(length - header.length);
			in.readFully(buf, 0, length - header.length);
			size = length - header.length;
		} catch (EOFException e) {
			throw new EOFException("Server closed communication device");
		}
	}

	/**
	 * Empties the message, header included.
	 */
	void clear() {
		header[0] = 0;
		header[1] = 0;
		size = 0;
		pos = 0;
	}

	private void ensure(int more) {
		if (size + more > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + more));
	}

	private void put(char kind) {
		ensure(1);
		buf[size++] = (byte) kind;
	}

	private void putNumber(char kind, long v, int bytes) {
		put(kind);
		ensure(bytes);
		for (int i = bytes - 1; i >= 0; i--)
			buf[size++] = (byte) (v >>> (8 * i));
	}

	private void putBytes(char kind, byte[] b, int off, int len) {
		if (len < 0)
			len = b.length;
		putNumber(kind, len, 4);
		ensure(len);
		System.arraycopy(b, off, buf, size, len);
		size += len;
	}

	private long getNumber(int bytes) throws IOException {
		if (bytes > size - pos)
			throw new EOFException("Item cut short at " + pos);
		long v = buf[pos++];				// sign-extended, the rest unsigned
		for (int i = 1; i < bytes; i++)
			v = (v << 8) | (buf[pos++] & 0xff);
		return v;
	}
}
