package com.selberix.jdbc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads messages (see SysList for the format) from a stream into one reused list.
 */
public class InStream {

	/** The message last read, reused for every message. */
	public SysList wire = new SysList();

	private final DataInputStream in;
	private final LogFileStream logFile;

	/**
	 * @param in stream to read from
	 * @param log log file, or null for no logging
	 */
	public InStream(InputStream in, LogFileStream log) {
		this.in = new DataInputStream(new BufferedInputStream(in));
		logFile = log;
	}

	/**
	 * Blocks for the next whole message and loads it into wire, with the cursor at its first item.
	 * @return the second header byte minus '0' ("Y1" gives 1, "YC" gives 19)
	 * @throws java.io.EOFException "Server closed communication device" at the end of the stream
	 */
	public int readHeader() throws Exception {
		wire.read(in);
		if (logFile != null) logFile.logApi("  received " + wire.getHeader() + ", " + wire.getLength() + " bytes");
		return wire.header[1] - '0';
	}
}
