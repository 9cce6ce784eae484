package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A print stream into memory. What the thread of a connection that captures output prints to System.out
 * or System.err goes into one (see {@link #capture}), so that what a called method printed can be sent
 * back to the remote server.
 */
class JGPrintStream extends PrintStream {

	private static Router systemOut;
	private static Router systemErr;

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

	/**
	 * Lets what the current thread prints to System.out and System.err go into the given streams, or with nulls
	 * where it went before. The first call puts a Router in the place of each, so that connections served at
	 * the same time each capture their own output.
	 */
	static synchronized void capture(JGPrintStream out, JGPrintStream err) {
		if (systemOut == null) {
			systemOut = new Router(System.out);
			systemErr = new Router(System.err);
			System.setOut(systemOut);
			System.setErr(systemErr);
		}
		systemOut.capture.set(out);
		systemErr.capture.set(err);
	}

	/**
	 * Sends what a thread prints into the stream that it captures into, if any, else into the stream it replaced.
	 */
	private static class Router extends PrintStream {

		private final ThreadLocal<PrintStream> capture = new ThreadLocal<PrintStream>();

		Router(PrintStream replaced) {
			super(replaced, true);
		}

		private PrintStream target() {
			PrintStream stream = capture.get();
			return stream != null ? stream : (PrintStream) out;
		}

		public void write(int b) {
			target().write(b);
		}

		public void write(byte[] buf, int off, int len) {
			target().write(buf, off, len);
		}

		public void flush() {
			target().flush();
		}
	}
}
