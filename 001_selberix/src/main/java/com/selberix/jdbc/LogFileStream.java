package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The gateway's log file, shared by all connection threads. Lines are appended with the time and the
 * name of the writing thread.
 */
public class LogFileStream {

	private final PrintWriter out;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Opens the log file for appending, creating it if needed.
	 * @param fileName path of the log file
	 * @throws IOException if the file can not be opened
	 */
	public LogFileStream(String fileName) throws IOException {
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8));
	}

	/**
	 * Writes one line to the log and flushes it.
	 */
	public synchronized void logApi(String line) {
		out.println(timeFormat.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + line);
		out.flush();
	}
}
