package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A print stream into memory. It takes the place of System.out or System.err while a connection
 * captures output, so that what a called method printed can be sent back to the remote server.
 */
class JGPrintStream extends PrintStream {

	private final ByteArrayOutputStream buffer;

	JGPrintStream() {
		this(new ByteArrayOutputStream());
	}

	private JGPrintStream(ByteArrayOutputStream buffer) {
		super(buffer, true);
		this.buffer = buffer;
	}

	/**
	 * @return true if anything was written since the last call of getWire()
	 */
	synchronized boolean wasWrittenTo() {
		flush();
		return buffer.size() > 0;
	}

	/**
	 * @return the text written since the last call, which is then dropped
	 */
	synchronized String getWire() {
		flush();
		String text = buffer.toString();
		buffer.reset();
		return text;
	}
}
