package com.selberix.xsltgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysListProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs the XSLT transforms that the remote server asks for (XSLT_REQUEST), with the JDK's javax.xml.transform.
 * One instance serves every connection of the gateway.
 * <p>
 * Request, after the 'Y','X' header: string XML source file, string stylesheet file, string output file,
 * int n, then n pairs of strings (stylesheet parameter name, value).
 * <p>
 * Reply, header {@link JavaGateway#MESSAGE_XSLT}: boolean true if the output file was written, int n, then n strings:
 * the warnings and errors that the error listener gathered for this request or, for a failure that it did not
 * gather, the failure's text. Failures are answered with this reply too, so the connection goes on serving.
 */
public class XSLTGateway {

	private TransformerFactory factory;
	private ErrorListener errorListener = null;
	private List<String> messages = new ArrayList<String>();

	public XSLTGateway() {
		factory = TransformerFactory.newInstance();
	}

	/**
	 * Gathers the warnings and errors of the stylesheet compiler and the transformers for the reply
	 */
	public void setErrorListener() {
		errorListener = new ErrorListener() {
			public void warning(TransformerException e) {
				messages.add("Warning: " + e.getMessageAndLocation());
			}

			public void error(TransformerException e) {
				messages.add("Error: " + e.getMessageAndLocation());
			}

			public void fatalError(TransformerException e) throws TransformerException {
				messages.add("Fatal error: " + e.getMessageAndLocation());
				throw e;
			}
		};
		factory.setErrorListener(errorListener);
	}

	/**
	 * Reads one transform request, runs it and writes the reply
	 * @param in the connection's request stream, its header already read
	 * @param out the connection's reply stream
	 * @param logFile Log File, or null
	 * @throws Exception if the reply can not be sent
	 */
	public synchronized void processRequest(InStream in, OutStream out, LogFileStream logFile) throws Exception {
		boolean done = false;
		messages.clear();
		try {
			String source = SysListProxy.getString(in.wire);
			String stylesheet = SysListProxy.getString(in.wire);
			String output = SysListProxy.getString(in.wire);
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			int count = SysListProxy.getInteger(in.wire);
			for (int i = 0; i < count; i++)
				parameters.put(SysListProxy.getString(in.wire), SysListProxy.getString(in.wire));
			if (logFile != null) logFile.logApi(" >> XSLT_REQUEST: " + stylesheet);

			Transformer transformer = factory.newTransformer(new StreamSource(new File(stylesheet)));
			if (errorListener != null)
				transformer.setErrorListener(errorListener);
			for (Map.Entry<String, String> parameter : parameters.entrySet())
				transformer.setParameter(parameter.getKey(), parameter.getValue());
			OutputStream result = new FileOutputStream(output);
			try {
				transformer.transform(new StreamSource(new File(source)), new StreamResult(result));
			} finally {
				result.close();
			}
			done = true;
		} catch (Exception e) {
			if (messages.isEmpty())
				messages.add(e.toString());
		}
		SysListProxy.writeHeader(out.wire, JavaGateway.MESSAGE_XSLT);
		SysListProxy.setBoolean(out.wire, done);
		SysListProxy.setInteger(out.wire, messages.size());
		for (int i = 0; i < messages.size(); i++)
			SysListProxy.setString(out.wire, messages.get(i));
		out.send(0);
		if (logFile != null) logFile.logApi(" << XSLT_REQUEST: " + (done ? "done" : "failed"));
	}
}
