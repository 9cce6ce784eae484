package com.selberix.jdbc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes messages (see SysList for the format) to a stream from one reused list.
 */
public class OutStream {

	/** The message being built; send writes it and empties it for the next writeHeader. */
	public SysList wire = new SysList();

	private final DataOutputStream out;
	private final LogFileStream logFile;

	/**
	 * @param out stream to write to
	 * @param log log file, or null for no logging
	 */
	public OutStream(OutputStream out, LogFileStream log) {
		this.out = new DataOutputStream(new BufferedOutputStream(out));
		logFile = log;
	}

	/**
	 * Writes the whole wire as one message, flushes it and empties the wire (header included).
	 * @param x not used; callers pass 0
	 */
	public void send(int x) throws Exception {
		if (logFile != null) logFile.logApi("  sending " + wire.getHeader() + ", " + wire.getLength() + " bytes");
		try {
			wire.write(out);
			out.flush();
		} finally {
			wire.clear();
		}
	}
}
